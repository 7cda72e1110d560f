/*
 * Client window that runs interest accumulation up to a chosen date. When first opened it fetches
 * the interest control record and checks the INTEREST_ACCUMULATE permission on a background
 * worker, then its hook loads the record into a dataset feeding read-only date fields and sets the
 * date picker to yesterday. If applying the data fails or permission is missing, the frame fires
 * event 25550 on itself. The run button sends the picked date to the server's InterestAccumulate
 * service through the same worker and reports completion in a dialog.
 */
package com.jalratro.crosslink.finance.interest.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.document.intf.InterestControlReadme;
import com.jalratro.crosslink.finance.interest.intf.InterestAccumulate;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class InterestAccumulateFrame extends FunctionFrame {
	private JToolBar toolBar;

	private JButton closeButton;
	private JButton runButton;

	private JPanel contentPanel;

	private JPanel southPanel;

	private JPanel spacerPanel;

	/**
	 * Cleared by the first load's hook; later open events then skip loading.
	 */
	private boolean needsLoad = true;

	/**
	 * Written on the worker thread by checkPermission and read in the load hook; stays false until
	 * the check succeeds.
	 */
	private boolean authorized = false;

	/**
	 * One worker runs both the initial load and each accumulation; each use sets its own job and
	 * hook before start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();


	private JPanel interestPanel;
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
	 * Holds the interest control record loaded by applyData; the four date fields bind to its
	 * columns by name.
	 */
	private StorageDataSet dataSet;
	/**
	 * Captions come from the bundle named Res in this class's package.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle((new StringBuilder()).append(InterestAccumulateFrame.class.getPackage().getName()).append(".Res").toString());

	private CloseAction closeAction = new CloseAction();
	private RunAction runAction = new RunAction();

	public InterestAccumulateFrame() {
		try {
			initComponents();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Makes the spacer square, as high as the to-date label is wide, which reserves a blank
		// area below the picker.
		Dimension preferredSize = toDateLabel.getPreferredSize();
		preferredSize.height = preferredSize.width;

		spacerPanel.setPreferredSize(preferredSize);

		pack();

	}

	/**
	 * Fetches the interest control record over RMI on the worker thread; a false refresh is raised
	 * as an exception carrying the server's message.
	 */
	private Object fetchData() throws Exception {
		InterestControlReadme ih = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(InterestControlReadme.class);

		VariantHolder data = new VariantHolder();
		// refresh receives a preset empty RecordSet; whatever data.value holds afterwards is what
		// gets returned.
		data.value = new RecordSet();

		VariantHolder message = new VariantHolder();
		if (!ih.refresh(data, message))
			throw new Exception((String) message.value);

		return data.value;

	}

	/**
	 * Runs in the load hook. The picker defaults to the day before today: opened on the 10th of a
	 * month it shows the 9th, and on the 1st Calendar.add rolls back to the last day of the
	 * previous month.
	 */
	private void applyData(Object o) {
		RecordSet bs = (RecordSet)o;

		DataSetHelper.loadFromRecordSet(dataSet, bs);

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);

		toDatePicker.setDate(c.getTime());

	}

	/**
	 * Called on the worker thread after fetchData. Global.UNKNOWN_ID is passed as the third
	 * argument, the refusal reason in message is discarded, and only the boolean reaches
	 * authorized.
	 */
	private void checkPermission() throws Exception {
		VariantHolder message = new VariantHolder();

		authorized = SysUserPaHelper.validate(null, "INTEREST_ACCUMULATE",
				Global.UNKNOWN_ID, message);

	}

	private void initComponents() {
		dataSet = new StorageDataSet();

		Column column = new Column();
		column.setModel("IN_CTRL.DB_DAILY_IR");

		Column column1 = new Column();
		column1.setModel("IN_CTRL.CR_DAILY_IR");

		Column column2 = new Column();
		column2.setModel("IN_CTRL.DB_IR_PERD");

		Column column3 = new Column();
		column3.setModel("IN_CTRL.CR_IR_PERD");

		Column column4 = new Column();
		column4.setModel("IN_CTRL.CR_LAST_IB_DATE");

		Column column5 = new Column();
		column5.setModel("IN_CTRL.DB_LAST_IB_DATE");

		Column column6 = new Column();
		column6.setModel("IN_CTRL.DB_LAST_IS_DATE");

		Column column7 = new Column();
		column7.setModel("IN_CTRL.CR_LAST_IS_DATE");

		Column column8 = new Column();
		column8.setModel("IN_CTRL.OPR_ID");

		Column column9 = new Column();
		column9.setModel("OPR.OPR_NUM");

		Column column10 = new Column();
		column10.setModel("OPR.OPR_NAME");

		Column column11 = new Column();
		column11.setModel("IN_CTRL.OP_TIME");

		Column column12 = new Column();
		column12.setModel("IN_CTRL.REMARKS");

			// Columns are registered in a different order from their creation; the text fields
			// below find theirs by column name.
			dataSet.setColumns(new Column[] {
					column1,
					column3,
					column2,
					column,
					column7,
					column6,
					column4,
					column5,
					column8,
					column9,
					column10,
					column11,
					column12
			});

		dataSet.open();

		getContentPane().setLayout(new BorderLayout());

		// Closing is left to the listener, whose internalFrameClosing disposes the frame.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());

		setResizable(false);
		setMaximizable(false);
		setIconifiable(true);
		setClosable(true);
		setTitle(resourceBundle.getString("INTEREST_ACCMULULATE"));

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves only the action's icon on the button, with its
		// caption as tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		runButton = new JButton();
		runButton.setAction(runAction);
		runButton.setText("");
		toolBar.add(runButton);

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		interestPanel = new JPanel();
		interestPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INTEREST_CONTROL"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		contentPanel.add(interestPanel, java.awt.BorderLayout.CENTER);
		GridBagLayout gbLayout = new GridBagLayout();
		// Five-pixel minimum gutters at columns 0, 3 and 6 separate two label-field pairs at
		// columns 1-2 and 4-5.
		int cw[] = 	{5, 0, 0, 5, 0, 0, 5} ;
		gbLayout.columnWidths = cw;
		// Rows 0 and 2 hold the fields; rows 1 and 3 are five-pixel gaps.
		int rh[] = 			{0, 5, 0, 5};
		gbLayout.rowHeights = rh;

		interestPanel.setLayout(gbLayout);

		dbLastIbDateLabel = new JLabel();
		dbLastIbDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.DB_LAST_IB_DATE"));
		interestPanel.add(dbLastIbDateLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		dbLastIbDateField = new JdbTextField();
		dbLastIbDateField.setDataSet(dataSet);
		dbLastIbDateField.setEditable(false);
		dbLastIbDateField.setColumnName("DB_LAST_IB_DATE");
		// Only the first-row fields get a width of 12 columns and a horizontal weight, so they
		// size the shared columns that the second-row fields fill.
		dbLastIbDateField.setColumns(12);
		interestPanel.add(dbLastIbDateField, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crLastIbDateLabel = new JLabel();
		crLastIbDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.CR_LAST_IB_DATE"));
		interestPanel.add(crLastIbDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		crLastIbDateField = new JdbTextField();
		crLastIbDateField.setDataSet(dataSet);
		crLastIbDateField.setEditable(false);
		crLastIbDateField.setColumnName("CR_LAST_IB_DATE");
		crLastIbDateField.setColumns(12);
		interestPanel.add(crLastIbDateField, new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbLastIsDateLabel = new JLabel();
		dbLastIsDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.DB_LAST_IS_DATE"));
		interestPanel.add(dbLastIsDateLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		dbLastIsDateField = new JdbTextField();
		dbLastIsDateField.setEditable(false);
		dbLastIsDateField.setDataSet(dataSet);
		dbLastIsDateField.setColumnName("DB_LAST_IS_DATE");
		interestPanel.add(dbLastIsDateField, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crLastIsDateLabel = new JLabel();
		crLastIsDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.CR_LAST_IS_DATE"));
		interestPanel.add(crLastIsDateLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		crLastIsDateField = new JdbTextField();
		crLastIsDateField.setDataSet(dataSet);
		crLastIsDateField.setEditable(false);
		crLastIsDateField.setColumnName("CR_LAST_IS_DATE");
		interestPanel.add(crLastIsDateField, new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gbLayout1 = new GridBagLayout();
		// Five-pixel gutters left and right, with the label at column 1 and the picker at column
		// 2.
		int cw1[] = 	{5, 0, 0, 5};
		gbLayout1.columnWidths = cw1;
		int rh1[] = 			{5, 5};
		gbLayout1.rowHeights = rh1;

		optionPanel.setLayout(gbLayout1);

		contentPanel.add(optionPanel, java.awt.BorderLayout.SOUTH);
		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		optionPanel.add(toDateLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		toDatePicker = new JDatePicker();
		optionPanel.add(toDatePicker, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		spacerPanel.setLayout(new BorderLayout());
		// The spacer sits under the picker and takes all spare space in both directions; its
		// square size is set in the constructor.
		optionPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		southPanel = new JPanel();
		// southPanel is left empty here and handed to the worker in internalFrameOpened.
		getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);
		southPanel.setLayout(new BorderLayout());
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Once the first load's hook has run, later open events do nothing.
			if (!needsLoad)
				return;

			// Registers this frame's title with the worker, passing southPanel together with the
			// toolbar and content panel.
			wireWorker.attachDesktop(getTitle(), 3,
					southPanel, new Component[] { toolBar, contentPanel });

			// Data is fetched before the permission check, so a failed fetch leaves authorized
			// false.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object o = fetchData();

					checkPermission();

					return o;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object o) {
					// The hook removes itself so it runs only for this load; the run action
					// installs its own.
					wireWorker.setHook(null);

					needsLoad = false;

					boolean ok = true;
					try {
						// A failure while applying the data is shown to the user and counted as
						// not ok.
						applyData(o);

					} catch (Exception e) {
						ok = false;

						JOptionPane.showMessageDialog(InterestAccumulateFrame.this, ExceptionFormat.format(e), getTitle(), 0);
					}

					// Lacking either permission or applied data, the frame fires internal frame
					// event 25550 on itself.
					if (!authorized || !ok) {
						fireInternalFrameEvent(25550);
					}
				}
			});

			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// Reached because the default close operation does nothing; dispose then fires
			// internalFrameClosed.
			dispose();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Disposes the top-level window holding the toolbar, which is the whole window
			// containing this frame, not just the frame.
			Container desktop = toolBar.getTopLevelAncestor();
			if (desktop instanceof Window)
				((Window) desktop).dispose();
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// Icons are loaded only outside design time; in a designer the action has its text
			// alone.
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(InterestAccumulateFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));

		}

		public void actionPerformed(ActionEvent e) {
			// Goes through the normal close path, which the listener turns into dispose.
			doDefaultCloseAction();
		}
	}

	private class RunAction extends AbstractAction {
		RunAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(InterestAccumulateFrame.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));

		}

		public void actionPerformed(ActionEvent e) {

			// The date is read here on the event thread and captured for the worker, rather than
			// read inside work().
			final HashMap params = new HashMap();
			params.put("TO_DATE", toDatePicker.getDate());

			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder message = new VariantHolder();

					InterestAccumulate ia = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InterestAccumulate.class);

					// A false result is raised as a RemoteException carrying the server's message
					// instead of returning normally.
					if (!ia.accumulate(params, message))
						throw new RemoteException((String)message.value);

					return null;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object o) {
					wireWorker.setHook(null);

					// The hook clears itself before announcing completion with the MSG_DONE
					// sentence.
					JOptionPane.showMessageDialog(InterestAccumulateFrame.this, DataModel.getDefault().getSentence("MSG_DONE"), getTitle(), 1);
				}
			});

			wireWorker.start();
		}
	}

}
