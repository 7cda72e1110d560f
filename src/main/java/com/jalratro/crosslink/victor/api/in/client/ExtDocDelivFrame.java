/*
 * Builds a Swing master-detail window that lists external delivery documents and, for the selected
 * one, its product lines, with no way to add or edit either. prepareData() names the entity class
 * and key columns and fetches six lookup record sets in a fixed order. prepared() copies them by
 * position into the six StorageDataSets that initialize() creates, then adds a blank unit
 * hierarchy row. initialize(), run from the constructor, declares the master and detail columns,
 * ties code columns to those lookup sets through pick lists, opens both sets read-only and lays
 * out label and field pairs on grid panels and tabs. checkPrivileges() takes view and delete from
 * the user's privileges and fixes insert and modify off, and canModifyRow() refuses edits on every
 * row.
 */
package com.jalratro.crosslink.victor.api.in.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.victor.api.in.intf.ExtDocDeliv;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Read-only frame listing external delivery documents with their product lines. Rows can be viewed
 * and, with the right privilege, deleted, but never inserted or modified.
 */
public class ExtDocDelivFrame extends MasterDetailFrame {
	private JPanel warehNumFilterPanel;

	private JButton warehNumFilterButton;

	private JTextField warehNumFilterField;

	private JLabel warehNumFilterLabel;

	private JDatePicker fromDocDateFilterField;

	private JLabel fromDocDateFilterLabel;

	private JDatePicker toDocDateFilterField;

	private JLabel toDocDateFilterLabel;

	private JTextField gdnNumFilterField;

	private JLabel docNumFilterLabel;
	
	private JLabel docNumlabel;

	private JdbTextField docNumField;

	private JLabel docDateLabel;

	private JdbTextField docDateField;

	private JdbTextField delivWarehNameField;

	private JLabel delivWarehNameLabel;

	private JdbTextField delivWarehCodeField;

	private JLabel delivWarehCodeLabel;
	
	private JPanel formFooterRightPanel;
	
	private JPanel formFooterLeftPanel;
	
	private JPanel basicPanel;
	
	/**
	 * Shows the detail set's QTY_SUM aggregate inside detailSummaryExtendedPanel, next to its
	 * prompt label.
	 */
	private JdbLabel ttlQtyDataLabel;
	
	private JLabel ttlQtyPromptLabel;
	
	private JPanel detailSummaryExtendedPaddingPanel;

	private JdbTextArea remarksArea;

	private JScrollPane remarksPane;

	private JPanel remarksPanel;

	/**
	 * Lookup of BOOLEAN system codes, empty until prepared() loads it. The AUTO_EXEC_DESC and
	 * ABOLISHED_DESC pick lists read it to turn a stored code into its DESCRIPTION text.
	 */
	private StorageDataSet booleanDataSet;

	/**
	 * Spec lookup keyed by SPEC_ID. The detail columns SPEC_CODE, SPEC_NUM and SPEC_NAME each take
	 * one field from it.
	 */
	private StorageDataSet specDataSet;

	/**
	 * Color lookup keyed by COLOR_ID, feeding the detail COLOR_CODE and COLOR_NAME pick lists.
	 */
	private StorageDataSet colorDataSet;

	/**
	 * DOC_TYPE code lookup shared by two master pick lists, DOC_TYPE_DESC and SRC_DOC_TYPE_DESC.
	 */
	private StorageDataSet docTypeDataSet;

	/**
	 * EXT_SYS_ID code lookup behind EXT_SYS_ID_DESC. EXT_SYS_ID is also one of the three master
	 * key columns, so the text shown here helps tell apart documents that share a number.
	 */
	private StorageDataSet extSysIdDataSet;

	private JdbTextField abolishedField;

	private JLabel srcDocNumLabel;

	private JdbTextField ttlQtyField;

	private JLabel abolishedLabel;

	private JLabel ttlQtyLabel;

	private JPanel basicEmptyPanel;

	private JLabel ttlBoxLabel;

	private JdbTextField ttlBoxField;

	private JLabel opTimeLabel;

	private JdbTextField opTimeField;

	private JLabel srcDocTypelabel;

	private JdbTextField srcDocNumField;

	private JLabel extAttr1Label;

	private JdbTextField extAttr1Field;

	private JLabel extAttr2Label;

	private JdbTextField extAttr2Field;

	private JLabel extAttr3Label;

	private JdbTextField extAttr3Field;

	private JLabel extAttr4Label;

	private JdbTextField extAttr4Field;

	private JLabel extAttr5Label;

	private JdbTextField extAttr5Field;

	private JLabel extAttr6Label;

	private JdbTextField extAttr6Field;

	private JLabel extAttr7Label;

	private JdbTextField extAttr7Field;

	private JLabel extAttr8Label;

	private JdbTextField extAttr8Field;

	private JLabel rcvUnitCodeFilterLabel;

	private JPanel rcvUnitCodeFilterPanel;

	private JTextField rcvUnitCodeFilterField;

	private JButton rcvUnitCodeFilterButton;

	private JLabel rcvWarehCodeFilterLabel;

	private JPanel rcvWarehCodeFilterPanel;

	private JTextField rcvWarehCodeFilterField;

	private JButton rcvWarehCodeFilterButton;

	private JdbComboBox srcDocTypeCombo;

	private JLabel rcvWarehCodeLabel;

	private JdbTextField rcvWarehCodeField;

	private JLabel rcvWarehNameLabel;

	private JdbTextField rcvWarehNameField;

	private JLabel rcvUnitCodeLabel;

	private JdbTextField rcvUnitCodeField;

	private JLabel rcvUnitNameLabel;

	private JdbTextField rcvUnitNameField;

	private JLabel busiTypeLabel;

	private JdbTextField busiTypeField;

	private JLabel fwdrCodeLabel;

	private JdbTextField fwdrCodeField;

	private JLabel fwdrNameLabel;

	private JdbTextField fwdrNameField;

	private JLabel trkNumLabel;

	private JdbTextField trkNumField;

	private JLabel orgStbNumLabel;

	private JdbTextField orgStbNumField;

	/**
	 * Unit hierarchy lookup. Besides the loaded rows it holds one extra blank row, inserted by
	 * prepared(), whose UNIT_HIER_ID is null.
	 */
	private StorageDataSet unitHierDataSet;

	private JLabel unitHierNameLabel;

	/**
	 * Displays UNIT_HIER_NAME, resolved from unitHierDataSet by the current master row's
	 * UNIT_HIER_ID.
	 */
	private JdbComboBox unitHierNameCombo;

	private JLabel autoExecLabel;

	private JdbTextField autoExecField;

	private JLabel oprCodeLabel;

	private JdbTextField oprCodeField;

	private JLabel oprNameLabel;

	private JdbTextField oprNameField;

	private JLabel ttlValLabel;

	private JdbTextField ttlValField;

	private JLabel extSysIdLabel;

	private JdbTextField extSysIdField;

	private JLabel delivUnitCodeLabel;

	private JdbTextField delivUnitCodeField;

	private JLabel delivUnitNameLabel;

	private JdbTextField delivUnitNameField;

	private JdbComboBox extSysIdDescCombo;

	private JLabel docTypelabel;

	private JdbComboBox docTypeCombo;

	/**
	 * Builds the whole form up front through initialize(). prepared() writes into the lookup sets
	 * that initialize() creates, so it needs this construction to have run first.
	 */
	public ExtDocDelivFrame() {
		super();
		// The initial bounds are replaced by pack() below, which sizes the frame from its
		// components' preferred sizes.
		setBounds(0, 0, 720, 660);
		try {
			initialize();
		} catch (Exception e) {
			// A failure while building the form is only printed. The frame is still packed and
			// returned, possibly with missing fields.
			e.printStackTrace();
		}
		this.pack();
	}

	/**
	 * Sets the entity and key metadata, then fetches each lookup record set from its helper: three
	 * from SysCodeHelper by code category (BOOLEAN, DOC_TYPE, EXT_SYS_ID), and one each from
	 * ColorHelper, SpecHelper and SysUnitHierarchyHelper. Any exception from a helper leaves the
	 * method, as its throws clause allows.
	 */
	protected Object prepareData() throws Exception {
		// entityClass, keyColumns and detailKeyColumns are fields inherited from
		// MasterDetailFrame. This method sets them before returning the lookup data.
		entityClass = ExtDocDeliv.class;
		// A master row is identified by document unit, document number and external system
		// together, so the same number may recur across units or external systems.
		keyColumns = new String[] { "DOC_UNIT_CODE", "DOC_NUM", "EXT_SYS_ID" };

		// Detail rows are keyed by product code within their master, so two lines with the same
		// PROD_CODE under one document count as the same key.
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });

		// The order of this array is a contract with prepared(), which reads it back by position.
		// Adding, removing or reordering an entry means changing the indexes there as well.
		return new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"),
				ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("DOC_TYPE"),
				SysUnitHierarchyHelper.getJoinedRecordSet(),
				SysCodeHelper.getRecordSet("EXT_SYS_ID") };
	}

	/**
	 * Takes the array that prepareData() returned and loads each record set into its matching
	 * StorageDataSet through DataSetHelper, then appends the blank unit hierarchy row. If the
	 * order in prepareData() changes and these indexes do not, a lookup set is filled from the
	 * wrong record set.
	 */
	protected void prepared(Object value) {
		// Indexes 0 to 5 follow the order built in prepareData(): boolean codes, colors, specs,
		// document types, unit hierarchies, external system ids.
		Object[] lookupSets = (Object[]) value;

		DataSetHelper.loadFromRecordSet(booleanDataSet,
				(RecordSet) lookupSets[0]);
		DataSetHelper.loadFromRecordSet(colorDataSet,
				(RecordSet) lookupSets[1]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) lookupSets[2]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet,
				(RecordSet) lookupSets[3]);
		// Kept in a local only to pass to the load below. The blank row goes into unitHierDataSet,
		// not into this record set.
		RecordSet unitHierRs = (RecordSet) lookupSets[4];

		DataSetHelper.loadFromRecordSet(unitHierDataSet, unitHierRs);
		DataSetHelper.loadFromRecordSet(extSysIdDataSet,
				(RecordSet) lookupSets[5]);
		// A blank entry is put at the top of the unit hierarchy lookup. A master row whose
		// UNIT_HIER_ID is null then matches a row with an empty name in the pick list, and the
		// combo shows nothing rather than an unmatched value. This runs after loading so the
		// reload does not wipe it out.
		unitHierDataSet.first();
		unitHierDataSet.insertRow(true);
		// Assigned null, not zero or empty, so the pick list match is against a null UNIT_HIER_ID.
		unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierDataSet.setString("UNIT_HIER_NAME", "");
		// post() commits the inserted row into the lookup set. Until then the row is only a
		// pending insert, and the pick list would not treat it as a committed entry.
		unitHierDataSet.post();
	}

	/**
	 * Overrides only to call the base implementation, so detail linking behaves exactly as in
	 * MasterDetailFrame.
	 */
	protected void linkDetailDataSets() {

		super.linkDetailDataSets();
	}

	/**
	 * Sets the four privilege flags inherited from the base frame. Each SysUserPaHelper.validate
	 * call gets a privilege name, Global.UNKNOWN_ID and errMsg for any failure text, and its
	 * boolean result becomes the flag.
	 */
	protected void checkPrivileges() throws Exception {

		VariantHolder<String> errMsg = new VariantHolder<String>();
		// canView follows the EXT_DOC_DELIV_VIEW check.
		canView = SysUserPaHelper.validate(null, "EXT_DOC_DELIV_VIEW",
				Global.UNKNOWN_ID, errMsg);
		// Insert and modify are fixed off whatever the user's rights are. The documents here are
		// only shown and removed in this frame.
		canInsert = false;
		canModify = false;
		// Only view and delete are checked against the user's privileges. errMsg is overwritten by
		// the second call, so it holds only the last failure text.
		canDelete = SysUserPaHelper.validate(null, "EXT_DOC_DELIV_DELETE",
				Global.UNKNOWN_ID, errMsg);
	}

	/**
	 * Left empty so that no row status is shown for these documents.
	 */
	protected void showRowStatus() {
	}

	/**
	 * Left empty so that no detail status is shown.
	 */
	protected void showDetailStatus() {
	}

	/**
	 * Delegates to the base class, so whether a row can be deleted is decided there.
	 * canModifyRow() below answers false without any check.
	 */
	protected boolean canDeleteRow() {

		return super.canDeleteRow();
	}

	protected boolean canModifyRow() {
		// Editing is refused for every row, matching canModify being false in checkPrivileges().
		return false;
	}

	/**
	 * Runs once from the constructor, in this order. The lookup sets come first, because the pick
	 * list descriptors take them as arguments. Then the master columns are set and the set is
	 * opened, then the same for the detail set, then the widgets bound by column name to those
	 * sets. The lookup sets stay empty here and are filled later by prepared().
	 */
	private void initialize() throws Exception {

		// All six sets are created empty. They get their columns and rows only when prepared()
		// loads them.
		booleanDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		extSysIdDataSet = new StorageDataSet();

		// Raw code columns are hidden (visible 0) and each is paired with a *_DESC column. The
		// DESC column's pick list looks the code up in a SYS_CODE lookup set and shows the
		// DESCRIPTION.
		Column masterDataSetExtSysId = new Column();
		// Visible 0 hides the raw code from display while the column stays in the row, so the pick
		// list on the DESC column can still match against it.
		masterDataSetExtSysId.setVisible(0);
		// The model string has the form source.column. The part after the dot is the name the rest
		// of the class uses, e.g. EXT_SYS_ID in the pick list below and in keyColumns.
		masterDataSetExtSysId.setModel("EXT_DOC_DELIV.EXT_SYS_ID");
		Column masterDataSetExtSysIdDesc = new Column();
		// The pick list maps the lookup's CODE onto this row's EXT_SYS_ID and displays
		// DESCRIPTION. The final true asks for the lookup value to be resolved for display, so the
		// combo shows text while the key column keeps the code.
		masterDataSetExtSysIdDesc.setPickList(new PickListDescriptor(extSysIdDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EXT_SYS_ID" }, "DESCRIPTION", true));
		// SYS_CODE_DESC is the source for all five *_DESC columns in this set: EXT_SYS_ID,
		// DOC_TYPE, SRC_DOC_TYPE, AUTO_EXEC and ABOLISHED.
		masterDataSetExtSysIdDesc.setModel("SYS_CODE_DESC.EXT_SYS_ID_DESC");
		Column masterDataSetUnitId = new Column();
		masterDataSetUnitId.setVisible(0);
		// The hidden unit id goes with its visible code and name columns from DOC_UNIT.
		// DOC_UNIT_CODE is the first key column named in prepareData().
		masterDataSetUnitId.setModel("DOC.DOC_UNIT_ID");
		Column masterDataSetUnitCode = new Column();
		masterDataSetUnitCode.setModel("DOC_UNIT.DOC_UNIT_CODE");
		Column masterDataSetUnitName = new Column();
		masterDataSetUnitName.setModel("DOC_UNIT.DOC_UNIT_NAME");
		Column masterDataSetDocNum = new Column();
		masterDataSetDocNum.setModel("EXT_DOC_DELIV.DOC_NUM");
		Column masterDataSetDocType = new Column();
		masterDataSetDocType.setVisible(0);
		masterDataSetDocType.setModel("EXT_DOC_DELIV.DOC_TYPE");
		Column masterDataSetDocTypeDesc = new Column();
		// Document type and source document type both resolve against the same DOC_TYPE lookup
		// set. Only the target column differs.
		masterDataSetDocTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		masterDataSetDocTypeDesc.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column masterDataSetDocDate = new Column();
		// DOC_DATE is shown as plain text in docDateField, not through a date picker.
		masterDataSetDocDate.setModel("EXT_DOC_DELIV.DOC_DATE");
		Column masterDataSetDelivUnitId = new Column();
		// Delivering unit id, code and name form one group, as do delivering warehouse id, code
		// and name below. Only the code and name columns of each group are bound to fields.
		masterDataSetDelivUnitId.setModel("TFN.DELIV_UNIT_ID");
		Column masterDataSetDelivUnitCode = new Column();
		masterDataSetDelivUnitCode.setModel("DELIV_UNIT.DELIV_UNIT_CODE");
		Column masterDataSetDelivUnitName = new Column();
		masterDataSetDelivUnitName.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
		Column masterDataSetDelivWarehId = new Column();
		masterDataSetDelivWarehId.setModel("TFN.DELIV_WAREH_ID");
		Column masterDataSetDelivWarehCode = new Column();
		masterDataSetDelivWarehCode.setModel("DELIV_WAREH.DELIV_WAREH_CODE");
		Column masterDataSetDelivWarehName = new Column();
		masterDataSetDelivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		Column masterDataSetRcvUnitId = new Column();
		masterDataSetRcvUnitId.setVisible(0);
		// Receiving unit and receiving warehouse follow the same id, code and name pattern, with
		// their ids hidden.
		masterDataSetRcvUnitId.setModel("GDN.RCV_UNIT_ID");
		Column masterDataSetRcvUnitCode = new Column();
		masterDataSetRcvUnitCode.setModel("RCV_UNIT.RCV_UNIT_CODE");
		Column masterDataSetRcvUnitName = new Column();
		masterDataSetRcvUnitName.setModel("RCV_UNIT.RCV_UNIT_NAME");
		Column masterDataSetRcvWarehId = new Column();
		masterDataSetRcvWarehId.setVisible(0);
		masterDataSetRcvWarehId.setModel("TFN.RCV_WAREH_ID");
		Column masterDataSetRcvWarehCode = new Column();
		masterDataSetRcvWarehCode.setModel("RCV_WAREH.RCV_WAREH_CODE");
		Column masterDataSetRcvWarehName = new Column();
		masterDataSetRcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
		// SRC_DOC_TYPE is hidden. srcDocTypeCombo shows SRC_DOC_TYPE_DESC in its place.
		Column masterDataSetSrcDocType = new Column();
		masterDataSetSrcDocType.setVisible(0);
		masterDataSetSrcDocType.setModel("EXT_DOC_DELIV.SRC_DOC_TYPE");
		Column masterDataSetSrcDocTypeDesc = new Column();
		masterDataSetSrcDocTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
		masterDataSetSrcDocTypeDesc.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
		Column masterDataSetSrcDocUnitId = new Column();
		masterDataSetSrcDocUnitId.setVisible(0);
		masterDataSetSrcDocUnitId.setModel("STB.SRC_DOC_UNIT_ID");
		Column masterDataSetSrcDocUnitCode = new Column();
		masterDataSetSrcDocUnitCode.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
		Column masterDataSetSrcDocUnitName = new Column();
		masterDataSetSrcDocUnitName.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
		Column masterDataSetSrcDocNum = new Column();
		masterDataSetSrcDocNum.setModel("EXT_DOC_DELIV.SRC_DOC_NUM");
		// BUSI_TYPE has no lookup, so busiTypeField shows the stored value as it is.
		Column masterDataSetBusiType = new Column();
		masterDataSetBusiType.setModel("EXT_DOC_DELIV.BUSI_TYPE");
		Column masterDataSetAutoExec = new Column();
		masterDataSetAutoExec.setVisible(0);
		masterDataSetAutoExec.setModel("EXT_DOC_DELIV.AUTO_EXEC");
		Column masterDataSetAutoExecDesc = new Column();
		// AUTO_EXEC and ABOLISHED share the BOOLEAN code lookup for their displayed text.
		masterDataSetAutoExecDesc.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "AUTO_EXEC" }, "DESCRIPTION", true));
		masterDataSetAutoExecDesc.setModel("SYS_CODE_DESC.AUTO_EXEC_DESC");
		// ABOLISHED is hidden. abolishedField on the basic tab shows ABOLISHED_DESC instead.
		Column masterDataSetAbolished = new Column();
		masterDataSetAbolished.setVisible(0);
		masterDataSetAbolished.setModel("EXT_DOC_DELIV.ABOLISHED");
		Column masterDataSetAbolishedDesc = new Column();
		masterDataSetAbolishedDesc.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "ABOLISHED" }, "DESCRIPTION", true));
		masterDataSetAbolishedDesc.setModel("SYS_CODE_DESC.ABOLISHED_DESC");
		Column masterDataSetUnitHierId = new Column();
		masterDataSetUnitHierId.setVisible(0);

		masterDataSetUnitHierId.setModel("TFN.UNIT_HIER_ID");
		Column masterDataSetUnitHierName = new Column();
		// This pick list matches on UNIT_HIER_ID itself. A null id therefore relies on the blank
		// row added in prepared().
		masterDataSetUnitHierName.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] { "UNIT_HIER_ID" }, new String[] { "UNIT_HIER_NAME" }, new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
		masterDataSetUnitHierName.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		// Operator id is hidden. OPR_CODE and OPR_NAME are shown on the basic tab.
		Column masterDataSetOprId = new Column();
		masterDataSetOprId.setVisible(0);
		masterDataSetOprId.setModel("OPR.OPR_ID");
		Column masterDataSetOprCode = new Column();
		masterDataSetOprCode.setModel("OPR.OPR_CODE");
		Column masterDataSetOprName = new Column();
		masterDataSetOprName.setModel("OPR.OPR_NAME");
		// TTL_QTY, TTL_VAL and TTL_BOX are per-document totals taken from EXT_DOC_DELIV and shown
		// on the basic tab for the current row.
		Column masterDataSetTtlQty = new Column();
		masterDataSetTtlQty.setModel("EXT_DOC_DELIV.TTL_QTY");
		Column masterDataSetTtlVal = new Column();
		masterDataSetTtlVal.setModel("EXT_DOC_DELIV.TTL_VAL");
		Column masterDataSetTtlBox = new Column();
		masterDataSetTtlBox.setModel("EXT_DOC_DELIV.TTL_BOX");
		// Aggregated column summing TTL_QTY over the whole master set. The null group list means
		// no grouping, e.g. three rows with 10, 5 and 7 give 22. It is renamed TTL_QTY_SUM so it
		// does not clash with the plain TTL_QTY column.
		Column masterDataSetTtlQtySum = new Column();
		masterDataSetTtlQtySum.setModel("ARQ.TTL_QTY");
		masterDataSetTtlQtySum.setColumnName("TTL_QTY_SUM");
		masterDataSetTtlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY",
				new SumAggOperator()));
		masterDataSetTtlQtySum.setCalcType(CalcType.AGGREGATE);
		// Same whole-set sum as above, over TTL_BOX, exposed as TTL_BOX_SUM.
		Column masterDataSetTtlBoxSum = new Column();
		masterDataSetTtlBoxSum.setModel("ARQ.TTL_BOX");
		masterDataSetTtlBoxSum.setColumnName("TTL_BOX_SUM");
		masterDataSetTtlBoxSum.setAgg(new AggDescriptor(null, "TTL_BOX",
				new SumAggOperator()));
		masterDataSetTtlBoxSum.setCalcType(CalcType.AGGREGATE);
		Column masterDataSetOpTime = new Column();
		masterDataSetOpTime.setModel("EXT_DOC_DELIV.OP_TIME");
		// ATTR_1 to ATTR_8 map one to one onto extAttr1Field to extAttr8Field on the basic tab.
		Column masterDataSetExtAttr1 = new Column();
		masterDataSetExtAttr1.setModel("EXT_DOC_DELIV.ATTR_1");
		Column masterDataSetExtAttr2 = new Column();
		masterDataSetExtAttr2.setModel("EXT_DOC_DELIV.ATTR_2");
		Column masterDataSetExtAttr3 = new Column();
		masterDataSetExtAttr3.setModel("EXT_DOC_DELIV.ATTR_3");
		Column masterDataSetExtAttr4 = new Column();
		masterDataSetExtAttr4.setModel("EXT_DOC_DELIV.ATTR_4");
		Column masterDataSetExtAttr5 = new Column();
		masterDataSetExtAttr5.setModel("EXT_DOC_DELIV.ATTR_5");
		Column masterDataSetExtAttr6 = new Column();
		masterDataSetExtAttr6.setModel("EXT_DOC_DELIV.ATTR_6");
		Column masterDataSetExtAttr7 = new Column();
		masterDataSetExtAttr7.setModel("EXT_DOC_DELIV.ATTR_7");
		Column masterDataSetExtAttr8 = new Column();
		masterDataSetExtAttr8.setModel("EXT_DOC_DELIV.ATTR_8");
		// REMARKS feeds remarksArea, which sits on its own tab.
		Column masterDataSetRemarks = new Column();
		masterDataSetRemarks.setModel("EXT_DOC_DELIV.REMARKS");
		// The pick list and aggregate columns above refer to their source columns by name. Every
		// name they use (EXT_SYS_ID, DOC_TYPE, SRC_DOC_TYPE, AUTO_EXEC, ABOLISHED, UNIT_HIER_ID,
		// TTL_QTY, TTL_BOX) must stay in this array.
		masterDataSet.setColumns(new Column[] {
				masterDataSetExtSysId,
				masterDataSetExtSysIdDesc,
				masterDataSetUnitId,
				masterDataSetUnitCode,
				masterDataSetUnitName,
				masterDataSetDocNum,
				masterDataSetDocType,
				masterDataSetDocTypeDesc,
				masterDataSetDocDate,
				masterDataSetDelivUnitId,
				masterDataSetDelivUnitCode,
				masterDataSetDelivUnitName,
				masterDataSetDelivWarehId,
				masterDataSetDelivWarehCode,
				masterDataSetDelivWarehName,
				masterDataSetRcvUnitId,
				masterDataSetRcvUnitCode,
				masterDataSetRcvUnitName,
				masterDataSetRcvWarehId,
				masterDataSetRcvWarehCode,
				masterDataSetRcvWarehName,
				masterDataSetSrcDocType,
				masterDataSetSrcDocTypeDesc,
				masterDataSetSrcDocUnitId,
				masterDataSetSrcDocUnitCode,
				masterDataSetSrcDocUnitName,
				masterDataSetSrcDocNum,
				masterDataSetBusiType,
				masterDataSetUnitHierId,
				masterDataSetUnitHierName,
				masterDataSetAbolished,
				masterDataSetAbolishedDesc,
				masterDataSetAutoExec,
				masterDataSetAutoExecDesc,

				masterDataSetOprId,
				masterDataSetOprCode,
				masterDataSetOprName,
				masterDataSetTtlQty,
				masterDataSetTtlVal,
				masterDataSetTtlBox,
				masterDataSetTtlQtySum,
				masterDataSetTtlBoxSum,
				masterDataSetOpTime,
				masterDataSetExtAttr1,
				masterDataSetExtAttr2,
				masterDataSetExtAttr3,
				masterDataSetExtAttr4,
				masterDataSetExtAttr5,
				masterDataSetExtAttr6,
				masterDataSetExtAttr7,
				masterDataSetExtAttr8,
				masterDataSetRemarks });

		// Columns must be set before open(). Editing is switched off once the set is open, so
		// bound fields cannot write back into it.
		masterDataSet.open();
		masterDataSet.setEditable(false);
		
		// Product id is hidden. PROD_CODE, the detail key column named in prepareData(), is shown.
		Column detailDataSetProdId = new Column();
		detailDataSetProdId.setVisible(0);
		detailDataSetProdId.setModel("PRODUCT.PROD_ID");
		Column detailDataSetProdCode = new Column();
		detailDataSetProdCode.setModel("PRODUCT.PROD_CODE");
		// Class code and product name come from PROD_CLS, and so does the hidden SPEC_GRP_ID
		// below.
		Column detailDataSetProdClsCode = new Column();
		detailDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		Column detailDataSetProdName = new Column();
		detailDataSetProdName.setModel("PROD_CLS.PROD_NAME");
		Column detailDataSetSpecGrpId = new Column();
		detailDataSetSpecGrpId.setVisible(0);
		detailDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		// Color id is hidden. Both color pick lists below resolve their text from it.
		Column detailDataSetColorId = new Column();
		detailDataSetColorId.setVisible(0);
		detailDataSetColorId.setModel("COLOR.COLOR_ID");
		Column detailDataSetColorCode = new Column();
		// Color code is both non-editable and hidden, so only COLOR_NAME shows a line's color.
		detailDataSetColorCode.setEditable(false);
		detailDataSetColorCode.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));

		detailDataSetColorCode.setVisible(0);
		detailDataSetColorCode.setModel("COLOR.COLOR_CODE");
		// Uses the same COLOR_ID match as COLOR_CODE but displays COLOR_NAME. A line's COLOR_ID is
		// looked up in colorDataSet and the name of the matching row is shown.
		Column detailDataSetColorName = new Column();
		detailDataSetColorName.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		detailDataSetColorName.setModel("COLOR.COLOR_NAME");
		Column detailDataSetSpecId = new Column();
		detailDataSetSpecId.setVisible(0);
		detailDataSetSpecId.setModel("SPEC.SPEC_ID");
		// SPEC_CODE, SPEC_NUM and SPEC_NAME each take one field from specDataSet by SPEC_ID. Only
		// SPEC_NAME is left visible.
		Column detailDataSetSpecCode = new Column();
		detailDataSetSpecCode.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		detailDataSetSpecCode.setVisible(0);
		detailDataSetSpecCode.setModel("SPEC.SPEC_CODE");
		Column detailDataSetSpecNum = new Column();
		detailDataSetSpecNum.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		detailDataSetSpecNum.setVisible(0);
		detailDataSetSpecNum.setModel("SPEC.SPEC_NUM");
		Column detailDataSetSpecName = new Column();
		detailDataSetSpecName.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		detailDataSetSpecName.setModel("SPEC.SPEC_NAME");
		// LINE_NUM is a plain column. The detail key is PROD_CODE, not LINE_NUM.
		Column detailDataSetLineNum = new Column();
		detailDataSetLineNum.setModel("EXT_DOC_DELIV_DTL.LINE_NUM");
		// Per-line quantity. The QTY_SUM aggregate below totals it over the loaded lines, e.g.
		// lines of 4, 6 and 2 give 12.
		Column detailDataSetQty = new Column();
		detailDataSetQty.setModel("EXT_DOC_DELIV_DTL.QTY");
		// Uses the same model as QTY but a distinct column name, QTY_SUM. The sum sits alongside
		// the per-line quantity, and it is what the summary label below binds to.
		Column detailDataSetQtySum = new Column();
		detailDataSetQtySum.setModel("EXT_DOC_DELIV_DTL.QTY");
		detailDataSetQtySum.setColumnName("QTY_SUM");
		detailDataSetQtySum.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));
		detailDataSetQtySum.setCalcType(CalcType.AGGREGATE);
		// Per-line value, totalled by VAL_SUM below in the same way as QTY.
		Column detailDataSetVal = new Column();
		detailDataSetVal.setModel("EXT_DOC_DELIV_DTL.VAL");
		// Same pattern as QTY_SUM: whole-set sum of VAL exposed as VAL_SUM.
		Column detailDataSetValSum = new Column();
		detailDataSetValSum.setModel("EXT_DOC_DELIV_DTL.VAL");
		detailDataSetValSum.setColumnName("VAL_SUM");
		detailDataSetValSum.setAgg(new AggDescriptor(null, "VAL",
				new SumAggOperator()));
		detailDataSetValSum.setCalcType(CalcType.AGGREGATE);
		// Detail remarks and ATTR_1 to ATTR_5 are plain columns. The detail set carries five
		// attributes, against eight on the master.
		Column detailDataSetRemarks = new Column();
		detailDataSetRemarks.setModel("EXT_DOC_DELIV_DTL.REMARKS"); 
		Column detailDataSetExtAttr1 = new Column();
		detailDataSetExtAttr1.setModel("EXT_DOC_DELIV_DTL.ATTR_1"); 
		Column detailDataSetExtAttr2 = new Column();
		detailDataSetExtAttr2.setModel("EXT_DOC_DELIV_DTL.ATTR_2"); 
		Column detailDataSetExtAttr3 = new Column();
		detailDataSetExtAttr3.setModel("EXT_DOC_DELIV_DTL.ATTR_3"); 
		Column detailDataSetExtAttr4 = new Column();
		detailDataSetExtAttr4.setModel("EXT_DOC_DELIV_DTL.ATTR_4"); 
		Column detailDataSetExtAttr5 = new Column();
		detailDataSetExtAttr5.setModel("EXT_DOC_DELIV_DTL.ATTR_5"); 
		// The detail pick lists resolve COLOR_ID and SPEC_ID. Both id columns must stay in this
		// array even though they are hidden.
		detailDataSet.setColumns(new Column[] { detailDataSetProdClsCode,
				detailDataSetProdId, detailDataSetProdCode,
				detailDataSetProdName, detailDataSetSpecGrpId,
				detailDataSetColorId, detailDataSetColorCode,
				detailDataSetColorName, detailDataSetSpecId,
				detailDataSetSpecCode, detailDataSetSpecNum,
				detailDataSetSpecName, detailDataSetQty, detailDataSetQtySum,
				detailDataSetVal, detailDataSetLineNum,
				detailDataSetValSum, detailDataSetRemarks,
				detailDataSetExtAttr1, detailDataSetExtAttr2, 
				detailDataSetExtAttr3, detailDataSetExtAttr4,
				detailDataSetExtAttr5 });

		// As with the master set, the detail set is opened first and then made read-only.
		detailDataSet.open();
		detailDataSet.setEditable(false);

		// The title is the EXT_DOC_DELIV caption from the shared DataModel, the same source used
		// for every label below.
		setTitle(DataModel.getDefault().getCaption("EXT_DOC_DELIV"));
		// The footer is switched to BorderLayout so the left and right panels added later can be
		// placed WEST and EAST.
		formFooterPanel.setLayout(new BorderLayout());

		GridBagLayout filterSimplePanelLayout = new GridBagLayout();
		// Grid layouts here alternate 5-pixel spacer tracks with zero-minimum content tracks.
		// Components are placed only at odd columns and even rows: 1/2, 4/5 and 7/8 are
		// label/field pairs, and rows 0, 2, 4 and so on are used.
		filterSimplePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		filterSimplePanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
				0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		filterSimplePanel.setLayout(filterSimplePanelLayout);
		// This grid has only 5-pixel minimum tracks, 14 columns by 6 rows. The summary uses row 1:
		// the prompt at column 1, the total at column 2 and the padding panel at column 7.
		GridBagLayout detailSummaryExtendedPanelLayout = new GridBagLayout();
		detailSummaryExtendedPanelLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
		detailSummaryExtendedPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		detailSummaryExtendedPanel.setLayout(detailSummaryExtendedPanelLayout);
		// A resize weight of 0.0 gives any extra space from resizing to the second component of
		// the split and leaves the first at its preferred size.
		formPane.setResizeWeight(0.0D);
		GridBagLayout masterPanelLayout = new GridBagLayout();
		// Thirteen columns give three label and field pairs at 1/2, 4/5 and 7/8, separated by
		// 5-pixel gaps. Rows 0, 2, 4, 6, 8 and 10 hold content. Row 10 lies past the ten heights
		// listed, so GridBagLayout sizes it from its components.
		masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(masterPanelLayout);
		// The list size is expressed in table rows so it scales with the font. For example, a row
		// height of 20 gives 300 by 120 pixels.
		listTablePane.setPreferredSize(new Dimension(15 * listTable.getRowHeight(), 6 * listTable.getRowHeight()));
		GridBagLayout FooterExtendedPanelLayout = new GridBagLayout();
		// Only column widths are set for the footer extended panel, so its rows size from their
		// content.
		FooterExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(FooterExtendedPanelLayout);
		// With a row height of 20, the detail table asks for 800 by 300 pixels.
		detailTablePane.setPreferredSize(new Dimension(40 * detailTable.getRowHeight(), 15 * detailTable.getRowHeight()));

		/**
		 * * * master panel line 1
		 */
		
		docNumlabel = new JLabel();
		// Each label's text comes from DataModel.getLabel, using the same source.column key as the
		// column's model, so captions follow the data model.
		docNumlabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.DOC_NUM"));
		masterPanel.add(docNumlabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		docNumField = new JdbTextField();
		// Bound to masterDataSet by column name, so it shows the current master row and follows
		// the selection.
		docNumField.setDataSet(masterDataSet);
		docNumField.setEditable(false); 
		docNumField.setColumnName("DOC_NUM");
		// Eight columns sets the field's preferred width to about eight characters.
		docNumField.setColumns(8);
		// The horizontal weight of 0.3 on the first two line-1 fields shares spare width between
		// grid columns 2 and 5. The combo at column 8 has weight 0.
		masterPanel.add(docNumField, new GridBagConstraints(2, 0, 1, 1, 0.3, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		docDateField = new JdbTextField();
		docDateField.setColumns(8);
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 0.3, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		docTypelabel = new JLabel();
		docTypelabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.DOC_TYPE"));
		masterPanel.add(docTypelabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Bound to DOC_TYPE_DESC, so it shows the description the pick list resolves from
		// docTypeDataSet, not the raw DOC_TYPE code.
		docTypeCombo = new JdbComboBox();
		docTypeCombo.setDataSet(masterDataSet);
		docTypeCombo.setColumnName("DOC_TYPE_DESC");
		// The prototype of 15 'A's fixes the combo's preferred width, so it does not resize with
		// the longest description loaded.
		docTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 15));
		masterPanel.add(docTypeCombo, new GridBagConstraints(8, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * master panel line 3
		 */
		delivUnitCodeLabel = new JLabel();
		delivUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_CODE"));
		masterPanel.add(delivUnitCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivUnitCodeField = new JdbTextField();
		delivUnitCodeField.setDataSet(masterDataSet); 
		delivUnitCodeField.setColumnName("DELIV_UNIT_CODE");
		masterPanel.add(delivUnitCodeField, new GridBagConstraints(2, 2, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		delivUnitNameLabel = new JLabel();
		delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
		masterPanel.add(delivUnitNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivUnitNameField = new JdbTextField();
		delivUnitNameField.setDataSet(masterDataSet); 
		delivUnitNameField.setColumnName("DELIV_UNIT_NAME");		 
		delivUnitNameField.setEditable(false);
		masterPanel.add(delivUnitNameField, new GridBagConstraints(5, 2, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		srcDocTypelabel = new JLabel();
		srcDocTypelabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.SRC_DOC_TYPE"));
		masterPanel.add(srcDocTypelabel, new GridBagConstraints(7, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Uses the same DOC_TYPE lookup as docTypeCombo but is bound to SRC_DOC_TYPE_DESC.
		srcDocTypeCombo = new JdbComboBox();
		srcDocTypeCombo.setDataSet(masterDataSet);
		srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
		srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 15));
		masterPanel.add(srcDocTypeCombo, new GridBagConstraints(8, 2, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * master panel line 5
		 */
		delivWarehCodeLabel = new JLabel();
		delivWarehCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_CODE"));
		masterPanel.add(delivWarehCodeLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivWarehCodeField = new JdbTextField();
		delivWarehCodeField.setDataSet(masterDataSet); 
		delivWarehCodeField.setColumnName("DELIV_WAREH_CODE");
		masterPanel.add(delivWarehCodeField, new GridBagConstraints(2, 4, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNameLabel = new JLabel();
		delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
		masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNameField = new JdbTextField();
		delivWarehNameField.setDataSet(masterDataSet);  
		delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		delivWarehNameField.setEditable(false);
		masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 4, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		srcDocNumLabel = new JLabel();
		srcDocNumLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.SRC_DOC_NUM"));
		masterPanel.add(srcDocNumLabel, new GridBagConstraints(7, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// SRC_DOC_NUM is shown as stored. No lookup resolves it.
		srcDocNumField = new JdbTextField();
		srcDocNumField.setDataSet(masterDataSet);
		srcDocNumField.setColumnName("SRC_DOC_NUM");
		srcDocNumField.setEditable(false);
		masterPanel.add(srcDocNumField, new GridBagConstraints(8, 4, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * master panel line 7
		 */
		rcvUnitCodeLabel = new JLabel();
		rcvUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_CODE"));
		masterPanel.add(rcvUnitCodeLabel, new GridBagConstraints(1, 6, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvUnitCodeField = new JdbTextField();
		rcvUnitCodeField.setDataSet(masterDataSet); 
		rcvUnitCodeField.setColumnName("RCV_UNIT_CODE");
		masterPanel.add(rcvUnitCodeField, new GridBagConstraints(2, 6, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvUnitNameLabel = new JLabel();
		rcvUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
		masterPanel.add(rcvUnitNameLabel, new GridBagConstraints(4, 6, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvUnitNameField = new JdbTextField();
		rcvUnitNameField.setDataSet(masterDataSet); 
		rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
		rcvUnitNameField.setEditable(false);
		// Spans four grid columns (5 to 8) so the receiving unit name fills the space where other
		// lines have a third label/field pair.
		masterPanel.add(rcvUnitNameField, new GridBagConstraints(5, 6, 4, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * master panel line 9 
		 */
		
		rcvWarehCodeLabel = new JLabel();
		rcvWarehCodeLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_CODE"));
		masterPanel.add(rcvWarehCodeLabel, new GridBagConstraints(1, 8, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehCodeField = new JdbTextField();
		rcvWarehCodeField.setDataSet(masterDataSet); 
		rcvWarehCodeField.setColumnName("RCV_WAREH_CODE");
		masterPanel.add(rcvWarehCodeField, new GridBagConstraints(2, 8, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNameLabel = new JLabel();
		rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
		masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 8, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNameField = new JdbTextField();
		rcvWarehNameField.setDataSet(masterDataSet);
		rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
		rcvWarehNameField.setEditable(false);
		// Spans columns 5 to 8 like the receiving unit name above.
		masterPanel.add(rcvWarehNameField, new GridBagConstraints(5, 8,  4, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * master panel line 11
		 */
		
				
		extSysIdLabel = new JLabel();
		extSysIdLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.EXT_SYS_ID"));
		masterPanel.add(extSysIdLabel, new GridBagConstraints(1, 10, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Shows EXT_SYS_ID_DESC. The raw EXT_SYS_ID behind it forms the master key together with
		// DOC_UNIT_CODE and DOC_NUM.
		extSysIdDescCombo = new JdbComboBox();
		extSysIdDescCombo.setDataSet(masterDataSet);
		extSysIdDescCombo.setColumnName("EXT_SYS_ID_DESC");
		extSysIdDescCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 15));
		masterPanel.add(extSysIdDescCombo, new GridBagConstraints(2, 10, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		busiTypeLabel = new JLabel();
		busiTypeLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.BUSI_TYPE"));
		masterPanel.add(busiTypeLabel, new GridBagConstraints(4, 10, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		busiTypeField = new JdbTextField();
		busiTypeField.setDataSet(masterDataSet); 
		busiTypeField.setColumnName("BUSI_TYPE");
		busiTypeField.setEditable(false);
		masterPanel.add(busiTypeField, new GridBagConstraints(5, 10, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		unitHierNameLabel = new JLabel();
		// Placed in the grid before the unit hierarchy lookup is filled, which happens later in
		// prepared(). The combo stays empty until then.
		unitHierNameLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.UNIT_HIER_ID"));
		masterPanel.add(unitHierNameLabel, new GridBagConstraints(7, 10, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Its fifteen-character prototype width matches the other three combos on the master
		// panel.
		unitHierNameCombo = new JdbComboBox();
		unitHierNameCombo.setDataSet(masterDataSet);
		unitHierNameCombo.setColumnName("UNIT_HIER_NAME");
		unitHierNameCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 15));
		masterPanel.add(unitHierNameCombo, new GridBagConstraints(8, 10, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		

		// Batch, clear, new and delete actions for detail lines are turned off. Lines are only
		// displayed in this frame.
		detailBatchAction.setEnabled(false);
		detailBatchAction.setEnabled(false);
		detailClearAction.setEnabled(false);
		detailNewAction.setEnabled(false);
		detailDeleteAction.setEnabled(false);
		
		// Its text is looked up under STL.TTL_QTY, a different key from the EXT_DOC_DELIV.TTL_QTY
		// label used on the basic tab.
		ttlQtyPromptLabel = new JLabel();
		detailSummaryExtendedPanel.add(ttlQtyPromptLabel, new GridBagConstraints(1,
			1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
				0, 0, 0), 0, 0));
		ttlQtyPromptLabel.setText(DataModel.getDefault().getLabel("STL.TTL_QTY"));
		ttlQtyDataLabel = new JdbLabel();
		// Bound to the detail set's QTY_SUM, so it shows the total of all loaded lines for the
		// current master row.
		ttlQtyDataLabel.setDataSet(detailDataSet);
		ttlQtyDataLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(ttlQtyDataLabel, new GridBagConstraints(2,
			1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0));
		detailSummaryExtendedPaddingPanel = new JPanel();
		// The horizontal weight of 1 makes this empty panel absorb spare width, keeping the total
		// label pinned to the left.
		detailSummaryExtendedPanel.add(detailSummaryExtendedPaddingPanel, new GridBagConstraints(7,
			1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0));
		
		// Fills the west side of the footer's BorderLayout. Nothing else is added to it in this
		// method.
		formFooterLeftPanel = new JPanel();
		formFooterPanel.add(formFooterLeftPanel, BorderLayout.WEST);
		
		// The east footer panel gets a grid of 5-pixel tracks, 6 columns by 3 rows, but no
		// components in this method.
		formFooterRightPanel = new JPanel();
		GridBagLayout formFooterRightPanelLayout = new GridBagLayout();
		formFooterRightPanelLayout.rowHeights = new int[] { 5, 5, 5 };
		formFooterRightPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5 };
		formFooterRightPanel.setLayout(formFooterRightPanelLayout);
		formFooterPanel.add(formFooterRightPanel, BorderLayout.EAST);	

		// Sixteen columns allow five label and field pairs, though this tab fills only 1/2, 4/5
		// and 7/8. Rows 0 to 10 hold fields at even indexes, and row 11 holds the filler panel.
		basicPanel = new JPanel();
		GridBagLayout basicBagLayout = new GridBagLayout();
		basicBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		basicBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		basicPanel.setLayout(basicBagLayout);
		// Added as the first tab of detailPane. The remarks tab is added after it at the end of
		// this method.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicPanel, null);
		/**
		 * * * basic Panel line 1
		 */ 
		abolishedLabel = new JLabel();
		abolishedLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.ABOLISHED"));
		basicPanel.add(abolishedLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// A text field rather than a combo, bound to ABOLISHED_DESC, so it shows the BOOLEAN
		// description for the row's ABOLISHED code.
		abolishedField = new JdbTextField();
		abolishedField.setDataSet(masterDataSet); 
		abolishedField.setColumnName("ABOLISHED_DESC");
		// Field cells on this tab carry weight 1 and labels carry 0, so widening the tab stretches
		// the fields rather than the labels.
		basicPanel.add(abolishedField, new GridBagConstraints(2, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		autoExecLabel = new JLabel();
		autoExecLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.AUTO_EXEC"));
		basicPanel.add(autoExecLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		autoExecField = new JdbTextField();
		autoExecField.setDataSet(masterDataSet); 
		autoExecField.setColumnName("AUTO_EXEC_DESC");
		basicPanel.add(autoExecField, new GridBagConstraints(5, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.TTL_QTY"));
		basicPanel.add(ttlQtyLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Bound to the current row's stored TTL_QTY, not to the TTL_QTY_SUM aggregate over all
		// master rows.
		ttlQtyField = new JdbTextField();
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		basicPanel.add(ttlQtyField, new GridBagConstraints(8, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * basic Panel line 3
		 */ 
		
		ttlBoxLabel = new JLabel();
		ttlBoxLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.TTL_BOX"));
		basicPanel.add(ttlBoxLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Shows the stored TTL_BOX, again not the TTL_BOX_SUM aggregate.
		ttlBoxField = new JdbTextField();
		ttlBoxField.setDataSet(masterDataSet); 
		ttlBoxField.setEditable(false);
		ttlBoxField.setColumnName("TTL_BOX");
		basicPanel.add(ttlBoxField, new GridBagConstraints(2, 2, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlValLabel = new JLabel();
		ttlValLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.TTL_VAL"));
		basicPanel.add(ttlValLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The master set has no aggregate column for TTL_VAL. This field shows the row's own total
		// value.
		ttlValField = new JdbTextField();
		ttlValField.setDataSet(masterDataSet);
		ttlValField.setEditable(false);
		ttlValField.setColumnName("TTL_VAL");
		basicPanel.add(ttlValField, new GridBagConstraints(5, 2, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.OP_TIME"));
		basicPanel.add(opTimeLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet); 
		opTimeField.setEditable(false);
		opTimeField.setColumnName("OP_TIME");
		basicPanel.add(opTimeField, new GridBagConstraints(8, 2, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * basic Panel line 5 
		 */ 
		extAttr1Label = new JLabel();
		extAttr1Label.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.ATTR_1"));
		basicPanel.add(extAttr1Label, new GridBagConstraints(1, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr1Field = new JdbTextField();
		extAttr1Field.setDataSet(masterDataSet); 
		extAttr1Field.setEditable(false);
		extAttr1Field.setColumnName("ATTR_1");
		basicPanel.add(extAttr1Field, new GridBagConstraints(2, 4, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr2Label = new JLabel();
		extAttr2Label.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.ATTR_2"));
		basicPanel.add(extAttr2Label, new GridBagConstraints(4, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr2Field = new JdbTextField();
		extAttr2Field.setDataSet(masterDataSet); 
		extAttr2Field.setEditable(false);
		extAttr2Field.setColumnName("ATTR_2");
		basicPanel.add(extAttr2Field, new GridBagConstraints(5, 4, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr3Label = new JLabel();
		extAttr3Label.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.ATTR_3"));
		basicPanel.add(extAttr3Label, new GridBagConstraints(7, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr3Field = new JdbTextField();
		extAttr3Field.setDataSet(masterDataSet);
		extAttr3Field.setEditable(false);
		extAttr3Field.setColumnName("ATTR_3");
		basicPanel.add(extAttr3Field, new GridBagConstraints(8, 4, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * basic Panel line 7
		 */ 
		extAttr4Label = new JLabel();
		extAttr4Label.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.ATTR_4"));
		basicPanel.add(extAttr4Label, new GridBagConstraints(1, 6, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr4Field = new JdbTextField();
		extAttr4Field.setDataSet(masterDataSet); 
		extAttr4Field.setEditable(false);
		extAttr4Field.setColumnName("ATTR_4");
		basicPanel.add(extAttr4Field, new GridBagConstraints(2, 6, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr5Label = new JLabel();
		extAttr5Label.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.ATTR_5"));
		basicPanel.add(extAttr5Label, new GridBagConstraints(4, 6, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr5Field = new JdbTextField();
		extAttr5Field.setDataSet(masterDataSet); 
		extAttr5Field.setEditable(false);
		extAttr5Field.setColumnName("ATTR_5");
		basicPanel.add(extAttr5Field, new GridBagConstraints(5, 6, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr6Label = new JLabel();
		extAttr6Label.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.ATTR_6"));
		basicPanel.add(extAttr6Label, new GridBagConstraints(7, 6, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr6Field = new JdbTextField();
		extAttr6Field.setDataSet(masterDataSet); 
		extAttr6Field.setEditable(false);
		extAttr6Field.setColumnName("ATTR_6");
		basicPanel.add(extAttr6Field, new GridBagConstraints(8, 6, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * basic Panel line 9
		 */ 
		extAttr7Label = new JLabel();
		extAttr7Label.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.ATTR_7"));
		basicPanel.add(extAttr7Label, new GridBagConstraints(1, 8, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr7Field = new JdbTextField();
		extAttr7Field.setDataSet(masterDataSet); 
		extAttr7Field.setEditable(false);
		extAttr7Field.setColumnName("ATTR_7");
		basicPanel.add(extAttr7Field, new GridBagConstraints(2, 8, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr8Label = new JLabel();
		extAttr8Label.setText(DataModel.getDefault().getLabel("EXT_DOC_DELIV.ATTR_8"));
		basicPanel.add(extAttr8Label, new GridBagConstraints(4, 8, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extAttr8Field = new JdbTextField();
		extAttr8Field.setDataSet(masterDataSet); 
		extAttr8Field.setEditable(false);
		extAttr8Field.setColumnName("ATTR_8");
		basicPanel.add(extAttr8Field, new GridBagConstraints(5, 8, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		oprCodeLabel = new JLabel();
		oprCodeLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_CODE"));
		basicPanel.add(oprCodeLabel, new GridBagConstraints(7, 8, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprCodeField = new JdbTextField();
		oprCodeField.setDataSet(masterDataSet); 
		oprCodeField.setColumnName("OPR_CODE");
		basicPanel.add(oprCodeField, new GridBagConstraints(8, 8, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * * * basic Panel line 11
		 */
		oprNameLabel = new JLabel();
		oprNameLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_NAME"));
		basicPanel.add(oprNameLabel, new GridBagConstraints(1, 10, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameField = new JdbTextField();
		oprNameField.setDataSet(masterDataSet); 
		oprNameField.setColumnName("OPR_NAME");
		basicPanel.add(oprNameField, new GridBagConstraints(2, 10, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// This filler takes all leftover width and height (weights 1.0, fill BOTH) across columns
		// 1 to 8. It keeps the basic info fields packed at the top of the tab.
		basicEmptyPanel = new JPanel();
		basicPanel.add(basicEmptyPanel, new GridBagConstraints(1, 11,
				8, 1, 1.0D, 1.0D, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		// Remarks sit on their own tab in a scroll pane, so long text scrolls instead of
		// stretching the form.
		remarksPanel = new JPanel();
		// BorderLayout with a plain add() puts the scroll pane in the center, so it fills the
		// whole tab.
		remarksPanel.setLayout(new BorderLayout());
		// The tab caption comes from getCaption with the REMARKS key, while field labels elsewhere
		// use getLabel.
		detailPane.addTab(DataModel.getDefault().getCaption("EXT_DOC_DELIV.REMARKS"), null, remarksPanel,
				null);
		remarksPane = new JScrollPane();
		remarksPanel.add(remarksPane);
		// Shows the current master row's REMARKS. It is set below as the scroll pane's viewport
		// view, so the pane scrolls it.
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksPane.setViewportView(remarksArea);
	}

}
