/*
 * Edits barcode control settings in a master-detail form. Each master row, keyed by UNIT_ID and
 * BC_FIELD, holds a global flag, a unit and an optional default barcode type and prefix; its
 * detail rows list type and prefix pairs keyed by BC_TYPE and BC_PREF. prepareData fetches the
 * boolean, type and field code lists and the remote barcode resource list, and prepared loads them
 * into lookup datasets that back the description pick lists and detail validation. Column
 * listeners keep UNIT_ID, UNIT_CODE and UNIT_NAME consistent with the global flag and with a unit
 * picked in a dialog or typed, sharing the settingGlobal and selectedUnit fields. Validation and
 * the delete listener clear the master's default pair when no detail row carries it, or when the
 * row carrying it is edited or deleted.
 */
package com.jalratro.crosslink.product.barcode.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.barcode.intf.BarcodeControl;
import com.jalratro.crosslink.product.barcode.intf.BarcodeResource;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.JLabel;

public class BarcodeControlFrame extends MasterDetailFrame {

	private JdbTextField unitCodeField;

	private JLabel isGlobalLabel;

	private JdbComboBox isGlobalCombo;

	private JLabel bcFieldLabel;

	private JdbComboBox bcFieldCombo;
	
	private JLabel dfltBcTypeLabel;
	
	private JdbComboBox dfltBcTypeCombo;

	private JLabel dfltBcPrefLabel;

	private JdbTextField dfltBcPrefField;

	private JLabel unitCodeLabel;

	private javax.swing.JPanel unitCodePanel;

	private JdbButton unitFindButton;

	private JLabel unitNameLabel;

	private JdbTextField unitNameField;

	/**
	 * Boolean codes whose DESCRIPTION the IS_GLOBAL_DESC pick list shows while writing the chosen
	 * CODE into IS_GLOBAL.
	 */
	private StorageDataSet booleanCodes;

	/**
	 * Barcode type codes shared by the master default type pick list and the detail type pick
	 * list.
	 */
	private StorageDataSet bcTypeCodes;

	/**
	 * Barcode field codes behind the BC_FIELD_DESC pick list.
	 */
	private StorageDataSet bcFieldCodes;

	/**
	 * Barcode resources from the remote list call; validateDetail accepts a detail row only when
	 * this set holds its BC_TYPE and BC_PREF pair.
	 */
	private StorageDataSet bcResources;

	// Suppresses unit code validation while IS_GLOBAL resets the unit columns
	private boolean settingGlobal = false;

	// Unit picked in the select dialog, consumed by the unit code validation
	private Record selectedUnit = null;

	/**
	 * Bundle named after this class's package plus ".Res"; only the IS_GLOBAL column caption is
	 * read from it, and the other labels come from DataModel.
	 */
	private static java.util.ResourceBundle resources = java.util.ResourceBundle
			.getBundle(BarcodeControlFrame.class.getPackage().getName()
					+ ".Res");

	public BarcodeControlFrame() {
		// The initial bounds are set before building, but pack at the end resizes the frame to the
		// preferred sizes of its components, including the table panes sized from row heights.
		this.setBounds(0, 0, 720, 540);
		try {
			initComponents();
		}
		catch (Exception e) {
			// A failure while building is only printed, so construction continues and pack still
			// runs on whatever was built.
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * Runs before prepared and fixes the array order it relies on: index 0 boolean codes, 1
	 * barcode types, 2 barcode fields, 3 barcode resources.
	 */
	protected Object prepareData() throws Exception {
		entityClass = BarcodeControl.class;
		// Master rows are identified by unit and barcode field, and detail rows by type and prefix
		// within their master.
		keyColumns = new String[] { "UNIT_ID", "BC_FIELD" };
		detailKeyColumns.put(detailDataSet, new String[] { "BC_TYPE", "BC_PREF" });
		RecordSet[] codeRecordSets = new RecordSet[4];
		codeRecordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		codeRecordSets[1] = SysCodeHelper.getRecordSet("BC_TYPE");
		codeRecordSets[2] = SysCodeHelper.getRecordSet("BC_FIELD");

		VariantHolder sessionHolder = new VariantHolder();
		VariantHolder recordSetHolder = new VariantHolder();
		// The holder starts with an empty TransientRecordSet for the remote call to fill.
		recordSetHolder.value = new TransientRecordSet();
		BarcodeResource resource = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(BarcodeResource.class);
		// list reports failure by returning false and putting the error text into sessionHolder,
		// which becomes the RemoteException message.
		if (!resource.list(null, recordSetHolder, sessionHolder)) {
			throw new RemoteException((String) sessionHolder.value);
		}
		codeRecordSets[3] = (RecordSet) recordSetHolder.value;

		return codeRecordSets;
	}

	protected void prepared(Object preparedData) {
		RecordSet[] codeRecordSets = (RecordSet[]) preparedData;
		// These indexes must match the slots filled in prepareData.
		int typeIndex = 1;
		int booleanIndex = 0;
		int bcFieldIndex = 2;
		int bcResourceIndex = 3;
		DataSetHelper.loadFromRecordSet(bcTypeCodes,
				codeRecordSets[typeIndex]);
		DataSetHelper.loadFromRecordSet(booleanCodes,
				codeRecordSets[booleanIndex]);
		DataSetHelper.loadFromRecordSet(bcFieldCodes,
				codeRecordSets[bcFieldIndex]);
		DataSetHelper.loadFromRecordSet(bcResources,
				codeRecordSets[bcResourceIndex]);
		// The global flag columns take no part in search conditions or sorting.
		omitConditionItems = new String[] { "IS_GLOBAL", "IS_GLOBAL_DESC" };
		omitSortItems = omitConditionItems;
	}

	protected void checkPrivileges() throws Exception {
		// One error holder is shared by all four checks, and each check sets its own flag
		// independently of the others.
		VariantHolder errorHolder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "BARCODE_CONTROL_VIEW",
				Global.UNKNOWN_ID, errorHolder);
		canInsert = SysUserPaHelper.validate(null, "BARCODE_CONTROL_ADD",
				Global.UNKNOWN_ID, errorHolder);
		canModify = SysUserPaHelper.validate(null, "BARCODE_CONTROL_MODIFY",
				Global.UNKNOWN_ID, errorHolder);
		canDelete = SysUserPaHelper.validate(null, "BARCODE_CONTROL_DELETE",
				Global.UNKNOWN_ID, errorHolder);
	}

	@Override
	protected void showRowStatus() {
		// After the base refresh, a null IS_GLOBAL leaves the unit code field and find button as
		// they were. Otherwise a global row locks them and a non-global row unlocks them.
		super.showRowStatus();
		if (!masterDataSet.isNull("IS_GLOBAL")) {
			if (BoolStr.getBoolean(masterDataSet.getString("IS_GLOBAL"))) {
				unitCodeField.setEditable(false);
				unitFindButton.setEnabled(false);
			}
			else {
				unitCodeField.setEditable(true);
				unitFindButton.setEnabled(true);
			}
		}
	}

	@Override
	protected void validateMaster(ReadWriteRow masterRow, ReadRow oldMasterRow)
			throws Exception {
		// The required checks run in the order IS_GLOBAL, UNIT_ID, BC_FIELD, so only the first
		// missing one is reported.
		if (masterRow.isNull("IS_GLOBAL")) {
			throw new ColumnRequiredException(masterRow.getColumn("IS_GLOBAL"),
					isGlobalCombo);
		}
		// A missing UNIT_ID is reported against the visible UNIT_CODE column and field because the
		// id column is hidden. A global row passes because the flag listener stores GLOBAL_ID.
		if (masterRow.isNull("UNIT_ID")) {
			throw new ColumnRequiredException(masterRow.getColumn("UNIT_CODE"),
					unitCodeField);
		}
		if (masterRow.isNull("BC_FIELD")) {
			throw new ColumnRequiredException(masterRow.getColumn("BC_FIELD"),
					bcFieldCombo);
		}
		// When either default is set, the pair must match a detail row. For type T with prefix P,
		// both defaults survive only if some detail row has BC_TYPE T and BC_PREF P; otherwise
		// both are cleared rather than the save being rejected.
		if (masterDataSet.getString("DFLT_BC_TYPE").toString().length() != 0 ||
				masterDataSet.getString("DFLT_BC_PREF").toString().length() != 0) {
			// The DataRow carries only the two columns used for the locate.
			DataRow detailRow = new DataRow(detailDataSet, new String[] { "BC_PREF", "BC_TYPE" });
			String dfltBcType = masterDataSet.getString("DFLT_BC_TYPE");
			String dfltBcPref = masterDataSet.getString("DFLT_BC_PREF");
			detailRow.setString("BC_TYPE", dfltBcType);
			detailRow.setString("BC_PREF", dfltBcPref);
			if (!detailDataSet.locate(detailRow, Locate.FIRST)) {
				masterDataSet.setAssignedNull("DFLT_BC_TYPE");
				masterDataSet.setAssignedNull("DFLT_BC_PREF");
			}
		}
	}

	/**
	 * Only rows of detailDataSet are checked; rows of any other detail pass unchanged.
	 */
	protected void validateDetail(DataSet detail, ReadWriteRow detailRow,
			ReadRow oldDetailRow) throws Exception {
		if (detail == detailDataSet) {
			if (detailRow.isNull("BC_TYPE")) {
				throw new ColumnRequiredException(detailRow
						.getColumn("BC_TYPE"), detailTable);
			}
			// An empty prefix counts as missing.
			if (detailRow.getString("BC_PREF").toString().length() == 0) {
				throw new ColumnRequiredException(detailRow
						.getColumn("BC_PREF"), detailTable);
			}
			DataRow bcResourceRow = new DataRow(bcResources, new String[] { "BC_PREF", "BC_TYPE" });
			String bcType = detailRow.getString("BC_TYPE");
			String bcPref = detailRow.getString("BC_PREF");
			bcResourceRow.setString("BC_TYPE", bcType);
			bcResourceRow.setString("BC_PREF", bcPref);
			// The pair must exist in the remote resource list. The error fills MSG_UNKNOWN_OBJECT
			// with the BC_RES caption and the pair written as type:prefix.
			if (!bcResources.locate(bcResourceRow, Locate.FIRST)) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption(
						"BC_RES"), bcType + ":" + bcPref));
			}
			// oldDetailRow is non-null when an existing row is saved. If its old values were the
			// master's default pair, the defaults are cleared because the row may now hold other
			// values.
			if (oldDetailRow != null) {
				if (oldDetailRow.getString("BC_PREF").equals(masterDataSet.getString("DFLT_BC_PREF")) &&
						oldDetailRow.getString("BC_TYPE").equals(masterDataSet.getString("DFLT_BC_TYPE")))
				{
					masterDataSet.setAssignedNull("DFLT_BC_TYPE");
					masterDataSet.setAssignedNull("DFLT_BC_PREF");
				}
			}
		}
	}

	/**
	 * Clears the master default pair just before the detail row holding it is deleted, so the
	 * default never names a removed row.
	 */
	private class DetailDataSetEditListener extends EditAdapter {
		public void deleting(DataSet dataSet) {
			if (dataSet.getString("BC_PREF").equals(masterDataSet.getString("DFLT_BC_PREF")) &&
				dataSet.getString("BC_TYPE").equals(masterDataSet.getString("DFLT_BC_TYPE")))
			{
				masterDataSet.setAssignedNull("DFLT_BC_TYPE");
				masterDataSet.setAssignedNull("DFLT_BC_PREF");
			}
		}
	};

	/**
	 * Each code column is hidden and paired with a visible description column whose pick list
	 * writes the chosen CODE back into it. The master panel is then laid out on a grid.
	 */
	private void initComponents() throws Exception {
		//Begin initializing columns of masterDataSet
		bcResources = new StorageDataSet();
		booleanCodes = new StorageDataSet();
		bcTypeCodes = new StorageDataSet();
		bcFieldCodes = new StorageDataSet();
		Column isGlobalColumn = new Column();
		// IS_GLOBAL is a hidden one-character string that users change only through
		// IS_GLOBAL_DESC.
		isGlobalColumn.setVisible(0);
		isGlobalColumn.setPrecision(1);
		isGlobalColumn.setColumnName("IS_GLOBAL");
		isGlobalColumn.setCaption(resources.getString("IS_GLOBAL"));
		isGlobalColumn
				.addColumnChangeListener(new MasterDataSetIsGlobalColumnChangeListener());
		isGlobalColumn.setDataType(com.borland.dx.dataset.Variant.STRING);
		Column isGlobalDescColumn = new Column();
		isGlobalDescColumn.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_GLOBAL" }, "DESCRIPTION", true));
		isGlobalDescColumn
				.setModel("SYS_CODE_DESC.IS_GLOBAL_DESC"); //$NON-NLS-1$
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("BC_CTRL.UNIT_ID"); //$NON-NLS-1$
		Column unitCodeColumn = new Column();
		// UNIT_CODE gets both a custom editor, which opens the unit dialog, and a change listener
		// that resolves the code into UNIT_ID and UNIT_NAME.
		unitCodeColumn.setCustomEditable(true);
		unitCodeColumn
				.addColumnCustomEditListener(new MasterDataSetUnitCodeColumnCustomEditListener());
		unitCodeColumn
				.addColumnChangeListener(new MasterDataSetUnitCodeColumnChangeListener());
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE"); //$NON-NLS-1$
		Column unitNameColumn = new Column();
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME"); //$NON-NLS-1$
		Column bcFieldColumn = new Column();
		bcFieldColumn.setVisible(0);
		bcFieldColumn.setModel("BC_CTRL.BC_FIELD");
		Column bcFieldDescColumn = new Column();
		bcFieldDescColumn.setPickList(new PickListDescriptor(bcFieldCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BC_FIELD" }, "DESCRIPTION", true));
		bcFieldDescColumn.setModel("SYS_CODE_DESC.BC_FIELD_DESC");
		Column dfltBcTypeColumn = new Column();
		dfltBcTypeColumn.setVisible(0);
		dfltBcTypeColumn.setModel("BC_CTRL.DFLT_BC_TYPE");
		Column dfltBcTypeDescColumn = new Column();
		dfltBcTypeDescColumn.setPickList(new PickListDescriptor(bcTypeCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DFLT_BC_TYPE" }, "DESCRIPTION", true));
		dfltBcTypeDescColumn.setModel("SYS_CODE_DESC.DFLT_BC_TYPE_DESC");
		Column dfltBcPrefColumn = new Column();
		dfltBcPrefColumn.setModel("BC_CTRL.DFLT_BC_PREF");
		masterDataSet.setColumns(new Column[] { isGlobalColumn, isGlobalDescColumn,
				unitIdColumn, unitCodeColumn, unitNameColumn, bcFieldColumn, bcFieldDescColumn,
				dfltBcTypeColumn, dfltBcTypeDescColumn, dfltBcPrefColumn });
		//End initializing columns of masterDataSet
		//Begin initializing columns of detailDataSet
		Column bcTypeDetailColumn = new Column();
		bcTypeDetailColumn.setVisible(0);
		bcTypeDetailColumn.setModel("BC_CTRL_DTL.BC_TYPE"); //$NON-NLS-1$
		Column bcTypeValueDetailColumn = new Column();
		bcTypeValueDetailColumn
				.setHeaderForeground(java.awt.SystemColor.activeCaption);
		bcTypeValueDetailColumn.setPickList(new PickListDescriptor(
				bcTypeCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "BC_TYPE" },
				"DESCRIPTION", true));
		bcTypeValueDetailColumn.setModel("SYS_CODE_DESC.BC_TYPE_DESC"); //$NON-NLS-1$
		Column bcPrefDetailColumn = new Column();
		bcPrefDetailColumn
				.setHeaderForeground(java.awt.SystemColor.activeCaption);
		bcPrefDetailColumn.setModel("BC_CTRL_DTL.BC_PREF");
		
		// This listener only reacts to deletes, keeping the master default pair from pointing at a
		// removed row.
		detailDataSet.addEditListener(new DetailDataSetEditListener());
		detailDataSet.setColumns(new Column[] { bcTypeDetailColumn,
				bcTypeValueDetailColumn, bcPrefDetailColumn });
		//End initializing columns of detailDataSet
		//Begin generating UI
		this.setTitle(DataModel.getDefault().getCaption("BC_CTRL")); //$NON-NLS-1$
		// The list pane is sized at 10 by 15 row heights and the detail pane at 10 by 10, so both
		// sizes follow the table row height.
		listTablePane.setPreferredSize(new java.awt.Dimension(listTable
				.getRowHeight() * 10, listTable.getRowHeight() * 15));
		detailTablePane.setPreferredSize(new java.awt.Dimension(detailTable
				.getRowHeight() * 10, detailTable.getRowHeight() * 10));
		formPane.setResizeWeight(0.0);
		mainPane.setResizeWeight(0.0);
		//Begin creating masterPanel
		java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gaps around two label and field pairs at columns 1-2 and
		// 4-5. Rows 0, 2 and 4 hold content, each followed by 5-pixel spacer rows 1, 3 and 5.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(gridBagLayout);
		bcFieldLabel = new JLabel();
		bcFieldLabel.setText(DataModel.getDefault().getLabel("BC_CTRL.BC_FIELD"));
		bcFieldLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel.add(bcFieldLabel, new java.awt.GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		bcFieldCombo = new JdbComboBox();
		bcFieldCombo.setPrototypeDisplayValue("");
		bcFieldCombo.setDataSet(masterDataSet);
		bcFieldCombo.setColumnName("BC_FIELD_DESC");
		// An eight-character prototype fixes the combo's width instead of measuring its items.
		bcFieldCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		masterPanel.add(bcFieldCombo, new java.awt.GridBagConstraints(2, 0, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		isGlobalLabel = new JLabel();
		isGlobalLabel.setText(DataModel.getDefault().getLabel(
				"SYS_CODE_DESC.IS_GLOBAL_DESC"));
		isGlobalLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel.add(isGlobalLabel, new java.awt.GridBagConstraints(4, 0, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		isGlobalCombo = new JdbComboBox();
		isGlobalCombo.setPrototypeDisplayValue("");
		isGlobalCombo.setDataSet(masterDataSet);
		isGlobalCombo.setColumnName("IS_GLOBAL_DESC");
		masterPanel.add(isGlobalCombo, new java.awt.GridBagConstraints(5, 0, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		unitCodeLabel = new JLabel();
		unitCodeLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel.add(unitCodeLabel, new java.awt.GridBagConstraints(1, 2, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		unitCodeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.UNIT_CODE"));
		unitCodePanel = new javax.swing.JPanel();
		unitCodePanel.setLayout(new java.awt.BorderLayout());
		// The unit code panel and the unit name field get horizontal weight 1.0, so extra width
		// goes to them.
		masterPanel.add(unitCodePanel, new java.awt.GridBagConstraints(2, 2, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		unitCodeField = new JdbTextField();
		unitCodeField.setColumns(8);
		unitCodeField.setDataSet(masterDataSet);
		unitCodeField.setColumnName("UNIT_CODE");
		// The code field fills the centre of the panel and the find button sits at its east edge.
		unitCodePanel.add(unitCodeField);
		unitFindButton = new JdbButton();
		// The find button is bound to UNIT_CODE, and showRowStatus disables it for global rows.
		unitFindButton.setDataSet(masterDataSet);
		unitFindButton.setColumnName("UNIT_CODE");
		unitFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		unitFindButton.setIcon(new javax.swing.ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		unitCodePanel.add(unitFindButton, java.awt.BorderLayout.EAST);
		unitNameLabel = new JLabel();
		unitNameLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.UNIT_NAME"));
		masterPanel.add(unitNameLabel, new java.awt.GridBagConstraints(4, 2, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		unitNameField = new JdbTextField();
		unitNameField.setColumns(16);
		// The unit name is read-only; the unit code validation fills it.
		unitNameField.setEditable(false);
		unitNameField.setDataSet(masterDataSet);
		unitNameField.setColumnName("UNIT_NAME");
		masterPanel.add(unitNameField, new java.awt.GridBagConstraints(5, 2, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		dfltBcTypeLabel = new JLabel();
		dfltBcTypeLabel.setText(DataModel.getDefault().getLabel("BC_CTRL.DFLT_BC_TYPE"));
		masterPanel.add(dfltBcTypeLabel, new java.awt.GridBagConstraints(1, 4, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		dfltBcTypeCombo = new JdbComboBox();
		dfltBcTypeCombo.setPrototypeDisplayValue("");
		dfltBcTypeCombo.setDataSet(masterDataSet);
		dfltBcTypeCombo.setColumnName("DFLT_BC_TYPE_DESC");
		masterPanel.add(dfltBcTypeCombo, new java.awt.GridBagConstraints(2, 4,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		dfltBcPrefLabel = new JLabel();
		dfltBcPrefLabel.setText(DataModel.getDefault().getLabel("BC_CTRL.DFLT_BC_PREF"));
		masterPanel.add(dfltBcPrefLabel, new java.awt.GridBagConstraints(4, 4, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		dfltBcPrefField = new JdbTextField();
		dfltBcPrefField.setDataSet(masterDataSet);
		dfltBcPrefField.setColumnName("DFLT_BC_PREF");
		masterPanel.add(dfltBcPrefField, new java.awt.GridBagConstraints(5, 4,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
	}

	/**
	 * Attaches a dialog picker to the UNIT_CODE search condition.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"UNIT_CODE", //$NON-NLS-1$
		}, new ConditionValuePickable() {
			public boolean pick(ConditionItem item,
					VariantHolder<Object> initialValueHolder) {
				Object value = null;
				if (item.name.equals("UNIT_CODE")) { //$NON-NLS-1$
					// The owner id comes from the consumer environment and is cast to BigDecimal
					// for the owner unit dialog.
					Object ownerId = Consumer.getDefaultConsumer().getEnv("OWNER_ID");
					RecordSet unitRecordSet = SysOwnerUnitSelectDialog
							.select(BarcodeControlFrame.this,
									(BigDecimal) ownerId, null, null,
									true, true);
					if (unitRecordSet != null) {
						// With several units chosen, the condition gets an array of their codes,
						// so three units give a three-element String array; with one unit it gets
						// a single code string.
						if (unitRecordSet.recordCount() > 1) {
							String[] values = new String[unitRecordSet
									.recordCount()];
							for (int i = 0; i < values.length; i++) {
								values[i] = unitRecordSet.getRecord(i)
										.getField("UNIT_CODE").getString(); //$NON-NLS-1$
							}
							value = values;
						}
						else {
							value = unitRecordSet.getRecord(0).getField(
									"UNIT_CODE").getString(); //$NON-NLS-1$
						}
					}
				}
				// The holder is written and true returned only when a code was chosen. A null
				// dialog result or another item name leaves the holder untouched.
				if (value != null) {
					initialValueHolder.value = value;
				}
				return value != null;
			}

		});
	}

	private class MasterDataSetIsGlobalColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (settingGlobal) {
				return;
			}
			// Switching IS_GLOBAL off clears only a global UNIT_ID, so a unit must be picked. The
			// field and button states are then refreshed.
			if (BoolStr.getBoolean(value.getString())) {
				// The flag stays set while the unit columns are rewritten, so the UNIT_CODE
				// validator does not treat the nulled code as a cleared unit and null UNIT_ID
				// again. The finally block resets the flag even if a set fails.
				settingGlobal = true;
				try {
					dataSet.setBigDecimal("UNIT_ID", Global.GLOBAL_ID); //$NON-NLS-1$
					dataSet.setAssignedNull("UNIT_NAME"); //$NON-NLS-1$
					dataSet.setAssignedNull("UNIT_CODE"); //$NON-NLS-1$
				}
				finally {
					settingGlobal = false;
				}
			}
			else if (!dataSet.isNull("UNIT_ID")
					&& Global.GLOBAL_ID.compareTo(dataSet.getBigDecimal("UNIT_ID")) == 0) {
				dataSet.setAssignedNull("UNIT_ID"); //$NON-NLS-1$
			}
			// Refreshing locks or unlocks the unit code field and find button for the new flag
			// value.
			showRowStatus();
		}
	}

	private class MasterDataSetUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs before a UNIT_CODE value is stored. It resolves the code to a unit and writes
		 * UNIT_ID and UNIT_NAME, or throws to reject the value.
		 */
		public void validate(DataSet dataSet, Column column,
				Variant proposedValue) {
			if (settingGlobal) {
				return;
			}
			// An empty code is stored as null and clears the unit id and name, leaving the missing
			// UNIT_ID for validateMaster to report.
			if (proposedValue.getString().length() == 0) {
				proposedValue.setNull(1);
				dataSet.setAssignedNull("UNIT_ID"); //$NON-NLS-1$
				dataSet.setAssignedNull("UNIT_NAME"); //$NON-NLS-1$
				showRowStatus();
				return;
			}
			else if (selectedUnit == null
					|| !selectedUnit.getField("UNIT_CODE").getString().equals(
							proposedValue.getString())) {
				// The lookup is reached only when no dialog pick matches the proposed code. For
				// example, picking code U1 stores that record, customEdit returns U1, and the
				// check above skips straight to copying its id and name.
				VariantHolder recordSetHolder = new VariantHolder();
				recordSetHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				try {
					if (!SysUnitHelper.get(null, proposedValue.toString(),
							null, true, BarcodeControlFrame.this,
							recordSetHolder, errorHolder)) {
						dataSet.setAssignedNull("UNIT_ID"); //$NON-NLS-1$
						dataSet.setAssignedNull("UNIT_NAME"); //$NON-NLS-1$
						// This exception is caught below and, like any lookup failure, rewrapped
						// as a DataAwareException tied to the unit code field.
						throw new Exception((String) errorHolder.value);
					}
					// The first returned record is used, and the proposed value is replaced with
					// the code stored in that record.
					selectedUnit = ((RecordSet) recordSetHolder.value)
							.getRecord(0);
					proposedValue.setString(selectedUnit.getField("UNIT_CODE")
							.getString());
				}
				catch (Exception e) {
					throw new DataAwareException(1004, e
							.getMessage(), column, unitCodeField);
				}
			}
			dataSet.setBigDecimal("UNIT_ID", selectedUnit.getField("UNIT_ID") //$NON-NLS-1$ //$NON-NLS-2$
					.getNumber());
			dataSet.setString("UNIT_NAME", selectedUnit.getField("UNIT_NAME") //$NON-NLS-1$ //$NON-NLS-2$
					.getString());
			// Clearing selectedUnit makes the next typed code go through the lookup again.
			selectedUnit = null;
			showRowStatus();
		}
	}

	private class MasterDataSetUnitCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the unit dialog and keeps the first chosen record in selectedUnit for validate. It
		 * returns that record's code as the new column value, or null when the dialog returns no
		 * record set.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet unitRecordSet = SysUnitSelectDialog.select(
					BarcodeControlFrame.this, null, false, false);
			if (unitRecordSet != null) {
				selectedUnit = unitRecordSet.getRecord(0);
				Variant answer = new Variant(
						com.borland.dx.dataset.Variant.STRING);
				answer.setString(selectedUnit.getField("UNIT_CODE") //$NON-NLS-1$
						.getString());
				return answer;
			}
			else {
				return null;
			}
		}
	}
}
