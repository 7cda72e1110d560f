/*
 * A modal dialog that lists stock difference rows in a read-only table and returns the user's
 * choice as an int. show() picks an owner window, enables or disables the pass button, and stores
 * the mode and records, then blocks on setVisible(true). When the window opens, a
 * VisibleWireWorker runs. Its hook loads the records into the table's StorageDataSet and updates
 * the row count label. Each of the three button actions sets result and disposes the dialog, which
 * lets show() return: 1 for pass, -1 for shrink, and 0 for cancel or for closing the window
 * without pressing a button.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class AdmeasureDifferenceDialog extends JDialog {
	private AdmeasureDifferenceDialog.CancelAction cancelAction = new AdmeasureDifferenceDialog.CancelAction();
	private AdmeasureDifferenceDialog.PassAction passAction = new AdmeasureDifferenceDialog.PassAction();
	private AdmeasureDifferenceDialog.ShrinkAction shrinkAction = new AdmeasureDifferenceDialog.ShrinkAction();
	private JLabel rowCountLabel;
	private JLabel rowCountCaptionLabel;
	private JPanel countPanel;
	private JPanel footerPanel;
	private StorageDataSet dataSet;
	private JdbTable table;
	private TableScrollPane tableScrollPane;
	private JPanel spacerPanel;
	private JButton passButton;
	private JButton cancelButton;
	private JButton shrinkButton;
	private JPanel listPanel;
	private JPanel southPanel;
	private JPanel buttonPanel;
	private String mode;
	private RecordSet records;
	/**
	 * The choice read by show(): 1 pass, -1 shrink, 0 cancel. It keeps its default 0 when the
	 * window is closed without any action firing.
	 */
	private int result;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * parent is dereferenced in the fallback branch, so it must be non-null. A Dialog or Frame
	 * parent becomes the owner directly; any other component is searched upward for an owner.
	 */
	public static int show(Component parent, boolean isPassable, String mode, RecordSet recordSet) {
		AdmeasureDifferenceDialog dialog;

		if (parent instanceof Dialog)
			dialog = new AdmeasureDifferenceDialog((Dialog) parent);
		else if (parent instanceof Frame)
			dialog = new AdmeasureDifferenceDialog((Frame) parent);
		else {
			Container top = parent.getParent();

			// Walks up the container chain to the nearest Dialog or Frame ancestor; if none
			// exists, the dialog is created without an owner.
			while (top != null && (!(top instanceof Dialog) && !(top instanceof Frame)))
				top = top.getParent();

			if (top != null)
				if (top instanceof Dialog)
					dialog = new AdmeasureDifferenceDialog((Dialog) top);
				else
					dialog = new AdmeasureDifferenceDialog((Frame) top);
			else
				dialog = new AdmeasureDifferenceDialog();
		}

		dialog.setLocationRelativeTo(parent);

		// These values must be set before setVisible, because the modal call blocks and the
		// windowOpened hook reads mode and records during it.
		dialog.passButton.setEnabled(isPassable);
		dialog.mode = mode;
		dialog.records = recordSet;

		// Blocks until an action disposes the dialog or the window is closed, because buildUi made
		// it modal.
		dialog.setVisible(true);

		return dialog.result;
	}

	public AdmeasureDifferenceDialog() {
		initialize();
	}

	public AdmeasureDifferenceDialog(Dialog owner) {
		super(owner);

		initialize();
	}

	public AdmeasureDifferenceDialog(Frame owner) {
		super(owner);

		initialize();
	}

	private void initialize() {
		// pack() below replaces this size with the layout's preferred size, and show() later
		// repositions the dialog.
		this.setBounds(0, 0, 600, 400);

		try {
			// A failure here is only printed; the dialog is still packed and registered.
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
		HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());
		// Pressing Enter activates the pass button.
		getRootPane().setDefaultButton(passButton);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				wireWorker.attachDesktop(AdmeasureDifferenceDialog.this.getTitle(), 3, southPanel, new Component[] {
					listPanel,
					buttonPanel
				});
				// The worker itself does nothing and returns null; all loading happens in the
				// hook, which runs with that null result.
				wireWorker.setWorker(new WireWorker.Worker() {
					@Override
					public Object work() throws Throwable {
						return null;
					}
				});
				wireWorker.setHook(
					new WireWorker.Hook() {
						@Override
						public void hook(Object result) {
							// Clears all three callbacks, just as the corrector does on failure,
							// before touching the data.
							wireWorker.setHook(null);
							wireWorker.setCorrector(null);
							wireWorker.setResumer(null);

							// mode is only set by show(); a dialog shown any other way reaches
							// this line with a null mode and throws here. For ASSORTED, the
							// quantity column is hidden and the box column shown, the reverse of
							// the buildUi defaults.
							if (mode.equals(StockForm.ASSORTED)) {
								dataSet.getColumn("TASK_QTY").setVisible(0);
								dataSet.getColumn("TASK_BOX").setVisible(1);
							}

							DataSetHelper.loadFromRecordSet(dataSet, records);
							// Shows the loaded row count, replacing the initial "0".
							rowCountLabel.setText(dataSet.rowCount() + "");
						}
					}
				);
				wireWorker.setCorrector(
					new WireWorker.Corrector() {
						@Override
						public void correct(Throwable t) {
							wireWorker.setHook(null);
							wireWorker.setCorrector(null);
							wireWorker.setResumer(null);
						}
					}
				);
				wireWorker.start();
			}
		});
	}

	private void buildUi() throws Exception {
		dataSet = new StorageDataSet();
		dataSet.setReadOnly(true);
		// Each column is bound by a model name. The ID columns and TASK_BOX start hidden, so by
		// default the user sees codes, names, stock figures and TASK_QTY.
		Column column1 = new Column();
		column1.setModel("WAREH.WAREH_ID");
		column1.setVisible(0);
		Column column2 = new Column();
		column2.setModel("WAREH.WAREH_NUM");
		Column column3 = new Column();
		column3.setModel("WAREH.WAREH_NAME");
		Column column4 = new Column();
		column4.setVisible(0);
		column4.setModel("PRODUCT.PROD_ID");
		Column column5 = new Column();
		column5.setModel("PRODUCT.PROD_CODE");
		Column column6 = new Column();
		column6.setVisible(0);
		column6.setModel("PROD_CLS.PROD_CLS_ID");
		Column column7 = new Column();
		column7.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column8 = new Column();
		column8.setModel("PROD_CLS.PROD_NAME");
		Column column9 = new Column();
		column9.setModel("B$WAREH_STK.STK_ON_HAND");
		Column column10 = new Column();
		column10.setModel("B$WAREH_STK.QTY_CMTD");
		Column column11 = new Column();
		column11.setModel("B$WAREH_STK.QTY_ACBL");
		Column column12 = new Column();
		column12.setModel("ADM_UNIT.TASK_QTY");
		Column column13 = new Column();
		column13.setModel("ADM_UNIT.TASK_BOX");
		column13.setVisible(0);
		dataSet.setColumns(new Column[] {
			column1,
			column2,
			column3,
			column4,
			column5,
			column6,
			column7,
			column8,
			column9,
			column10,
			column11,
			column12,
			column13
		});
		// The data set is opened empty here; rows arrive only later through loadFromRecordSet in
		// the hook.
		dataSet.open();

		// Modality is what makes show() wait for the user's choice.
		setModal(true);

		setTitle(
			MessageFormat.format(
				DataModel.getDefault().getCaption("DIFFERENCE_OF"), DataModel.getDefault().getCaption("DOCUMENT_ADMEASURE")));

		listPanel = new JPanel();
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		listPanel.setLayout(new BorderLayout());
		getContentPane().add(listPanel, BorderLayout.CENTER);

		tableScrollPane = new TableScrollPane();
		listPanel.add(tableScrollPane, BorderLayout.CENTER);
		table = new JdbTable();// create the table
		table.setName("listTable");
		table.setEditable(false);
		table.setDataSet(dataSet);
		// Sized in row heights. For example, a 16-pixel row height gives a preferred size of 480
		// by 240 pixels.
		tableScrollPane.setPreferredSize(new Dimension(table.getRowHeight() * 30, table.getRowHeight() * 15));
		tableScrollPane.setViewportView(table);
		footerPanel = new JPanel();
		listPanel.add(footerPanel, BorderLayout.SOUTH);
		GridBagLayout footerPanelLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gaps. The empty countPanel in column 3 has weightx 1.0,
		// so it takes up the extra width and pushes the caption and count to the right.
		footerPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		footerPanel.setLayout(footerPanelLayout);
		countPanel = new JPanel();
		countPanel.setLayout(new BorderLayout());
		footerPanel.add(countPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rowCountCaptionLabel = new JLabel();
		rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		footerPanel.add(rowCountCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rowCountLabel = new JLabel();
		rowCountLabel.setText("0");
		footerPanel.add(rowCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel = new JPanel();
		GridBagLayout buttonPanelLayout = new GridBagLayout();
		buttonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
		// Shrink sits in row 1 and pass in row 3. The spacer in row 5 has weighty 1.0 and absorbs
		// the extra height, so cancel in row 6 sits at the bottom.
		buttonPanelLayout.rowHeights = new int[] { 5, 0, 5, 5, 5, 5, 5, 5 };
		buttonPanel.setLayout(buttonPanelLayout);
		getContentPane().add(buttonPanel, BorderLayout.EAST);
		shrinkButton = new JButton();
		shrinkButton.setAction(shrinkAction);
		buttonPanel.add(shrinkButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		passButton = new JButton();
		passButton.setAction(passAction);
		buttonPanel.add(passButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		buttonPanel.add(spacerPanel, new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Left empty here; it is handed to the wire worker when the window opens.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Cancel reports 0, the same value show() returns when the window is simply closed.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			result = 0;

			dispose();
		}
	}

	/**
	 * Pass reports 1. show() can disable its button through isPassable.
	 */
	private class PassAction extends AbstractAction {
		PassAction() {
			super(DataModel.getDefault().getCaption("PASS"), null);
		}

		public void actionPerformed(ActionEvent e) {
			result = 1;

			dispose();
		}
	}

	/**
	 * Shrink reports -1. Like the other actions, it ends the modal wait by disposing the dialog.
	 */
	private class ShrinkAction extends AbstractAction {
		ShrinkAction() {
			super(DataModel.getDefault().getCaption("SHRINK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			result = -1;

			dispose();
		}
	}
}
