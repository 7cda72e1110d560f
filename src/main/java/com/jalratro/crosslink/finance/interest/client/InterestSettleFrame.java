/*
 * Shows the stored interest-control dates and lets the user run interest settlement up to a chosen
 * date. On the frame's first open event, a shared background worker fetches the control record
 * through an RMI stub and then checks the INTEREST_SETTLE function permission. Its hook loads the
 * record into a local dataset bound to read-only date fields and sets the to-date to yesterday.
 * The hook closes the frame unless both the load and the permission check succeeded. The run
 * action reuses the same worker to send the chosen date to a settlement stub and reports
 * completion in a dialog.
 */
package com.jalratro.crosslink.finance.interest.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.document.intf.InterestControlReadme;
import com.jalratro.crosslink.finance.interest.intf.InterestSettle;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;

import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class InterestSettleFrame extends FunctionFrame {
	private JToolBar toolBar;

	private JButton closeButton;

	private JButton runButton;

	private JPanel centerPanel;

	private JPanel bottomPanel;
	private JPanel spacerPanel;

	/**
	 * Stays true until the load hook first runs; the hook clears it whether or not loading
	 * succeeds, so later open events skip the fetch.
	 */
	private boolean pendingLoad = true;

	/**
	 * Written by checkPermission on the worker and read by the load hook; it stays false if the
	 * fetch throws first, which makes the hook close the frame.
	 */
	private boolean authorized = false;

	/**
	 * Shared by the load and the run action: each one installs its own Worker and Hook before
	 * calling start, replacing whatever was set before.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	private JPanel controlPanel;

	private JLabel dbLastIbDateLabel;

	private JdbTextField dbLastIbDateField;

	private JLabel crLastIbDateLabel;

	private JdbTextField crLastIbDateField;

	private JLabel dbLastIsDateLabel;

	private JdbTextField dbLastIsDateField;

	private JLabel crLastIsDateLabel;

	private JdbTextField crLastIsDateField;

	private JPanel optionPanel;

	private JLabel toDateLabel;

	private JDatePicker toDatePicker;

	/**
	 * Holds the control record; the four date fields are bound to it, so it must be open before
	 * they display anything.
	 */
	private StorageDataSet dataSet;

	/**
	 * The bundle name is the package name plus ".Res"; the frame title comes from it.
	 */
	private static java.util.ResourceBundle resourceBundle = java.util.ResourceBundle
			.getBundle(InterestSettleFrame.class.getPackage().getName()
					+ ".Res");

	/**
	 * Designer's no args constructor.
	 * 
	 */
	public InterestSettleFrame() {
		// If initComponents throws, the stack trace is printed and construction continues to the
		// spacer sizing below.
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// MAKE THE SPACER PANEL SQUARE, SIZED BY THE DATE LABEL'S WIDTH:
		java.awt.Dimension d = this.toDateLabel.getPreferredSize();
		// Makes the spacer square, for example a date label preferred 60 px wide gives a 60 x 60
		// spacer in the row under the date picker.
		d.height = d.width;
		this.spacerPanel.setPreferredSize(d);

		// Packing comes after the spacer is sized, so the frame's size includes the spacer's
		// height.
		this.pack();
	}

	/**
	 * Runs on the worker thread and builds a fresh stub on the default consumer's session; dataH
	 * starts as an empty RecordSet for the server to fill, and a false result becomes an exception
	 * carrying infoH's message.
	 */
	private Object fetchRecords() throws Exception {

		InterestControlReadme ilr = new RMIProxy(com.jalratro.econnect.client.Consumer
				.getDefaultConsumer().getSession()).newStub(InterestControlReadme.class);

		VariantHolder dataH = new VariantHolder();
		dataH.value = new RecordSet();
		VariantHolder infoH = new VariantHolder();

		// GET RECORDS:
		if (!ilr.refresh(dataH, infoH))
			throw new Exception((String) infoH.value);

		return dataH.value;
	}

	/**
	 * Runs in the load hook; a value that is not a RecordSet fails the cast, and the hook catches
	 * it. The default to-date is one day back, so opening on 1 March gives the last day of
	 * February through Calendar's rollover.
	 */
	private void loadData(Object data) {
		RecordSet recordSet = (RecordSet) data;
		DataSetHelper.loadFromRecordSet(this.dataSet, recordSet);

		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_MONTH, -1);
		this.toDatePicker.setDate(c.getTime());
	}

	/**
	 * Only the boolean result is kept in authorized; whatever validate puts in infoH is ignored.
	 */
	private void checkPermission() throws Exception {
		// CHECK THE FUNCTION PERMISSION:
		VariantHolder infoH = new VariantHolder();
		this.authorized = com.jalratro.workbench.security.client.SysUserPaHelper
				.validate(null, "INTEREST_SETTLE",
						com.jalratro.crosslink.types.Global.UNKNOWN_ID, infoH);
	}

	private void initComponents() {
		this.dataSet = new StorageDataSet();
		com.borland.dx.dataset.Column inControlDbDailyIr = new com.borland.dx.dataset.Column();
		inControlDbDailyIr.setModel("IN_CTRL.DB_DAILY_IR");
		com.borland.dx.dataset.Column inControlCrDailyIr = new com.borland.dx.dataset.Column();
		inControlCrDailyIr.setModel("IN_CTRL.CR_DAILY_IR");
		com.borland.dx.dataset.Column inControlDbIrPerd = new com.borland.dx.dataset.Column();
		inControlDbIrPerd.setModel("IN_CTRL.DB_IR_PERD");
		com.borland.dx.dataset.Column inControlCrIrPerd = new com.borland.dx.dataset.Column();
		inControlCrIrPerd.setModel("IN_CTRL.CR_IR_PERD");
		com.borland.dx.dataset.Column inControlCrLastIbDate = new com.borland.dx.dataset.Column();
		inControlCrLastIbDate.setModel("IN_CTRL.CR_LAST_IB_DATE");
		com.borland.dx.dataset.Column inControlDbLastIbDate = new com.borland.dx.dataset.Column();
		inControlDbLastIbDate.setModel("IN_CTRL.DB_LAST_IB_DATE");
		com.borland.dx.dataset.Column inControlDbLastIsDate = new com.borland.dx.dataset.Column();
		inControlDbLastIsDate.setModel("IN_CTRL.DB_LAST_IS_DATE");
		com.borland.dx.dataset.Column inControlCrLastIsDate = new com.borland.dx.dataset.Column();
		inControlCrLastIsDate.setModel("IN_CTRL.CR_LAST_IS_DATE");
		com.borland.dx.dataset.Column inControlOprId = new com.borland.dx.dataset.Column();
		inControlOprId.setModel("IN_CTRL.OPR_ID");
		com.borland.dx.dataset.Column operatorOprNum = new com.borland.dx.dataset.Column();
		operatorOprNum.setModel("OPR.OPR_NUM");
		com.borland.dx.dataset.Column operatorOprName = new com.borland.dx.dataset.Column();
		operatorOprName.setModel("OPR.OPR_NAME");
		com.borland.dx.dataset.Column inControlOpTime = new com.borland.dx.dataset.Column();
		inControlOpTime.setModel("IN_CTRL.OP_TIME");
		com.borland.dx.dataset.Column inControlRemarks = new com.borland.dx.dataset.Column();
		inControlRemarks.setModel("IN_CTRL.REMARKS");
		this.dataSet.setColumns(new com.borland.dx.dataset.Column[] { inControlCrDailyIr, inControlCrIrPerd, inControlDbIrPerd, inControlDbDailyIr, inControlCrLastIsDate, inControlDbLastIsDate, inControlCrLastIbDate, inControlDbLastIbDate, inControlOprId, operatorOprNum, operatorOprName, inControlOpTime, inControlRemarks });
		// Opened while still empty so the bound text fields are attached to an open dataset before
		// the first load.
		this.dataSet.open();
		this.getContentPane().setLayout(new java.awt.BorderLayout());
		// The close box does nothing by itself; the listener's internalFrameClosing disposes the
		// frame, so the frame closes only through that listener.
		this.setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(false);
		this.setMaximizable(false);
		this.setIconifiable(true);
		this.setClosable(true);
		this.setTitle(InterestSettleFrame.resourceBundle.getString("INTEREST_SETTLE"));
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(this.toolBar, java.awt.BorderLayout.NORTH);
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// Clearing the text after setAction leaves an icon-only toolbar button; the caption stays
		// available as the tooltip via SHORT_DESCRIPTION.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.runButton = new JButton();
		this.runButton.setAction(this.runAction);
		this.runButton.setText("");
		this.toolBar.add(this.runButton);
		this.centerPanel = new JPanel();
		this.centerPanel.setLayout(new java.awt.BorderLayout());
		this.getContentPane().add(this.centerPanel, java.awt.BorderLayout.CENTER);
		this.controlPanel = new JPanel();
		this.controlPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("INTEREST_CONTROL"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		this.centerPanel.add(this.controlPanel, java.awt.BorderLayout.CENTER);
		java.awt.GridBagLayout gbl_controlPanel = new java.awt.GridBagLayout();
		// Rows 0 and 2 hold the fields and rows 1 and 3 are 5 px gaps; columns 0, 3 and 6 are 5 px
		// margins, columns 1 and 2 the debit label and field, columns 4 and 5 the credit ones.
		int[] gbl_controlPanel_rowHeights = new int[4];
		gbl_controlPanel_rowHeights[1] = 5;

		gbl_controlPanel_rowHeights[3] = 5;
		gbl_controlPanel.rowHeights = gbl_controlPanel_rowHeights;
		int[] gbl_controlPanel_columnWidths = new int[7];
		gbl_controlPanel_columnWidths[0] = 5;
		gbl_controlPanel_columnWidths[3] = 5;
		gbl_controlPanel_columnWidths[6] = 5;
		gbl_controlPanel.columnWidths = gbl_controlPanel_columnWidths;
		this.controlPanel.setLayout(gbl_controlPanel);
		this.dbLastIbDateLabel = new JLabel();
		this.dbLastIbDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.DB_LAST_IB_DATE"));
		// Row 0 holds the last IB dates; the fields carry weightx 1.0, so columns 2 and 5 share
		// any extra width.
		this.controlPanel.add(this.dbLastIbDateLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.dbLastIbDateField = new JdbTextField();
		this.dbLastIbDateField.setDataSet(this.dataSet);
		this.dbLastIbDateField.setEditable(false);
		this.dbLastIbDateField.setColumnName("DB_LAST_IB_DATE");
		this.dbLastIbDateField.setColumns(12);
		this.controlPanel.add(this.dbLastIbDateField, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.crLastIbDateLabel = new JLabel();
		this.crLastIbDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.CR_LAST_IB_DATE"));
		this.controlPanel.add(this.crLastIbDateLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.crLastIbDateField = new JdbTextField();
		this.crLastIbDateField.setDataSet(this.dataSet);
		this.crLastIbDateField.setEditable(false);
		this.crLastIbDateField.setColumnName("CR_LAST_IB_DATE");
		this.crLastIbDateField.setColumns(12);
		this.controlPanel.add(this.crLastIbDateField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.dbLastIsDateLabel = new JLabel();
		this.dbLastIsDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.DB_LAST_IS_DATE"));
		// Row 2 holds the last IS dates; these fields have no column count and zero weight, so
		// they take their width from the row 0 fields in the same columns.
		this.controlPanel.add(this.dbLastIsDateLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.dbLastIsDateField = new JdbTextField();
		this.dbLastIsDateField.setEditable(false);
		this.dbLastIsDateField.setDataSet(this.dataSet);
		this.dbLastIsDateField.setColumnName("DB_LAST_IS_DATE");
		this.controlPanel.add(this.dbLastIsDateField, new java.awt.GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.crLastIsDateLabel = new JLabel();
		this.crLastIsDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.CR_LAST_IS_DATE"));
		this.controlPanel.add(this.crLastIsDateLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.crLastIsDateField = new JdbTextField();
		this.crLastIsDateField.setDataSet(this.dataSet);
		this.crLastIsDateField.setEditable(false);
		this.crLastIsDateField.setColumnName("CR_LAST_IS_DATE");
		this.controlPanel.add(this.crLastIsDateField, new java.awt.GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.optionPanel = new JPanel();
		this.optionPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		java.awt.GridBagLayout gbl_optionPanel = new java.awt.GridBagLayout();
		// Columns 0 and 3 are 5 px margins around the label and picker, and both rows get a
		// minimum height of 5 px.
		int[] gbl_optionPanel_columnWidths = new int[4];
		gbl_optionPanel_columnWidths[0] = 5;
		gbl_optionPanel_columnWidths[3] = 5;
		gbl_optionPanel.columnWidths = gbl_optionPanel_columnWidths;
		int[] gbl_optionPanel_rowHeights = new int[2];
		gbl_optionPanel_rowHeights[0] = 5;
		gbl_optionPanel_rowHeights[1] = 5;
		gbl_optionPanel.rowHeights = gbl_optionPanel_rowHeights;
		this.optionPanel.setLayout(gbl_optionPanel);
		this.centerPanel.add(this.optionPanel, java.awt.BorderLayout.SOUTH);
		this.toDateLabel = new JLabel();
		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		this.optionPanel.add(this.toDateLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.toDatePicker = new JDatePicker();
		this.optionPanel.add(this.toDatePicker, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.spacerPanel = new JPanel();
		this.spacerPanel.setLayout(new java.awt.BorderLayout());
		// The spacer fills column 2 of row 1 under the picker with weight 1.0 both ways, taking
		// the square size set in the constructor.
		this.optionPanel.add(this.spacerPanel, new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		// Left empty here; it is handed to the worker in attachDesktop when the frame opens.
		this.bottomPanel = new JPanel();
		this.getContentPane().add(this.bottomPanel, java.awt.BorderLayout.SOUTH);
		this.bottomPanel.setLayout(new java.awt.BorderLayout());
	}

	/**
	 * Delegates to doDefaultCloseAction, which reaches the listener's closing handler because the
	 * default close operation does nothing.
	 */
	private class CloseAction extends javax.swing.AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// The icon is loaded from the class path only when not in design time.
			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new javax.swing.ImageIcon(InterestSettleFrame.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(java.awt.event.ActionEvent ae) {
			InterestSettleFrame.this.doDefaultCloseAction();
		}
	}

	private CloseAction closeAction = new CloseAction();

	private class RunAction extends javax.swing.AbstractAction {
		RunAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new javax.swing.ImageIcon(InterestSettleFrame.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
		}

		public void actionPerformed(java.awt.event.ActionEvent ae) {
			// The date is read on the event thread before the worker starts; the map is final so
			// the anonymous worker can capture it under the key TO_DATE.
			final HashMap params = new HashMap();
			params.put("TO_DATE", InterestSettleFrame.this.toDatePicker.getDate());

			// SET THE WORKER:
			InterestSettleFrame.this.worker.setWorker(new com.jalratro.econnect.client.WireWorker.Worker() {
				// Each run builds a new settlement stub; a false result turns infoH's message into
				// a RemoteException, and null is returned because the hook needs no value.
				public Object work() throws Throwable {
					VariantHolder infoH = new VariantHolder();

					if (!new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(InterestSettle.class).settle(params, infoH))
						throw new RemoteException(
								(String) infoH.value);

					return null;
				}
			});

			// IF SUCCEED, SHOW A MESSAGE:
			InterestSettleFrame.this.worker.setHook(new com.jalratro.econnect.client.WireWorker.Hook() {
				public void hook(Object returnValue) {

					// The hook removes itself first so a later start of the shared worker does not
					// show this message again.
					InterestSettleFrame.this.worker.setHook(null);

					JOptionPane.showMessageDialog(InterestSettleFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"), InterestSettleFrame.this.getTitle(),
							1);

				}
			});

			// GO:
			InterestSettleFrame.this.worker.start();
		}
	}

	private RunAction runAction = new RunAction();

	private class ThisInternalFrameListener extends javax.swing.event.InternalFrameAdapter {
		@Override
		public void internalFrameOpened(javax.swing.event.InternalFrameEvent e) {
			// IF NOT WANT TO LOAD DATA:
			if (!InterestSettleFrame.this.pendingLoad)
				return;

			// SETUP THE WIRE_WORKER:
			InterestSettleFrame.this.worker.attachDesktop(InterestSettleFrame.this.getTitle(), 3, 
			InterestSettleFrame.this.bottomPanel, new java.awt.Component[] { InterestSettleFrame.this.toolBar, InterestSettleFrame.this.centerPanel });

			// SET THE WORKER:
			InterestSettleFrame.this.worker.setWorker(new com.jalratro.econnect.client.WireWorker.Worker() {
				public Object work() throws Throwable {

					// The fetch runs before the permission check; if the fetch throws,
					// checkPermission is skipped and authorized stays false.
					Object data = InterestSettleFrame.this.fetchRecords();

					InterestSettleFrame.this.checkPermission();

					return data;
				}
			});

			// IF SUCCEED, SHOW DATA:
			InterestSettleFrame.this.worker.setHook(new com.jalratro.econnect.client.WireWorker.Hook() {
				public void hook(Object data) {

					// Clearing the hook first keeps it from firing again when the run action later
					// restarts the same worker.
					InterestSettleFrame.this.worker.setHook(null);

					// DATA IS FETCHED:
					InterestSettleFrame.this.pendingLoad = false;

					// LOAD DATA:
					boolean flag = true;
					// flag records whether loadData succeeded; on failure the formatted exception
					// is shown and the frame is closed below.
					try {
						InterestSettleFrame.this.loadData(data);
					} catch (Exception e) {
						flag = false;
						JOptionPane.showMessageDialog(InterestSettleFrame.this, ExceptionFormat
								.format(e), InterestSettleFrame.this.getTitle(), 0);
					}

					// The frame stays open only when the permission passed and the data loaded;
					// otherwise it fires 25550, which is
					// InternalFrameEvent.INTERNAL_FRAME_CLOSING, and the listener's closing
					// handler disposes the frame.
					if (InterestSettleFrame.this.authorized && flag)
						return;

					// CLOSE THIS FRAME:
					InterestSettleFrame.this.fireInternalFrameEvent(25550);

				}
			});

			// GO:
			InterestSettleFrame.this.worker.start();
		}

		@Override
		public void internalFrameClosing(javax.swing.event.InternalFrameEvent e) {
			// Needed because the default close operation is DO_NOTHING_ON_CLOSE; both the close
			// action and the failed-load path end here.
			InterestSettleFrame.this.dispose();
		}

		@Override
		public void internalFrameClosed(javax.swing.event.InternalFrameEvent e) {
			// The top-level ancestor is looked up through the toolbar, and only when it is a
			// Window is that window disposed as well.
			java.awt.Container container = InterestSettleFrame.this.toolBar.getTopLevelAncestor();
			if (container instanceof java.awt.Window)
				((java.awt.Window) container).dispose();
		}
	}
}
