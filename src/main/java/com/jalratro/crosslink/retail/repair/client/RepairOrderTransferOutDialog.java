/*
 * A modal dialog lets the user pick a unit, which defaults to the session owner, and a warehouse,
 * checks each typed code against the server, and returns their IDs through the caller's map.
 * execute builds and fills the dialog, shows it, and reads back the confirmed flag after it
 * closes. Column change listeners check typed codes and fill the hidden ID and name columns.
 * Custom edit listeners open selection dialogs and leave the chosen record in unitRecord or
 * cpdWarehRecord, so the next check can skip its server lookup. The ignoreChanges flag turns off
 * those checks while code writes columns itself.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Used through execute: setVisible blocks because the dialog is modal, and once Confirm or Cancel
 * disposes it, execute returns the confirmed flag.
 */
public class RepairOrderTransferOutDialog extends JDialog {
	private CancelAction cancelAction = new CancelAction();
	private ConfirmAction confirmAction = new ConfirmAction();
	/**
	 * Only ConfirmAction sets this to true, and only when at least one of CPD_UNIT_ID or
	 * CPD_WAREH_ID is non-null; execute reads it after the modal dialog returns.
	 */
	private boolean confirmed = false;
	/**
	 * Fetches the BOOLEAN code list after the window opens; ConfirmAction ignores clicks while
	 * this worker is not idle.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * The caller's own map, not a copy: execute reads UNITHIERID from it, and on confirm it is
	 * cleared and refilled with the chosen IDs.
	 */
	private HashMap<String, Object> parameters = null;
	/**
	 * Set by the unit selection dialog; if its UNIT_CODE matches the next validated value, the
	 * unit check skips getNode and isSubordinate and uses this record directly.
	 */
	private Record unitRecord = null;
	/**
	 * Passed from the warehouse selection dialog or the company lookup to the code that fills the
	 * warehouse columns; it is reset to null after use.
	 */
	public Record cpdWarehRecord = null;
	/**
	 * An empty value turns off unit selection: execute makes the code field read-only, the custom
	 * editor returns null, and the unit check returns before any lookup.
	 */
	public String unitHierId="";
	/**
	 * While true, both change listeners return at once, so columns written by code do not start
	 * lookups or overwrite other columns.
	 */
	private boolean ignoreChanges = false;
	private JPanel formPanel;
	private JPanel buttonPanel;
	private JButton confirmButton;
	private JButton cancelButton;
	private JLabel cpdUnitCodeLabel;
	private JdbTextField cpdUnitNameField;
	private JLabel cpdWarehNumLabel;
	private JdbTextField cpdWarehNameField;
	private JdbTextField cpdUnitCodeField;
	private JLabel cpdUnitNameLabel;
	private JdbButton cpdUnitFindButton;
	private JPanel cpdUnitCodePanel;
	private JPanel cpdWarehNumPanel;
	private JLabel cpdWarehNameLabel;
	private JdbTextField cpdWarehNumField;
	private JdbButton cpdWarehFindButton;

	/**
	 * A one-row in-memory dataset behind every text field; its two hidden ID columns hold the
	 * values ConfirmAction copies into parameters.
	 */
	private StorageDataSet itemDataSet;
	/**
	 * Filled from the server once the window has opened, through wireWorker's hook.
	 */
	private StorageDataSet booleanCodeSet;

	// Construct dialog
	public RepairOrderTransferOutDialog() {
		setUp();
	}
	public RepairOrderTransferOutDialog(Frame frame) {
		super(frame);
		setUp();
	}
	public RepairOrderTransferOutDialog(Dialog dialog) {
		super(dialog);
		setUp();
	}
	/**
	 * buildComponents errors are only printed, so construction still finishes and the window
	 * listener is still attached.
	 */
	private void setUp() {

		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.addWindowListener(new WindowListener());
	}
	private void buildComponents() throws Exception {

		booleanCodeSet = new StorageDataSet();

		itemDataSet = new StorageDataSet();
		// The ID columns are hidden; change listeners fill them from the visible codes, and they
		// are what the dialog finally returns.
		Column column0 = new Column();
		column0.setModel("RPO_OP.CPD_UNIT_ID");
		column0.setVisible(0);
		Column column1 = new Column();
		column1.setModel("CPD_UNIT.CPD_UNIT_CODE");
		// The custom edit listener returns a code picked from a selection dialog; the change
		// listener then checks that code and fills CPD_UNIT_ID and CPD_UNIT_NAME.
		column1.addColumnCustomEditListener(new DataSetCpdUnitCodeColumnCustomEditListener());
		column1.addColumnChangeListener(new DataSetCpdUnitCodeColumnChangeListener());
		Column column2 = new Column();
		column2.setModel("CPD_UNIT.CPD_UNIT_NAME");
		Column column3 = new Column();
		column3.setModel("RPO_OP.CPD_WAREH_ID");
		column3.setVisible(0);
		Column column4 = new Column();
		column4.setModel("CPD_WAREH.CPD_WAREH_NUM");
		// Same pairing for the warehouse number; its change listener fills CPD_WAREH_ID and
		// CPD_WAREH_NAME.
		column4.addColumnCustomEditListener(new DataSetCpdWarehNumColumnCustomEditListener());
		column4.addColumnChangeListener(new DataSetCpdWarehNumColumnChangeListener());
		Column column5 = new Column();
		column5.setModel("CPD_WAREH.CPD_WAREH_NAME");

		itemDataSet.setColumns(new Column[] {
					column0,
					column1,
					column2,
					column3,
					column4,
					column5
									});

		// Must be open before the fields bind to it and before execute writes the owner values
		// into the row.
		itemDataSet.open();
		this.setTitle(DataModel.getDefault().getCaption("TRANSFER_OUT"));
		this.setModal(true);
		getContentPane().setLayout(new BorderLayout());

		this.setResizable(true);
		formPanel = new JPanel();
		GridBagLayout gblformPanel = new GridBagLayout();

		// Columns 0, 3 and 6 and rows 0, 2 and 4 are 5-pixel spacers, so label/field pairs sit at
		// grid x 1–2 and 4–5 on rows 1 and 3.
		int[] col_formPanel = {5,0,0,5,0,0,5};
		gblformPanel.columnWidths = col_formPanel;

		int[] rows_formPanel = {5,0,5,0,5};
		gblformPanel.rowHeights = rows_formPanel;

		formPanel.setLayout(gblformPanel);

		getContentPane().add(formPanel, "Center");

		cpdUnitCodeLabel = new JLabel();
		cpdUnitCodeLabel.setText(DataModel.getDefault().getLabel("CPD_UNIT.CPD_UNIT_CODE"));
		formPanel.add(cpdUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			cpdUnitCodePanel = new JPanel();
			cpdUnitCodePanel.setLayout(new BorderLayout());

			formPanel.add(cpdUnitCodePanel, new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			cpdUnitCodeField = new JdbTextField();
			cpdUnitCodeField.setColumns(10);
			cpdUnitCodeField.setDataSet(itemDataSet);
			cpdUnitCodeField.setColumnName("CPD_UNIT_CODE");
			cpdUnitCodePanel.add(cpdUnitCodeField);

			cpdUnitFindButton = new JdbButton();
			cpdUnitFindButton.setDataSet(itemDataSet);
			cpdUnitFindButton.setColumnName("CPD_UNIT_CODE");
			cpdUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
			cpdUnitFindButton.setIcon(new ImageIcon(RepairOrderTransferOutDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
			// "After" is BorderLayout's line-end constant, so the find button sits right after the
			// text field in left-to-right layouts.
			cpdUnitCodePanel.add(cpdUnitFindButton, "After");

		cpdUnitNameLabel = new JLabel();
		cpdUnitNameLabel.setText(DataModel.getDefault().getLabel("CPD_UNIT.CPD_UNIT_NAME"));
		formPanel.add(cpdUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		cpdUnitNameField = new JdbTextField();
		cpdUnitNameField.setDataSet(itemDataSet);
		cpdUnitNameField.setColumnName("CPD_UNIT_NAME");
		cpdUnitNameField.setEditable(false);
		// An ipadx of 135 widens the read-only name field; the warehouse name field below has no
		// such padding.
		formPanel.add(cpdUnitNameField, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 135, 0));

		cpdWarehNumLabel = new JLabel();
		cpdWarehNumLabel.setText(DataModel.getDefault().getLabel("CPD_WAREH.CPD_WAREH_NUM"));
		formPanel.add(cpdWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			cpdWarehNumPanel = new JPanel();
			cpdWarehNumPanel.setLayout(new BorderLayout());

			formPanel.add(cpdWarehNumPanel, new GridBagConstraints(2, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			cpdWarehNumField = new JdbTextField();
			cpdWarehNumField.setColumns(10);
			cpdWarehNumField.setDataSet(itemDataSet);
			cpdWarehNumField.setColumnName("CPD_WAREH_NUM");
			cpdWarehNumPanel.add(cpdWarehNumField);

			cpdWarehFindButton = new JdbButton();
			cpdWarehFindButton.setDataSet(itemDataSet);
			cpdWarehFindButton.setColumnName("CPD_WAREH_NUM");
			cpdWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
			cpdWarehFindButton.setIcon(new ImageIcon(RepairOrderTransferOutDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
			cpdWarehNumPanel.add(cpdWarehFindButton, "After");

		cpdWarehNameLabel = new JLabel();
		cpdWarehNameLabel.setText(DataModel.getDefault().getLabel("CPD_WAREH.CPD_WAREH_NAME"));
		formPanel.add(cpdWarehNameLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		cpdWarehNameField = new JdbTextField();
		cpdWarehNameField.setDataSet(itemDataSet);
		cpdWarehNameField.setColumnName("CPD_WAREH_NAME");
		cpdWarehNameField.setEditable(false);
		formPanel.add(cpdWarehNameField, new GridBagConstraints(5, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel = new JPanel();
		GridBagLayout gblbuttonPanel = new GridBagLayout();

		int[] rows_buttonPanel = {5,0,5};
		gblbuttonPanel.rowHeights = rows_buttonPanel;

		int[] col_buttonPanel = {5,0,5,0,5};
		gblbuttonPanel.columnWidths = col_buttonPanel;

		buttonPanel.setLayout(gblbuttonPanel);

		getContentPane().add(buttonPanel, "South");

		confirmButton = new JButton();
		buttonPanel.add(confirmButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		confirmButton.setAction(confirmAction);

		cancelButton = new JButton();
		buttonPanel.add(cancelButton, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cancelButton.setAction(cancelAction);
	}

	/**
	 * Runs the BOOLEAN code fetch in wireWorker once the window opens; the hook loads the result
	 * into booleanCodeSet.
	 */
	private class WindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return fetchBooleanCodes();
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					applyBooleanCodes(result);
				}
			});
			wireWorker.start();
		}
	}
	/**
	 * Returns an array with a single element, which applyBooleanCodes reads as index 0.
	 */
	private Object fetchBooleanCodes() throws Exception {
		return new RecordSet[] {
			SysCodeHelper.getRecordSet("BOOLEAN")
		};
	}
	private void applyBooleanCodes(Object dataObj) {
		RecordSet[] recordSets = (RecordSet[])dataObj;
		DataSetHelper.loadFromRecordSet(booleanCodeSet, recordSets[0]);
	}
	/**
	 * Walks up from parentComponent to the nearest Dialog or Frame to own the dialog, or creates
	 * it unowned if there is none. parameters must not be null. The result is true only when
	 * Confirm found a unit or warehouse ID.
	 */
	public static boolean execute(
		Component parentComponent, HashMap<String, Object> parameters
	) {
		RepairOrderTransferOutDialog dialog;

		if (parentComponent instanceof Dialog) {
			dialog = new RepairOrderTransferOutDialog((Dialog)parentComponent);
		} else if (parentComponent instanceof Frame) {
			dialog = new RepairOrderTransferOutDialog((Frame)parentComponent);
		} else {
			Container parent = parentComponent.getParent();

			while (parent != null && !(parent instanceof Dialog)
				&& !(parent instanceof Frame)
			) {
				parent = parent.getParent();
			}

			if (parent != null) {
				if (parent instanceof Dialog) {
					dialog = new RepairOrderTransferOutDialog((Dialog)parent);
				} else {
					dialog = new RepairOrderTransferOutDialog((Frame)parent);
				}
			} else {
				dialog = new RepairOrderTransferOutDialog();
			}
		}

		dialog.parameters=parameters;
		dialog.unitHierId=(String)parameters.get("UNITHIERID");
		
		// Turned on so that writing the owner code does not run the unit check; the finally block
		// turns it off again even if a set throws.
		dialog.ignoreChanges = true;

		try {
			dialog.itemDataSet.setBigDecimal(
				"CPD_UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().
					getEnv("OWNER_ID")
			);
			dialog.itemDataSet.setString(
				"CPD_UNIT_CODE",
				(String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE")
			);
			dialog.itemDataSet.setString(
				"CPD_UNIT_NAME",
				(String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME")
			);
		} finally {
			dialog.ignoreChanges = false;
		}

		// With no hierarchy the unit stays fixed at the session owner, and only the warehouse can
		// be chosen.
		if(dialog.unitHierId == null || dialog.unitHierId.equals("")){
			dialog.cpdUnitCodeField.setEditable(false);
			dialog.cpdUnitFindButton.setEnabled(false);
		}else{
			dialog.itemDataSet.getColumn("CPD_UNIT_CODE").setEditable(true);
		}
		
		dialog.pack();
		dialog.setLocationRelativeTo(parentComponent);
		// Blocks until dispose, so confirmed holds the user's final choice when it is read below.
		dialog.setVisible(true);

		return dialog.confirmed;
	}
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIRM"));
		}
		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle()) {
				return;
			}
			// Commits the row being edited so that the isNull checks below see the latest values.
			itemDataSet.post();
			// If neither ID is set, parameters are left untouched and execute returns false.
			if (itemDataSet.isNull("CPD_UNIT_ID") &&
				itemDataSet.isNull("CPD_WAREH_ID")) {
					confirmed = false;
			}
			else {
				// Clearing also removes UNITHIERID, so after confirm the map holds only one or two
				// ID entries.
				parameters.clear();
				if (!itemDataSet.isNull("CPD_UNIT_ID")) {
					parameters.put(
						"CPD_UNIT_ID",
						itemDataSet.getBigDecimal("CPD_UNIT_ID")
					);
				}
				if (!itemDataSet.isNull("CPD_WAREH_ID")) {
					parameters.put(
						"CPD_WAREH_ID",
						itemDataSet.getBigDecimal("CPD_WAREH_ID")
					);
				}
				confirmed = true;
			}

			// Ends the blocking setVisible call in execute.
			dispose();
		}
	}
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
		}
		public void actionPerformed(ActionEvent e) {
			confirmed = false;
			dispose();
		}
	}

	private class DataSetCpdUnitCodeColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * Clears the unit on an empty code. Otherwise it finds the unit: from unitRecord, from the
		 * owner environment, or through the hierarchy service. It then fills the ID and name and,
		 * for a unit other than the owner, fills the warehouse columns from that unit's default
		 * repair warehouse.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) throws DataSetException, Exception {
			if (ignoreChanges) {
				return;
			}
			// An empty code clears the code, the unit name and CPD_UNIT_ID.
			if (value.getString().toString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("CPD_UNIT_ID");
				dataSet.setAssignedNull("CPD_UNIT_NAME");
			}else {
				// Filled with an empty TransientRecordSet for getNode to fill in.
				VariantHolder recordSetHolder = new VariantHolder();
				recordSetHolder.value = new TransientRecordSet();

				VariantHolder messageHolder = new VariantHolder();
				BigDecimal currentUnitId = (BigDecimal)Consumer.getDefaultConsumer().
				getEnv("OWNER_ID");
				
				if (unitRecord == null ||
					!unitRecord.getField("UNIT_CODE").getString().
					equals(value.getString()))
				{
					// With no hierarchy the code is accepted without any lookup, and the ID and
					// name columns keep their old values.
					if (unitHierId.length() <= 0){
						return;
					}
					SysUnitHierarchy sysUnitHierarchy = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
					newStub(SysUnitHierarchy.class);
					try {

						// Only look up and check the unit when it differs from the current owner
						if (!value.getString().equals(
								Consumer.getDefaultConsumer().getEnv("OWNER_CODE"))) {

							// Any failure, whether the node is not found or is not under the
							// owner, is thrown as an Exception carrying messageHolder's text.
							if (!sysUnitHierarchy.getNode(unitHierId,
									currentUnitId, value.getString(),
                                    new String[] {"VD" }, recordSetHolder,
									messageHolder))
							{
								throw new Exception((String)messageHolder.value);
							}
							unitRecord = ( (RecordSet) recordSetHolder.value).
								getRecord(0);
							if (!sysUnitHierarchy.isSubordinate(
								unitHierId,
								currentUnitId,
								unitRecord.getField("UNIT_ID").getNumber())
							) {
								throw new Exception((String)messageHolder.value);
							}
						} else {
							// The owner's code typed back in needs no lookup: the ID and name come
							// from the environment, and unitRecord stays null.
							dataSet.setBigDecimal("CPD_UNIT_ID", currentUnitId);
							dataSet.setString("CPD_UNIT_NAME",
								(String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
						}

					}
					catch (Exception e) {
						// Wrapped as an invalid-value DataAwareException tied to the code field,
						// so the typed value is rejected.
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e.getMessage(),
								column, cpdUnitCodeField);
					}
				}
				if (unitRecord != null) {
					dataSet.setBigDecimal(
						"CPD_UNIT_ID",
						unitRecord.getField("UNIT_ID").getNumber()
					);
					dataSet.setString(
						"CPD_UNIT_NAME",
						unitRecord.getField("UNIT_NAME").getString()
					);
				}
				// For example, if the owner code is typed, unitRecord is null and the ID comes
				// from the column that was just set to OWNER_ID; the comparison below then returns
				// early.
				BigDecimal cpdUnitId = unitRecord == null ?
							dataSet.getBigDecimal("CPD_UNIT_ID")
							: unitRecord.getField("UNIT_ID").getNumber();
				if(unitHierId.length()!=0)
				{
					// Returning here skips the warehouse defaults and the clearing of unitRecord
					// and cpdWarehRecord below.
					if (currentUnitId.compareTo(dataSet.getBigDecimal("CPD_UNIT_ID")) == 0){
						return;
					}
					// Only for a unit other than the owner: Company.get loads that unit's record,
					// whose default repair warehouse fields fill the warehouse columns.
					if (cpdUnitId.compareTo(currentUnitId)!=0){
						Company company = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).
								 newStub(Company.class);

						VariantHolder companyHolder = new VariantHolder();

						recordSetHolder.value = new TransientRecordSet();

						if(!company.
							get(
								cpdUnitId,
								companyHolder,
								messageHolder
							)
						) {
							throw new Exception((String)messageHolder.value);
						}
						cpdWarehRecord = ((RecordSet)companyHolder.value).getRecord(0);
					}
					// Stops the warehouse change listener from running a lookup on the number set
					// below.
					ignoreChanges = true;
					try{

						dataSet.setBigDecimal("CPD_WAREH_ID", cpdWarehRecord.getField("DFLT_REP_WAREH_ID").getNumber());
						dataSet.setString("CPD_WAREH_NUM",cpdWarehRecord.getField("DFLT_REP_WAREH_NUM").getString());
						dataSet.setString("CPD_WAREH_NAME",cpdWarehRecord.getField("DFLT_REP_WAREH_NAME").getString());

					}finally{
						ignoreChanges = false;
					}
				}
				// Both are cleared so that the next value is looked up afresh rather than matched
				// against a stale selection.
				cpdWarehRecord = null;
				unitRecord = null;
			}
		}
		
	}

	/**
	 * Opens the hierarchy selection, starting from the owner, only when a hierarchy is set. A
	 * cancelled dialog (null) leaves the value unchanged, and an empty result returns "", which
	 * the change listener treats as clearing the unit.
	 */
	private class DataSetCpdUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet data, Column column) {
			if(unitHierId.length() > 0)
			{
				RecordSet recordSet = SysHierarchyUnitSelectDialog.
									  select(RepairOrderTransferOutDialog.this,
										 (BigDecimal)Consumer.getDefaultConsumer().
										 getEnv("OWNER_ID"), unitHierId,
										 new String[] {"PT" },
										 new String[] {"PT" },
										 false,"REPAIR_ORDER_TRANSFER_OUT",true,new String[] {"PT"});

				if (recordSet != null) {
					Variant value = new Variant(Variant.STRING);
					if (recordSet.recordCount() > 0) {
						// Stored so that the change listener sees a matching UNIT_CODE and uses
						// this record without a server lookup.
						unitRecord = recordSet.getRecord(0);
						value.setString(unitRecord.getField("UNIT_CODE").getString());
					} else {
						value.setString("");
					}
					return value;
				}
			}

			return null;
		}
	}

	/**
	 * Clears the warehouse on an empty number. Otherwise it looks the number up with SysUnitHelper
	 * under the current CPD_UNIT_ID, unless cpdWarehRecord from the selection dialog already has
	 * the same UNIT_NUM.
	 */
	private class DataSetCpdWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws DataException, RemoteException, Exception {
			if (ignoreChanges) {
				return;
			}
			// Read before any lookup; the warehouse search is limited to this unit, so it depends
			// on the unit being chosen first.
			BigDecimal ownerId = dataSet.getBigDecimal("CPD_UNIT_ID");

			if (value.getString().length() == 0) {

				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("CPD_WAREH_ID");
				dataSet.setAssignedNull("CPD_WAREH_NAME");
			} else {
				if (cpdWarehRecord == null ||
					!cpdWarehRecord.getField("UNIT_NUM").getString().
					equals(value.getString()))
				{
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
								ownerId,
								value.toString(),
								"WH",
								true,
								RepairOrderTransferOutDialog.this,
								recordSetHolder,
								messageHolder
							)
						) {
							throw new Exception((String)messageHolder.value);
						}
						cpdWarehRecord = ((RecordSet)recordSetHolder.value).getRecord(0);
						// Replaces the typed value, so the column stores the number exactly as the
						// found record has it.
						value.setString(cpdWarehRecord.getField("UNIT_NUM").getString());

					} catch (Exception ex) {
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, ex.getMessage(),
								column, cpdWarehNumField);
					}
				}
				dataSet.setBigDecimal("CPD_WAREH_ID", cpdWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("CPD_WAREH_NAME",cpdWarehRecord.getField("UNIT_NAME").getString());

				// Cleared so that a later typed number is always looked up again.
				cpdWarehRecord = null;
			}

		}
	}

	/**
	 * Lists warehouses that belong to the current CPD_UNIT_ID, takes the first selected record,
	 * and stores it so the change listener can skip its lookup; on cancel it returns null and the
	 * value stays as it was.
	 */
	private class DataSetCpdWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet data, Column column) {
			RecordSet recordSet = SysOwnerUnitSelectDialog.
			select(RepairOrderTransferOutDialog.this,
			data.getBigDecimal("CPD_UNIT_ID"),
									 "WH",null,false,true,
									 "REPAIR_ORDER_TRANSFER_OUT");


			if (recordSet != null) {
				cpdWarehRecord = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(cpdWarehRecord.getField("UNIT_NUM").getString());
				return value;
			}

			return null;
		}
	}

}
