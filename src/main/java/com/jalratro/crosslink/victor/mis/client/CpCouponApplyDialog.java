/*
 * Runs a modal dialog where the user enters coupons (number, value, remarks) and returns them as a
 * RecordSet once their total covers the amount to be paid. The static apply method finds an owner
 * window, stores the caller's options and blocks on setVisible until an action disposes the
 * dialog. Each entry is built as a Record by a job on the shared VisibleWireWorker, whose hook
 * merges it into payDataSet through setCouponInfo. payDataSet is in memory and has an aggregate
 * column that the confirm action compares with the PAY_VAL option. showStatus ties the confirm
 * button to whether the last entry produced a record.
 */
package com.jalratro.crosslink.victor.mis.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class CpCouponApplyDialog extends JDialog {
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		/**
		 * Disposing without setting result makes apply return null, the same as closing the
		 * window.
		 */
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		/**
		 * The table may hold rows even when confirm is enabled, or be empty after deletes, so
		 * emptiness is checked here rather than through curRecord.
		 */
		public void actionPerformed(ActionEvent e) {
			if (payDataSet.isEmpty()) {
				JOptionPane.showMessageDialog(CpCouponApplyDialog.this, "请录入券信息！", getTitle(),
						(JOptionPane.YES_NO_OPTION | JOptionPane.ERROR_MESSAGE));
				cpnNumInputField.requestFocusInWindow();

				return;
			}
			// options is expected to map PAY_VAL to a BigDecimal, and COUPON_VAL_SUM is the sum of
			// COUPON_VAL over every row. Only a shortfall is rejected. With PAY_VAL 100, a sum of
			// 80 is rejected and 120 passes. With PAY_VAL -50, a sum of -30 is rejected because 30
			// < 50. With PAY_VAL 0, only a negative sum is rejected.
			BigDecimal payVal = (BigDecimal) options.get("PAY_VAL");
			BigDecimal couponValSum = payDataSet.getBigDecimal("COUPON_VAL_SUM");
			if ((couponValSum.doubleValue() < payVal.doubleValue() && payVal.signum() >= 0)
					|| (couponValSum.abs().doubleValue() < payVal.abs().doubleValue() && payVal.signum() <= 0)) {
				JOptionPane.showMessageDialog(CpCouponApplyDialog.this,
						(new StringBuilder("录入券的支付总金额【").append(couponValSum).append("】和收款金额【").append(payVal)
								.append("】不相等，请重新输入！")).toString(),
						getTitle(), (JOptionPane.YES_NO_OPTION | JOptionPane.ERROR_MESSAGE));
				cpnNumInputField.requestFocusInWindow();

				return;
			}
			// The rows are copied into a fresh RecordSet, which becomes result. apply reads it
			// once dispose releases the modal setVisible call.
			RecordSet couponDs = new RecordSet();
			DataSetHelper.saveToRecordSet(payDataSet, couponDs, true, null);
			result = couponDs;
			dispose();
		}
	}

	private class DeleteAction extends AbstractAction {
		DeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE"));
		}

		/**
		 * A delete is ignored while a worker job is running, because that job's hook may still be
		 * changing payDataSet. Otherwise the current table row is removed.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle())
				return;
			payDataSet.deleteRow();
		}
	}

	private class InputAction extends AbstractAction {
		InputAction() {
			super(DataModel.getDefault().getCaption("input"), null);
		}

		/**
		 * Both the number and the value must be non-blank. Focus moves to the first blank one, and
		 * nothing is submitted.
		 */
		public void actionPerformed(ActionEvent e) {
			if (cpnNumInputField.getText().trim().length() == 0) {
				cpnNumInputField.requestFocusInWindow();
				return;
			} else if (cpnValInputField.getText().trim().length() == 0) {
				cpnValInputField.requestFocusInWindow();
				return;
			}
			if (!worker.isIdle())
				return;

			// A value that is not numeric makes the BigDecimal constructor throw inside work(), so
			// no record reaches the hook.
			class Worker implements WireWorker.Worker {
				public Object work() throws Throwable {
					RecordFormat rf = new RecordFormat("");
					rf.appendField(new RecordFieldFormat("COUPON.COUPON_NUM"));
					rf.appendField(new RecordFieldFormat("COUPON.COUPON_VAL"));
					rf.appendField(new RecordFieldFormat("RLB.REMARKS"));
					Record ret = new Record(rf);
					ret.getField("COUPON_NUM").setString(cpnNumInputField.getText().trim());
					ret.getField("COUPON_VAL").setNumber(new BigDecimal(cpnValInputField.getText().trim()));
					ret.getField("REMARKS").setString(cpnRemarksinputField.getText().trim());
					ret.post();
					return ret;
				}
			}

			worker.setWorker(new Worker());

			class Hook implements WireWorker.Hook {
				public void hook(Object value) {
					// The hook clears itself so that it handles only this job's result. On success
					// the fields are cleared for the next coupon. A null result leaves curRecord
					// null, so showStatus disables confirm.
					worker.setHook(null);
					if (value != null) {
						curRecord = (Record) value;
						setCouponInfo(curRecord);
						cpnNumInputField.setText("");
						cpnValInputField.setText("");
						cpnRemarksinputField.setText("");
						cpnNumInputField.requestFocusInWindow();
					} else {
						curRecord = null;
					}
					showStatus();
				}
			}

			worker.setHook(new Hook());
			worker.start();
		}
	}

	/**
	 * This listener is attached to all three input fields, so Enter in any of them tries to
	 * submit. After submitting, it moves focus to remarks if a value is present, otherwise to the
	 * value field. With an empty number field, it only refocuses that field.
	 */
	private class MobileNumInputFieldKeyListner extends KeyAdapter {
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				if (cpnNumInputField.getText().trim().length() > 0) {
					inputAction.actionPerformed(null);
					if (cpnValInputField.getText().trim().length() > 0) {
						cpnRemarksinputField.requestFocusInWindow();
					} else {
						cpnValInputField.requestFocusInWindow();
					}
				} else {
					cpnNumInputField.requestFocusInWindow();
				}
			}
		}

	}

	private InputAction inputAction = new InputAction();

	private JPanel mainPanel;

	private JPanel inputPanel;

	private JPanel inputPaddingPanel;

	private AbstractButton inputButton;

	private JLabel cpnNumInputLabel;

	private JTextField cpnNumInputField;

	private JPanel basicInfoPanel;

	private JPanel bottomPanel;

	private JButton confirmButton;

	private JButton cancelButton;

	private JPanel progressPanel;

	/**
	 * Uses the component as owner if it is a Dialog or Frame. Otherwise it walks up the parent
	 * chain to the first Dialog or Frame, and creates an ownerless dialog if there is none.
	 * options must be set before setVisible, because windowOpened reads COUPON_NUM from it.
	 * setVisible blocks because the dialog is modal, and result stays null unless confirm
	 * succeeds.
	 */
	public static RecordSet apply(Component ownerComponent, HashMap<String, Object> options) {
		CpCouponApplyDialog dialog;
		if (ownerComponent instanceof Dialog) {
			dialog = new CpCouponApplyDialog((Dialog) ownerComponent);
		} else if (ownerComponent instanceof java.awt.Frame) {
			dialog = new CpCouponApplyDialog((Frame) ownerComponent);
		} else {
			Container window = ownerComponent.getParent();
			for (; window != null; window = window.getParent()) {
				if ((window instanceof Dialog) || (window instanceof Frame)) {
					break;
				}
			}

			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new CpCouponApplyDialog((Dialog) window);
				} else {
					dialog = new CpCouponApplyDialog((Frame) window);
				}
			} else {
				dialog = new CpCouponApplyDialog();
			}
		}
		dialog.setLocationRelativeTo(ownerComponent);

		dialog.options = options;
		dialog.result = null;
		dialog.setVisible(true);
		return dialog.result;
	}

	/**
	 * A single worker is shared by the start-up job, the input jobs and the delete guard, and
	 * isIdle keeps input and delete from overlapping a running job.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	private HashMap<String, Object> options = null;

	private RecordSet result = null;

	/**
	 * Holds the record from the latest input job, or null, and decides through showStatus whether
	 * confirm is enabled.
	 */
	private Record curRecord = null;

	/**
	 * Stays false unless the start-up job's work() actually ran. Its hook closes the dialog with a
	 * null result when it is still false.
	 */
	private boolean canDo = false;

	private DeleteAction deleteAction = new DeleteAction();

	private ConfirmAction confirmAction = new ConfirmAction();

	private CancelAction cancelAction = new CancelAction();

	private JLabel cpnValInputLabel;

	private JTextField cpnValInputField;

	private JLabel cpnRemarksinputLabel;

	private JTextField cpnRemarksinputField;

	private JPanel payPanel;

	private JdbTable payTable;

	private TableScrollPane payPane;

	private StorageDataSet payDataSet;

	private JButton deleteButton;

	public CpCouponApplyDialog() {
		super();
		createDialog();
	}

	public CpCouponApplyDialog(Dialog owner) {
		super(owner);
		createDialog();
	}

	public CpCouponApplyDialog(Frame owner) {
		super(owner);
		createDialog();
	}

	/**
	 * The window listener does its setup on first open, after the components exist and the options
	 * map has been set by apply.
	 */
	private void createDialog() {
		this.setBounds(0, 0, 1300, 500);
		initialize();
		pack();
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						canDo = true;
						return null;
					}
				});
				worker.setHook(new WireWorker.Hook() {
					public void hook(Object value) {
						// The start-up hook detaches itself, the corrector and the resumer, so
						// later input jobs run with only the hooks they install.
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						if (!canDo) {
							worker.interrupt();
							result = null;
							dispose();
						}
						showStatus();
					}
				});

				worker.attachDesktop(getTitle(), 3, progressPanel,
						new Component[] { mainPanel, bottomPanel });
				worker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable e) {
						showStatus();
					}
				});

				worker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						showStatus();
					}
				});

				worker.start();

				// A COUPON_NUM option pre-fills the number field, and the input action is queued
				// with invokeLater to run after the current event. If the value field is still
				// empty, that action only focuses it. For example, option A1 with no value leaves
				// the focus in the value field. If the start-up job is still busy, the action
				// returns without effect.
				if (options.get("COUPON_NUM") == null) {
					cpnNumInputField.requestFocusInWindow();
				} else {
					cpnNumInputField.setText((String) options.get("COUPON_NUM"));
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							inputAction.actionPerformed(new ActionEvent(inputAction, 0,
									(String) inputAction.getValue(Action.ACTION_COMMAND_KEY)));
						}
					});
				}
			}

		});
	}

	private void initialize() {
		// The dataset must be opened before payTable is bound to it. COUPON_VAL_SUM has no group
		// columns, so it totals COUPON_VAL across all rows.
		payDataSet = new StorageDataSet();
		Column payDataSetCouponNum = new Column();
		payDataSetCouponNum.setModel("COUPON.COUPON_NUM");
		payDataSetCouponNum.setColumnName("COUPON_NUM");
		Column payDataSetCouponVal = new Column();
		payDataSetCouponVal.setModel("COUPON.COUPON_VAL");
		payDataSetCouponVal.setColumnName("COUPON_VAL");
		Column payDataSetRemarks = new Column();
		payDataSetRemarks.setModel("RLB.REMARKS");
		Column payDataSetCouponValSum = new Column();
		payDataSetCouponValSum.setModel("RLB.TTL_PAY_VAL");
		payDataSetCouponValSum.setColumnName("COUPON_VAL_SUM");
		payDataSetCouponValSum.setAgg(new AggDescriptor(null, "COUPON_VAL", new SumAggOperator()));
		payDataSetCouponValSum.setCalcType(CalcType.AGGREGATE);
		payDataSet.setColumns(new Column[] { payDataSetCouponNum, payDataSetCouponVal, payDataSetRemarks,
				payDataSetCouponValSum });
		payDataSet.open();
		this.setModal(true);
		this.setTitle("会员券使用");
		{
			mainPanel = new JPanel();
			getContentPane().add(mainPanel, BorderLayout.CENTER);
			GridBagLayout mainPanelLayout = new GridBagLayout();
			mainPanel.setLayout(mainPanelLayout);
			{
				inputPanel = new JPanel();
				GridBagLayout inputPanelLayout = new GridBagLayout();
				// The zero entries size to their components, and the 5s add gaps between rows and
				// at the edges. The fields sit in columns 2 and 5, and remarks spans columns 2 to
				// 5 on row 2.
				inputPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
				inputPanelLayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
				inputPanel.setLayout(inputPanelLayout);
				inputPanel.setBorder(
						new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
				mainPanel.add(inputPanel, new GridBagConstraints(0, 0, 4, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				{
					cpnNumInputLabel = new JLabel();
					this.cpnNumInputLabel.setForeground(SystemColor.activeCaption);
					cpnNumInputLabel.setText(DataModel.getDefault().getLabel("COUPON.COUPON_NUM"));
					inputPanel.add(cpnNumInputLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					cpnNumInputField = new JTextField();
					cpnNumInputField.setColumns(15);
					cpnNumInputField.addKeyListener(new MobileNumInputFieldKeyListner());
					inputPanel.add(cpnNumInputField, new GridBagConstraints(2, 0, 1, 1, 1, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					cpnValInputLabel = new JLabel();
					cpnValInputLabel.setForeground(SystemColor.activeCaption);
					cpnValInputLabel.setText(DataModel.getDefault().getLabel("COUPON.COUPON_VAL"));
					inputPanel.add(cpnValInputLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					cpnValInputField = new JTextField();
					cpnValInputField.setColumns(15);
					cpnValInputField.addKeyListener(new MobileNumInputFieldKeyListner());
					inputPanel.add(cpnValInputField, new GridBagConstraints(5, 0, 1, 1, 1, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					cpnRemarksinputLabel = new JLabel();
					cpnRemarksinputLabel.setText(DataModel.getDefault().getLabel("RLB.REMARKS"));
					inputPanel.add(cpnRemarksinputLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					cpnRemarksinputField = new JTextField();
					cpnRemarksinputField.setColumns(15);
					cpnRemarksinputField.addKeyListener(new MobileNumInputFieldKeyListner());
					inputPanel.add(cpnRemarksinputField, new GridBagConstraints(2, 2, 4, 1, 1, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					inputPaddingPanel = new JPanel();
					inputPanel.add(inputPaddingPanel, new GridBagConstraints(7, 0, 1, 1, 1, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					inputButton = new JButton();
					this.inputButton.setAction(inputAction);
					inputButton.setText(DataModel.getDefault().getCaption("INPUT"));
					inputPanel.add(inputButton, new GridBagConstraints(8, 0, 1, 1, 0, 0,
							GridBagConstraints.CENTER, 13, new Insets(0, 0, 0, 0), 0, 0));
				}
			}
			{
				basicInfoPanel = new JPanel();
				basicInfoPanel.setBorder(
						new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
				GridBagLayout basicInfoPanelLayout = new GridBagLayout();
				basicInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
				basicInfoPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
				basicInfoPanel.setLayout(new BorderLayout());
				mainPanel.add(basicInfoPanel, new GridBagConstraints(0, 1, 4, 1, 1, 1, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				{
					payPanel = new JPanel();
					payPanel.setBorder(
							new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("DETAIL_OF"),
									DataModel.getDefault().getCaption("PAYMENT")),
									TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
					payPanel.setLayout(new BorderLayout());
					basicInfoPanel.add(payPanel, BorderLayout.CENTER);
					{
						payPane = new TableScrollPane();
						payPanel.add(payPane, BorderLayout.CENTER);
						{
							payTable = new JdbTable();
							payTable.setName("payTable");
							// The table is read-only, so rows change only through setCouponInfo
							// and the delete action.
							payTable.setEditable(false);
							payTable.setDataSet(payDataSet);
							// The pane is sized in row heights, 15 wide and 5 tall. A row height
							// of 16 gives 240 by 80 pixels.
							payPane.setPreferredSize(new Dimension(payTable.getRowHeight() * 15, payTable.getRowHeight() * 5));
							payPane.setViewportView(payTable);
						}
					}
				}
			}
		}
		{
			bottomPanel = new JPanel();
			bottomPanel.setLayout(new BorderLayout());
			getContentPane().add(bottomPanel, BorderLayout.SOUTH);
			progressPanel = new JPanel();
			bottomPanel.add(progressPanel, BorderLayout.WEST);
			progressPanel.setLayout(new BorderLayout());
			JPanel buttomLeftPanel = new JPanel();
			FlowLayout buttomLeftPanelLayout = new FlowLayout();
			buttomLeftPanelLayout.setAlignment(FlowLayout.RIGHT);
			buttomLeftPanel.setLayout(buttomLeftPanelLayout);
			bottomPanel.add(buttomLeftPanel, BorderLayout.WEST);
			deleteButton = new JButton();
			this.deleteButton.setAction(deleteAction);
			buttomLeftPanel.add(deleteButton);
			JPanel buttomRightPanel = new JPanel();
			FlowLayout buttomRightPanelLayout = new FlowLayout();
			buttomRightPanelLayout.setAlignment(FlowLayout.RIGHT);
			buttomRightPanel.setLayout(buttomRightPanelLayout);
			bottomPanel.add(buttomRightPanel, BorderLayout.EAST);
			confirmButton = new JButton();
			confirmButton.setAction(confirmAction);
			buttomRightPanel.add(confirmButton);
			cancelButton = new JButton();
			cancelButton.setAction(cancelAction);
			buttomRightPanel.add(cancelButton);
		}
	}

	/**
	 * Coupon number is the key. If the number is already in the table, its row is overwritten;
	 * otherwise a row is inserted. A zero value removes that row, so entering coupon A1 with 0
	 * deletes an earlier A1 entry. For example, with A1=50, entering A1 with 30 leaves A1=30 and a
	 * sum of 30, and entering B2 with 20 adds a row.
	 */
	private void setCouponInfo(Record r) {
		if (r == null) {
			return;
		}
		String couponNum = r.getField("COUPON_NUM").getString();
		if (!payDataSet.isEmpty()) {
			DataRow locateRow = new DataRow(payDataSet, new String[] { "COUPON_NUM" });
			locateRow.setString("COUPON_NUM", couponNum);
			// locate moves the cursor to the matching row when it finds one, so the setters below
			// edit that row in place.
			if (!payDataSet.locate(locateRow, Locate.FIRST)) {
				payDataSet.insertRow(false);
			}
			payDataSet.setString("COUPON_NUM", couponNum);
			payDataSet.setBigDecimal("COUPON_VAL", r.getField("COUPON_VAL").getNumber());
			payDataSet.setString("REMARKS", r.getField("REMARKS").getString());
			if (payDataSet.getBigDecimal("COUPON_VAL").signum() == 0) {
				payDataSet.deleteRow();
			}
			// After the edit, the cursor is moved back to the first row.
			payDataSet.first();
		} else {
			// The zero-value check is not applied on this empty-table path, so a first coupon with
			// value 0 is kept as a row.
			payDataSet.insertRow(false);
			payDataSet.setString("COUPON_NUM", couponNum);
			payDataSet.setBigDecimal("COUPON_VAL", r.getField("COUPON_VAL").getNumber());
			payDataSet.setString("REMARKS", r.getField("REMARKS").getString());
			payDataSet.post();
		}
	}

	private void showStatus() {
		// curRecord is not cleared by deletes, so confirm can remain enabled with an emptied
		// table, which ConfirmAction checks separately.
		confirmAction.setEnabled(curRecord != null);
	}

}
