/*
 * Builds a master–detail window over EXT_GDN records and their EXT_GDN_DTL lines, where the user
 * can filter, view and, with EXT_GDN_DELETE, delete rows, but the frame's own flags never allow
 * inserts or edits. The constructor runs initialize(), which defines, opens and locks the master
 * and detail data sets, lays out the filter, master, basic and remarks panels, and binds each
 * field to a column by name. prepareData() returns four lookup record sets. prepared() loads them
 * into the pick-list sets, sets the default date range and fits the code fields to their columns,
 * so it needs the columns that initialize() created. buildFilter() reads the filter fields, three
 * of which the listener classes can fill from a unit pick dialog, and turns them into an AND
 * condition tree.
 */
package com.jalratro.crosslink.victor.api.in.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.victor.api.in.intf.ExtGdn;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Fills in the masterDataSet, detailDataSet, filterTree, actions and panels inherited from
 * MasterDetailFrame. The fields below are assigned in initialize() and then read by prepared(),
 * buildFilter() and the listeners.
 */
public class ExtGdnFrame extends MasterDetailFrame {
    private JPanel warehNumFilterPanel;
    private JButton warehNumFilterButton;
    private JTextField warehNumFilterField;
    private JLabel warehNumFilterLabel;
    /**
     * Lower and upper DOC_DATE bounds for buildFilter(). A null date means that side of the range
     * is open.
     */
    private JDatePicker fromDocDateFilterField;
    private JLabel fromDocDateFilterLabel;
    private JDatePicker toDocDateFilterField;
    private JLabel toDocDateFilterLabel;
    private JTextField gdnNumFilterField;
    private JLabel gdnNumFilterLabel;
    private JLabel gdnNumlabel;
    private JdbTextField gdnNumField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JdbTextField warehNameField;
    private JLabel warehNameLabel;
    private JdbTextField warehCodeField;
    private JLabel warehCodeLabel;
    private JPanel formFooterRightPanel;
    private JPanel formFooterLeftPanel;
    private JPanel basicPanel;
    /**
     * Footer label that shows the detail QTY_SUM aggregate, so it follows the lines of the current
     * document.
     */
    private JdbLabel ttlQtyDataLabel;
    private JLabel ttlQtyPromptLabel;
    private JPanel detailSummaryExtendedPaddingPanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksPane;
    private JPanel remarksPanel;
    /**
     * Lookup sets behind the pick-list columns. They are created empty in initialize() and filled
     * from the record sets in prepared().
     */
    private StorageDataSet booleanDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet docTypeDataSet;
    private JdbTextField abolishedField;
    private JLabel srcDocNumLabel;
    /**
     * Shows the stored TTL_QTY of the current master row, not the locally summed TTL_QTY_SUM.
     */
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
    /**
     * Bound to the SRC_DOC_TYPE_DESC pick-list column, so it shows the description rather than the
     * hidden code.
     */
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
     * Fills the warehouse filter from a unit pick list, so users need not type the code.
     */
    private class WarehNumFilterButtonActionListener implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
	    // rs is assigned inside the if test, so one dialog call both gives the result and decides
	    // whether the field changes.
	    RecordSet rs;

	    // The lookup is limited to the current owner's "WH" units that the user may see under
	    // EXT_GDN_VIEW. A cancelled dialog returns null and leaves the field as it was.
	    if ((rs = SysOwnerUnitSelectDialog.select(ExtGdnFrame.this,
		    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true,
		    "EXT_GDN_VIEW")) != null) {
		// This puts UNIT_CODE into the box, which buildFilter() compares against
		// WAREH_CODE. Only the first selected record is used.
		warehNumFilterField.setText(rs.getRecord(0).getField("UNIT_CODE").getString());
	    }
	}
    }

    /**
     * Fills the receiving unit filter field from a unit pick dialog. A cancelled dialog (null
     * result) leaves the field unchanged.
     */
    private class DelivUnitCodeFilterButtonActionListener implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
	    RecordSet rs;
	    // This overload passes no unit type and no privilege, so any unit of the owner can be
	    // picked. Only the first record's UNIT_CODE is taken.
	    if ((rs = SysOwnerUnitSelectDialog.select(ExtGdnFrame.this,
		    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), null, true, true)) != null) {
		rcvUnitCodeFilterField.setText(rs.getRecord(0).getField("UNIT_CODE").getString());

	    }
	}
    }

    /**
     * Fills the receiving warehouse filter field from a unit pick dialog. A null result leaves the
     * field as typed.
     */
    private class DelivWarehCodeFilterButtonActionListener implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
	    RecordSet rs;

	    // The receiving warehouse lookup uses the same "WH" type and EXT_GDN_VIEW privilege as the
	    // warehouse filter. Only the first record's UNIT_CODE is copied.
	    if ((rs = SysOwnerUnitSelectDialog.select(ExtGdnFrame.this,
		    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true,
		    "EXT_GDN_VIEW")) != null) {
		rcvWarehCodeFilterField.setText(rs.getRecord(0).getField("UNIT_CODE").getString());
	    }

	}
    }

    /**
     * The starting bounds are replaced when pack() sizes the frame to its components. If
     * initialize() fails, the error is only printed and the frame still opens, possibly with parts
     * of its layout missing.
     */
    public ExtGdnFrame() {
	this.setBounds(0, 0, 720, 660);
	try {
	    this.initialize();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	this.pack();
    }

    /**
     * Sets the entity class and key columns before the lookup data is fetched. The key names must
     * match columns that initialize() defines, or rows cannot be told apart.
     */
    @Override
    protected Object prepareData() throws Exception {
	// Binds this frame to the ExtGdn service interface that the base frame uses to load and delete
	// records.
	this.entityClass = ExtGdn.class;
	// A master row is identified by the pair warehouse code plus GDN number. A GDN number alone is
	// not taken as unique.
	this.keyColumns = new String[] { "WAREH_CODE", "GDN_NUM" };
	// A detail row is identified by product code plus line number within its master.
	this.detailKeyColumns.put(this.detailDataSet, new String[] { "PROD_CODE", "LINE_NUM" });

	// The order of this array is what prepared() reads back by index 0 to 3.
	return new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"), ColorHelper.getRecordSet(),
		SpecHelper.getRecordSet(), SysCodeHelper.getRecordSet("DOC_TYPE") };
    }

    @Override
    protected void prepared(Object value) {
	// The array order must match the array built in prepareData(): boolean codes, colors, specs,
	// then document types. A change there must be matched here, or each lookup set is loaded with
	// the wrong data.
	Object[] lookupSets = (Object[]) value;

	// These loads feed the pick lists declared in initialize(): boolean codes for ABOLISHED_DESC,
	// document types for SRC_DOC_TYPE_DESC, and colors and specs for the detail text columns.
	DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) lookupSets[0]);
	DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) lookupSets[1]);
	DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) lookupSets[2]);
	DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) lookupSets[3]);

	// The sentinel -1 is below the "days > 0" test, so it picks the cleared-range branch unless
	// parsing succeeds with a positive number.
	int days = -1;
	try {
	    // Any failure to read or parse the parameter is swallowed on purpose, so a missing or
	    // malformed system parameter falls back to the open date range below.
	    days = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
	} catch (Exception e) {
	}

	// Only a positive parameter pre-fills the date range. If the parameter is missing, not numeric
	// or not above zero, days stays at -1, so both date filters are cleared and the list is not
	// narrowed by date.
	if (days > 0) {
	    // The to date is taken before the calendar is moved back, so it holds the current date and
	    // time.
	    Calendar calendar = Calendar.getInstance();
	    this.toDocDateFilterField.setDate(calendar.getTime());
	    // The range covers days days, today included. With DEFAULT_DAYS_IN_DOC_FILTER = 10
	    // the range opens 9 days before today.
	    calendar.add(Calendar.DATE, -(days - 1));
	    // With days = 1 the calendar moves by zero, so both bounds fall on today and only today's
	    // documents match.
	    this.fromDocDateFilterField.setDate(calendar.getTime());
	} else {
	    // Both pickers are cleared explicitly, so the list is not narrowed by date when no usable
	    // default exists.
	    this.fromDocDateFilterField.setDate(null);
	    this.toDocDateFilterField.setDate(null);
	}

	// The filter field is given the same letter case and maximum length as the GDN_NUM column, so
	// typed text matches how stored numbers look. This needs masterDataSet's columns, so it must
	// run after initialize() has set and opened them.
	this.gdnNumFilterField.setDocument(new DBPlainDocument(this.masterDataSet.getColumn("GDN_NUM").getCharacterCase(),
		this.masterDataSet.getColumn("GDN_NUM").getPrecision()));

	// This bound field takes the case and length rule of the WAREH_CODE column, not a filter rule.
	this.warehCodeField.setDocument(new DBPlainDocument(this.masterDataSet.getColumn("WAREH_CODE").getCharacterCase(),
		this.masterDataSet.getColumn("WAREH_CODE").getPrecision()));

	// The filter field takes the case and length rule of RCV_UNIT_CODE here, replacing the plain
	// document it got in initialize().
	this.rcvUnitCodeFilterField.setDocument(new DBPlainDocument(this.masterDataSet.getColumn("RCV_UNIT_CODE").getCharacterCase(), this.masterDataSet.getColumn("RCV_UNIT_CODE").getPrecision()));

	// This replaces the upper-case, unlimited-length document set in initialize() with one bounded
	// by the RCV_WAREH_CODE column's own case and precision.
	this.rcvWarehCodeFilterField
		.setDocument(new DBPlainDocument(this.masterDataSet.getColumn("RCV_WAREH_CODE").getCharacterCase(), this.masterDataSet.getColumn("RCV_WAREH_CODE").getPrecision()));
    }

    /**
     * Adds nothing to the base linking. The detail set is tied to its master only as the base
     * frame does it.
     */
    protected void linkDetailDataSets() {
	super.linkDetailDataSets();

    }

    /**
     * Sets the base frame's four permission flags. View and delete come from the user's
     * privileges, while insert and modify are fixed off.
     */
    @Override
    protected void checkPrivileges() throws Exception {
	// errMsg receives whatever message validate() reports. Nothing in this method reads it
	// afterwards.
	VariantHolder<String> errMsg = new VariantHolder<String>();

	// Both checks reuse one errMsg holder, so after both calls it holds only the message from the
	// last check made.
	this.canView = SysUserPaHelper.validate(null, "EXT_GDN_VIEW", Global.UNKNOWN_ID, errMsg);
	// This frame only views and deletes. Inserts and edits are always off, whatever the user's
	// privileges.
	this.canInsert = false;
	this.canModify = false;
	// Delete rights depend only on EXT_GDN_DELETE, checked on its own and not combined with
	// canView.
	this.canDelete = SysUserPaHelper.validate(null, "EXT_GDN_DELETE", Global.UNKNOWN_ID, errMsg);

    }

    /**
     * Empty override, so no row status is shown for the master list.
     */
    protected void showRowStatus() {
    }

    /**
     * Empty override, so no status is shown for detail lines either.
     */
    protected void showDetailStatus() {
    }

    /**
     * Keeps the base frame's delete rule unchanged. canDelete from checkPrivileges() is the only
     * frame-level switch set here.
     */
    protected boolean canDeleteRow() {
	return super.canDeleteRow();
    }

    protected boolean canModifyRow() {
	// Master rows are never editable here, which matches canModify being false.
	return false;
    }

    /**
     * Rebuilds the whole filter tree on each call, so conditions from an earlier search never
     * carry over.
     */
    @Override
    protected void buildFilter() {
	// Every condition below is joined by AND under a fresh root, so only the non-empty filters
	// narrow the query. With all fields empty and no dates set, the root has no children.
	this.filterTree.setRoot(new ConditionJointNode("AND"));

	// node and date are reused as scratch variables, but each condition is a new leaf object, so
	// no two leaves are shared.
	ConditionLeafNode node;
	Date date;

	// For example, " A12 " is trimmed to "A12" and gives one GDN_NUM leaf. Adding a from date as
	// well gives the root two children.
	String docNum = this.gdnNumFilterField.getText().trim();
	if (docNum.length() != 0) {
	    // Text filters use the "LL" operator with type code 22. The same pair is used for every
	    // code filter in this method. The input is trimmed first, so a field holding only spaces
	    // adds no condition.
	    node = new ConditionLeafNode("GDN_NUM", 22, "LL");
	    node.setString(docNum);
	    this.filterTree.addChildLast(this.filterTree.getRoot(), node);
	}

	// The picker returns null when cleared, and that skips the bound entirely rather than adding
	// an open condition.
	date = this.fromDocDateFilterField.getDate();
	if (date != null) {
	    // Both date bounds are inclusive. If the from date is after the to date, the two
	    // conditions simply match nothing; no swap is done.
	    node = new ConditionLeafNode("DOC_DATE", 11, ">=");
	    node.setDate(date);
	    this.filterTree.addChildLast(this.filterTree.getRoot(), node);
	}

	// The upper bound uses the same type code as the lower bound, with "<=" in place of ">=".
	date = this.toDocDateFilterField.getDate();
	if (date != null) {
	    node = new ConditionLeafNode("DOC_DATE", 11, "<=");
	    node.setDate(date);
	    this.filterTree.addChildLast(this.filterTree.getRoot(), node);
	}

	// The warehouse filter field is matched against WAREH_CODE, whatever its field name says.
	String warehCode = this.warehNumFilterField.getText().trim();
	if (warehCode.length() != 0) {
	    node = new ConditionLeafNode("WAREH_CODE", 22, "LL");

	    node.setString(warehCode);
	    this.filterTree.addChildLast(this.filterTree.getRoot(), node);
	}

	// The text comes either from typing or from DelivUnitCodeFilterButtonActionListener, and is
	// matched against RCV_UNIT_CODE.
	String rcvUnitCode = this.rcvUnitCodeFilterField.getText().trim();
	if (rcvUnitCode.length() != 0) {
	    node = new ConditionLeafNode("RCV_UNIT_CODE", 22, "LL");

	    node.setString(rcvUnitCode);
	    this.filterTree.addChildLast(this.filterTree.getRoot(), node);
	}

	// Same pattern for the receiving warehouse, matched against RCV_WAREH_CODE.
	String rcvWarehCode = this.rcvWarehCodeFilterField.getText().trim();
	if (rcvWarehCode.length() != 0) {
	    node = new ConditionLeafNode("RCV_WAREH_CODE", 22, "LL");

	    node.setString(rcvWarehCode);
	    this.filterTree.addChildLast(this.filterTree.getRoot(), node);
	}

    }

    /**
     * Runs once from the constructor. It creates the lookup sets first because the pick-list
     * columns below point at them, then fixes and opens both data sets, and only then builds the
     * components that bind to their columns.
     */
    private void initialize() throws Exception {

	// Lookup DataSets

	this.booleanDataSet = new StorageDataSet();
	this.docTypeDataSet = new StorageDataSet();
	this.colorDataSet = new StorageDataSet();
	this.specDataSet = new StorageDataSet();

	// Master DataSet

	Column masterDataSetUnitId = new Column();
	// A visibility of 0 hides the column from the tables, while it still holds the ID value in the
	// row.
	masterDataSetUnitId.setVisible(0);
	masterDataSetUnitId.setModel("SYS_UNIT.UNIT_ID");

	Column masterDataSetUnitCode = new Column();
	masterDataSetUnitCode.setModel("SYS_UNIT.UNIT_CODE");

	Column masterDataSetUnitName = new Column();
	masterDataSetUnitName.setModel("SYS_UNIT.UNIT_NAME");

	Column masterDataSetGrnNum = new Column();
	masterDataSetGrnNum.setModel("EXT_GDN.GDN_NUM");

	Column masterDataSetDocDate = new Column();
	masterDataSetDocDate.setModel("EXT_GDN.DOC_DATE");

	// The warehouse ID is kept visible, unlike the other ID columns, which call setVisible(0).
	Column masterDataSetWarehId = new Column();
	masterDataSetWarehId.setModel("WAREH.WAREH_ID");

	Column masterDataSetWarehCode = new Column();
	masterDataSetWarehCode.setModel("WAREH.WAREH_CODE");

	Column masterDataSetWarehName = new Column();
	masterDataSetWarehName.setModel("WAREH.WAREH_NAME");

	Column masterDataSetSrcDocType = new Column();
	masterDataSetSrcDocType.setVisible(0);
	masterDataSetSrcDocType.setModel("EXT_GDN.SRC_DOC_TYPE");

	Column masterDataSetSrcDocTypeDesc = new Column();
	// Shows the text of SRC_DOC_TYPE by looking up its code in docTypeDataSet. The hidden code
	// column must stay in the master set for this lookup to resolve.
	masterDataSetSrcDocTypeDesc.setPickList(new PickListDescriptor(this.docTypeDataSet, new String[] { "CODE" },
		new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
	masterDataSetSrcDocTypeDesc.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

	// The source-document unit columns are in the set but have no field in any panel here. They
	// only appear in the list table.
	Column masterDataSetSrcDocUnitId = new Column();
	masterDataSetSrcDocUnitId.setVisible(0);
	masterDataSetSrcDocUnitId.setModel("STB.SRC_DOC_UNIT_ID");

	Column masterDataSetSrcDocUnitCode = new Column();
	masterDataSetSrcDocUnitCode.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

	Column masterDataSetSrcDocUnitName = new Column();
	masterDataSetSrcDocUnitName.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

	Column masterDataSetSrcDocNum = new Column();
	masterDataSetSrcDocNum.setModel("EXT_GDN.SRC_DOC_NUM");

	// The hidden receiving unit and warehouse IDs sit next to the codes and names that the filters
	// and master panel use.
	Column masterDataSetDelivUnitId = new Column();
	masterDataSetDelivUnitId.setVisible(0);
	masterDataSetDelivUnitId.setModel("GDN.RCV_UNIT_ID");

	Column masterDataSetDelivUnitCode = new Column();
	masterDataSetDelivUnitCode.setModel("RCV_UNIT.RCV_UNIT_CODE");

	Column masterDataSetDelivUnitName = new Column();
	masterDataSetDelivUnitName.setModel("RCV_UNIT.RCV_UNIT_NAME");

	Column masterDataSetDelivWarehId = new Column();
	masterDataSetDelivWarehId.setVisible(0);
	masterDataSetDelivWarehId.setModel("GDN.RCV_WAREH_ID");

	Column masterDataSetDelivWarehCode = new Column();
	masterDataSetDelivWarehCode.setModel("RCV_WAREH.RCV_WAREH_CODE");

	Column masterDataSetDelivWarehName = new Column();
	masterDataSetDelivWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

	Column masterDataSetBusiType = new Column();
	masterDataSetBusiType.setModel("EXT_GDN.BUSI_TYPE");

	Column masterDataSetAbolished = new Column();
	masterDataSetAbolished.setVisible(0);
	masterDataSetAbolished.setModel("EXT_GDN.ABOLISHED");

	Column masterDataSetAbolishedDesc = new Column();
	// Turns the hidden ABOLISHED code into readable text through the boolean code list loaded in
	// prepared().
	masterDataSetAbolishedDesc.setPickList(new PickListDescriptor(this.booleanDataSet, new String[] { "CODE" },
		new String[] { "DESCRIPTION" }, new String[] { "ABOLISHED" }, "DESCRIPTION", true));
	masterDataSetAbolishedDesc.setModel("SYS_CODE_DESC.ABOLISHED_DESC");

	// ORG_STB_NUM is shown read-only in the basic tab.
	Column masterDataSetOrgStbNum = new Column();
	masterDataSetOrgStbNum.setModel("EXT_GDN.ORG_STB_NUM");

	// The forwarder ID is hidden, while the code and name are bound to fields in the basic tab.
	Column masterDataSetFwdrId = new Column();
	masterDataSetFwdrId.setVisible(0);
	masterDataSetFwdrId.setModel("FORWARDER.FWDR_ID");

	Column masterDataSetFwdrCode = new Column();
	masterDataSetFwdrCode.setModel("FORWARDER.FWDR_CODE");

	Column masterDataSetFwdrName = new Column();
	masterDataSetFwdrName.setModel("FORWARDER.FWDR_NAME");

	Column masterDataSetTrkNum = new Column();
	masterDataSetTrkNum.setModel("EXT_GDN.TRK_NUM");

	// TTL_QTY and TTL_BOX are the stored totals per document. The summed columns below add these
	// up across all rows.
	Column masterDataSetTtlQty = new Column();
	masterDataSetTtlQty.setModel("EXT_GDN.TTL_QTY");

	Column masterDataSetTtlBox = new Column();
	masterDataSetTtlBox.setModel("EXT_GDN.TTL_BOX");

	// This summary column is named TTL_QTY_SUM and is worked out locally as the sum of TTL_QTY
	// over the whole master set (no group columns). For example, rows with 10 and 15 give 25. It
	// is not read from the model's own value.
	Column masterDataSetTtlQtySum = new Column();
	masterDataSetTtlQtySum.setModel("ARQ.TTL_QTY");
	masterDataSetTtlQtySum.setColumnName("TTL_QTY_SUM");
	masterDataSetTtlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
	masterDataSetTtlQtySum.setCalcType(CalcType.AGGREGATE);

	// Same as the quantity sum above, but over TTL_BOX. For example, 3 and 4 boxes give 7.
	Column masterDataSetTtlBoxSum = new Column();
	masterDataSetTtlBoxSum.setModel("ARQ.TTL_BOX");
	masterDataSetTtlBoxSum.setColumnName("TTL_BOX_SUM");
	masterDataSetTtlBoxSum.setAgg(new AggDescriptor(null, "TTL_BOX", new SumAggOperator()));
	masterDataSetTtlBoxSum.setCalcType(CalcType.AGGREGATE);

	// OP_TIME is shown read-only in the basic tab.
	Column masterDataSetOpTime = new Column();
	masterDataSetOpTime.setModel("EXT_GDN.OP_TIME");

	// The eight EXT_ATTR columns are bound one each to the extAttr fields in the basic tab.
	Column masterDataSetExtAttr1 = new Column();
	masterDataSetExtAttr1.setModel("EXT_GDN.EXT_ATTR_1");

	Column masterDataSetExtAttr2 = new Column();
	masterDataSetExtAttr2.setModel("EXT_GDN.EXT_ATTR_2");

	Column masterDataSetExtAttr3 = new Column();
	masterDataSetExtAttr3.setModel("EXT_GDN.EXT_ATTR_3");

	Column masterDataSetExtAttr4 = new Column();
	masterDataSetExtAttr4.setModel("EXT_GDN.EXT_ATTR_4");

	Column masterDataSetExtAttr5 = new Column();
	masterDataSetExtAttr5.setModel("EXT_GDN.EXT_ATTR_5");

	Column masterDataSetExtAttr6 = new Column();
	masterDataSetExtAttr6.setModel("EXT_GDN.EXT_ATTR_6");

	Column masterDataSetExtAttr7 = new Column();
	masterDataSetExtAttr7.setModel("EXT_GDN.EXT_ATTR_7");

	Column masterDataSetExtAttr8 = new Column();
	masterDataSetExtAttr8.setModel("EXT_GDN.EXT_ATTR_8");

	// REMARKS is shown in the text area on the remarks tab.
	Column masterDataSetRemarks = new Column();
	masterDataSetRemarks.setModel("EXT_GDN.REMARKS");

	// Every name used later by getColumn(), the key columns or a bound field must be in this
	// array, or that lookup or binding has no column to use.
	this.masterDataSet.setColumns(new Column[] { masterDataSetUnitId, masterDataSetUnitCode, masterDataSetUnitName,
		masterDataSetGrnNum, masterDataSetDocDate, masterDataSetWarehId, masterDataSetWarehCode,
		masterDataSetWarehName, masterDataSetSrcDocType, masterDataSetSrcDocTypeDesc, masterDataSetSrcDocUnitId,
		masterDataSetSrcDocUnitCode, masterDataSetSrcDocUnitName, masterDataSetSrcDocNum,
		masterDataSetDelivUnitId, masterDataSetDelivUnitCode, masterDataSetDelivUnitName,
		masterDataSetDelivWarehId, masterDataSetDelivWarehCode, masterDataSetDelivWarehName,
		masterDataSetBusiType, masterDataSetAbolished, masterDataSetAbolishedDesc, masterDataSetOrgStbNum,
		masterDataSetFwdrId, masterDataSetFwdrCode, masterDataSetFwdrName, masterDataSetTrkNum,
		masterDataSetTtlQty, masterDataSetTtlBox, masterDataSetTtlQtySum, masterDataSetTtlBoxSum, masterDataSetOpTime,
		masterDataSetExtAttr1, masterDataSetExtAttr2, masterDataSetExtAttr3, masterDataSetExtAttr4,
		masterDataSetExtAttr5, masterDataSetExtAttr6, masterDataSetExtAttr7, masterDataSetExtAttr8, masterDataSetRemarks });

	// The set is opened read-only right after its columns are fixed. Bound fields below rely on
	// these column names existing.
	this.masterDataSet.open();
	(this.masterDataSet).setEditable(false);

	// Detail DataSet

	Column detailDataSetProdId = new Column();
	// Like the master, the detail set keeps IDs hidden and shows codes and names. The product ID
	// backs the PROD_CODE key.
	detailDataSetProdId.setVisible(0);
	detailDataSetProdId.setModel("PRODUCT.PROD_ID");

	Column detailDataSetProdCode = new Column();
	detailDataSetProdCode.setModel("PRODUCT.PROD_CODE");

	Column detailDataSetProdClsCode = new Column();
	detailDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

	Column detailDataSetProdName = new Column();
	detailDataSetProdName.setModel("PROD_CLS.PROD_NAME");

	Column detailDataSetSpecGrpId = new Column();
	detailDataSetSpecGrpId.setVisible(0);
	detailDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

	// COLOR_ID is the key that both color pick lists use to look up code and name in colorDataSet.
	Column detailDataSetColorId = new Column();
	detailDataSetColorId.setVisible(0);
	detailDataSetColorId.setModel("COLOR.COLOR_ID");

	Column detailDataSetColorCode = new Column();
	detailDataSetColorCode.setEditable(false);
	// Color and spec text columns are found by their hidden ID columns in the colorDataSet and
	// specDataSet lookups. Those lookups stay empty until prepared() loads them.
	detailDataSetColorCode.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" },
		new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
	detailDataSetColorCode.setVisible(0);
	detailDataSetColorCode.setModel("COLOR.COLOR_CODE");

	// The color name stays visible while the color code is hidden, so the table shows the readable
	// value.
	Column detailDataSetColorName = new Column();
	detailDataSetColorName.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" },
		new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
	detailDataSetColorName.setModel("COLOR.COLOR_NAME");

	// SPEC_ID drives three pick lists into specDataSet: code, number and name. Only the name is
	// left visible.
	Column detailDataSetSpecId = new Column();
	detailDataSetSpecId.setVisible(0);
	detailDataSetSpecId.setModel("SPEC.SPEC_ID");

	Column detailDataSetSpecCode = new Column();
	detailDataSetSpecCode.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" },
		new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
	detailDataSetSpecCode.setVisible(0);
	detailDataSetSpecCode.setModel("SPEC.SPEC_CODE");

	Column detailDataSetSpecNum = new Column();
	detailDataSetSpecNum.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" },
		new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
	detailDataSetSpecNum.setVisible(0);
	detailDataSetSpecNum.setModel("SPEC.SPEC_NUM");

	Column detailDataSetSpecName = new Column();
	detailDataSetSpecName.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" },
		new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
	detailDataSetSpecName.setModel("SPEC.SPEC_NAME");

	// LINE_NUM, together with PROD_CODE, forms the detail key set in prepareData().
	Column detailDataSetLineNum = new Column();
	detailDataSetLineNum.setModel("EXT_GDN_DTL.LINE_NUM");

	Column detailDataSetQty = new Column();
	detailDataSetQty.setModel("EXT_GDN_DTL.QTY");

	// Sums the detail QTY column into QTY_SUM for the footer label. For example, lines of 2, 5 and
	// 1 show 8.
	Column detailDataSetQtySum = new Column();
	// This column shares its model with the quantity column, so the distinct name QTY_SUM is what
	// the footer label binds to.
	detailDataSetQtySum.setModel("EXT_GDN_DTL.QTY");
	detailDataSetQtySum.setColumnName("QTY_SUM");
	detailDataSetQtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
	detailDataSetQtySum.setCalcType(CalcType.AGGREGATE);

	Column detailDataSetRemarks = new Column();
	detailDataSetRemarks.setModel("EXT_GDN_DTL.REMARKS");

	// The array has PROD_CLS_CODE first. This order is the detail column order, and the key names
	// PROD_CODE and LINE_NUM must both appear in it.
	this.detailDataSet.setColumns(new Column[] { detailDataSetProdClsCode, detailDataSetProdId, detailDataSetProdCode,
		detailDataSetProdName, detailDataSetSpecGrpId, detailDataSetColorId, detailDataSetColorCode,
		detailDataSetColorName, detailDataSetSpecId, detailDataSetSpecCode, detailDataSetSpecNum,
		detailDataSetSpecName, detailDataSetQty, detailDataSetQtySum, detailDataSetLineNum, detailDataSetRemarks });

	// Detail rows are read-only, which matches the disabled detail actions below.
	this.detailDataSet.open();
	(this.detailDataSet).setEditable(false);

	// Frame

	this.setTitle(DataModel.getDefault().getCaption("EXT_GDN"));

	// Frame (Footer)

	this.formFooterPanel.setLayout(new BorderLayout());

	// Frame (filterSimplePanel)

	GridBagLayout filterSimplePanelLayout = new GridBagLayout();
	// Zero-width entries hold components; the 5-pixel entries are gaps. Filter rows therefore use
	// only even indexes 0 to 10.
	filterSimplePanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
	filterSimplePanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
	filterSimplePanel.setLayout(filterSimplePanelLayout);

	GridBagLayout detailSummaryExtendedPanelLayout = new GridBagLayout();
	// Ten 5-pixel columns and three rows give the summary panel a minimum grid. The total sits in
	// columns 1 and 2, and the padding panel in column 7.
	detailSummaryExtendedPanelLayout.rowHeights = new int[] { 5, 5, 5 };
	detailSummaryExtendedPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
	(this.detailSummaryExtendedPanel).setLayout(detailSummaryExtendedPanelLayout);

	this.formPane.setResizeWeight(0);

	GridBagLayout masterPanelLayout = new GridBagLayout();
	// Components go in columns 1–2 and 4–5 with 5-pixel gaps at 0, 3 and 6. Columns 7 and 8 lie
	// past the array and take their width from their contents.
	masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
	masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };

	this.masterPanel.setLayout(masterPanelLayout);
	// The size scales with row height. At a row height of 16 the list area asks for 240 by 96
	// pixels, which is room for about six rows.
	this.listTablePane
		.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 15, this.listTable.getRowHeight() * 6));

	GridBagLayout FooterExtendedPanelLayout = new GridBagLayout();
	// The footer grid has only column widths. Rows are left to the components.
	FooterExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
	(this.footerExtendedPanel).setLayout(FooterExtendedPanelLayout);

	// The detail area asks for 30 by 15 row heights, so at 16 pixels that is 480 by 240.
	this.detailTablePane.setPreferredSize(
		new Dimension(this.detailTable.getRowHeight() * 30, this.detailTable.getRowHeight() * 15));

	// Filter

	this.gdnNumFilterLabel = new JLabel();
	this.gdnNumFilterLabel.setText(DataModel.getDefault().getLabel("EXT_GDN.GDN_NUM"));
	// Filter labels sit in column 1 and their inputs in column 2, one pair per even row from 0 to
	// 10.
	this.filterSimplePanel.add(this.gdnNumFilterLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.gdnNumFilterField = new JTextField();
	// Eight columns set the preferred width, and the weightx of 1 lets this field take the panel's
	// extra width.
	this.gdnNumFilterField.setColumns(8);
	this.filterSimplePanel.add(this.gdnNumFilterField, new GridBagConstraints(2, 0, 1, 1, 1, 0,
		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.fromDocDateFilterLabel = new JLabel();
	this.fromDocDateFilterLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
	this.filterSimplePanel.add(this.fromDocDateFilterLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.fromDocDateFilterField = new JDatePicker();
	// The pickers start empty, so an unfilled range means no date condition until prepared() sets
	// a default.
	this.fromDocDateFilterField.setDate(null);
	this.filterSimplePanel.add(this.fromDocDateFilterField, new GridBagConstraints(2, 2, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.toDocDateFilterLabel = new JLabel();
	this.toDocDateFilterLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
	this.filterSimplePanel.add(this.toDocDateFilterLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.toDocDateFilterField = new JDatePicker();
	this.toDocDateFilterField.setDate(null);
	this.filterSimplePanel.add(this.toDocDateFilterField, new GridBagConstraints(2, 4, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.warehNumFilterLabel = new JLabel();
	this.warehNumFilterLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_CODE"));
	this.filterSimplePanel.add(this.warehNumFilterLabel, new GridBagConstraints(1, 6, 1, 1, 0, 0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	// Each code filter is a panel with the text field in the centre and the find button at the
	// east edge.
	this.warehNumFilterPanel = new JPanel();
	this.warehNumFilterPanel.setLayout(new BorderLayout());
	this.filterSimplePanel.add(this.warehNumFilterPanel, new GridBagConstraints(2, 6, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.warehNumFilterField = new JTextField();
	// Typed codes are upper-cased with no length limit. The receiving filters are narrowed to
	// column limits later, in prepared().
	this.warehNumFilterField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
	this.warehNumFilterPanel.add(this.warehNumFilterField);

	this.warehNumFilterButton = new JButton();
	this.warehNumFilterButton.setMargin(new Insets(0, 0, 0, 0));
	// The icon is loaded through the class loader from the classpath, so the resource path has no
	// leading slash.
	this.warehNumFilterButton.setIcon(new ImageIcon(
		this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
	// Clicking opens the warehouse pick dialog described on WarehNumFilterButtonActionListener.
	this.warehNumFilterButton.addActionListener(new WarehNumFilterButtonActionListener());
	this.warehNumFilterPanel.add(this.warehNumFilterButton, BorderLayout.EAST);

	{
	    this.rcvUnitCodeFilterLabel = new JLabel();
	    (this.rcvUnitCodeFilterLabel)
		    .setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_CODE"));
	    this.filterSimplePanel.add(this.rcvUnitCodeFilterLabel, new GridBagConstraints(1, 8, 1,
		    1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
		    0, 0));
	}
	{
	    this.rcvUnitCodeFilterPanel = new JPanel();
	    (this.rcvUnitCodeFilterPanel).setLayout(new BorderLayout());
	    this.filterSimplePanel.add(this.rcvUnitCodeFilterPanel, new GridBagConstraints(2, 8, 1,
		    1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		    new Insets(0, 0, 0, 0), 0, 0));
	    {
		// Unlike the two warehouse filters, no upper-case document is set here, so typed case is
		// kept until prepared() runs.
		this.rcvUnitCodeFilterField = new JTextField();
		(this.rcvUnitCodeFilterPanel).add(this.rcvUnitCodeFilterField);
	    }
	    {
		this.rcvUnitCodeFilterButton = new JButton();
		(this.rcvUnitCodeFilterPanel).add(this.rcvUnitCodeFilterButton, BorderLayout.EAST);
		this.rcvUnitCodeFilterButton.setMargin(new Insets(0, 0, 0, 0));
		(this.rcvUnitCodeFilterButton).setIcon(
			new ImageIcon(this.getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		(this.rcvUnitCodeFilterButton)
			.addActionListener(new DelivUnitCodeFilterButtonActionListener());
	    }
	}
	{
	    this.rcvWarehCodeFilterLabel = new JLabel();
	    (this.rcvWarehCodeFilterLabel)
		    .setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_CODE"));
	    this.filterSimplePanel.add(this.rcvWarehCodeFilterLabel, new GridBagConstraints(1, 10,
		    1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
		    0, 0));
	}
	{
	    this.rcvWarehCodeFilterPanel = new JPanel();
	    (this.rcvWarehCodeFilterPanel).setLayout(new BorderLayout());
	    this.filterSimplePanel.add(this.rcvWarehCodeFilterPanel, new GridBagConstraints(2, 10,
		    1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		    new Insets(0, 0, 0, 0), 0, 0));
	    {
		this.rcvWarehCodeFilterField = new JTextField();
		// Upper-case with no limit until prepared() swaps in the RCV_WAREH_CODE column's case and
		// precision.
		this.rcvWarehCodeFilterField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		(this.rcvWarehCodeFilterPanel).add(this.rcvWarehCodeFilterField);
	    }
	    {
		this.rcvWarehCodeFilterButton = new JButton();
		(this.rcvWarehCodeFilterPanel).add(this.rcvWarehCodeFilterButton, BorderLayout.EAST);
		this.rcvWarehCodeFilterButton.setMargin(new Insets(0, 0, 0, 0));
		(this.rcvWarehCodeFilterButton).setIcon(
			new ImageIcon(this.getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		(this.rcvWarehCodeFilterButton)
			.addActionListener(new DelivWarehCodeFilterButtonActionListener());
	    }
	}

	// Master

	this.gdnNumlabel = new JLabel();
	gdnNumlabel.setText(DataModel.getDefault().getLabel("EXT_GDN.GDN_NUM"));
	this.masterPanel.add(gdnNumlabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.gdnNumField = new JdbTextField();
	// Bound fields show the value of their column in the master set's current row.
	// setEditable(false) blocks typing in the field itself.
	this.gdnNumField.setDataSet(this.masterDataSet);
	this.gdnNumField.setEditable(false);
	this.gdnNumField.setColumnName("GDN_NUM");
	this.gdnNumField.setColumns(8);
	this.masterPanel.add(this.gdnNumField, new GridBagConstraints(2, 0, 1, 1, 0.3, 0.0,
		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.docDateLabel = new JLabel();
	this.docDateLabel.setText(DataModel.getDefault().getLabel("EXT_GDN.DOC_DATE"));
	this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.docDateField = new JdbTextField();
	this.docDateField.setColumns(8);
	this.docDateField.setDataSet(this.masterDataSet);
	this.docDateField.setColumnName("DOC_DATE");
	this.docDateField.setEditable(false);
	this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.srcDocTypelabel = new JLabel();
	this.srcDocTypelabel.setText(DataModel.getDefault().getLabel("EXT_GDN.SRC_DOC_TYPE"));
	this.masterPanel.add(this.srcDocTypelabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.srcDocTypeCombo = new JdbComboBox();
	this.srcDocTypeCombo.setDataSet(this.masterDataSet);
	// Binding to the description column makes the combo resolve text through docTypeDataSet, which
	// is empty until prepared().
	this.srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
	// A 15-character prototype fixes the combo width, so it does not change as descriptions vary.
	this.srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 15));
	this.masterPanel.add(this.srcDocTypeCombo, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.warehCodeLabel = new JLabel();
	this.warehCodeLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_CODE"));
	this.masterPanel.add(this.warehCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	// Its document is replaced in prepared() with one built from the WAREH_CODE column's case and
	// length.
	this.warehCodeField = new JdbTextField();
	this.warehCodeField.setDataSet(this.masterDataSet);
	this.warehCodeField.setColumnName("WAREH_CODE");
	this.masterPanel.add(this.warehCodeField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.warehNameLabel = new JLabel();
	this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
	this.masterPanel.add(this.warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.warehNameField = new JdbTextField();
	this.warehNameField.setDataSet(this.masterDataSet);
	this.warehNameField.setColumnName("WAREH_NAME");
	this.warehNameField.setEditable(false);
	this.masterPanel.add(this.warehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.srcDocNumLabel = new JLabel();
	this.srcDocNumLabel.setText(DataModel.getDefault().getLabel("EXT_GDN.SRC_DOC_NUM"));
	this.masterPanel.add(this.srcDocNumLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.srcDocNumField = new JdbTextField();
	this.srcDocNumField.setDataSet(this.masterDataSet);
	this.srcDocNumField.setColumnName("SRC_DOC_NUM");
	this.srcDocNumField.setEditable(false);
	this.masterPanel.add(this.srcDocNumField, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	{
	    this.rcvUnitCodeLabel = new JLabel();
	    this.masterPanel.add(this.rcvUnitCodeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.rcvUnitCodeLabel.setText(
		    DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_CODE"));
	}
	{
	    // The receiving unit code is bound to RCV_UNIT_CODE in the current master row.
	    this.rcvUnitCodeField = new JdbTextField();
	    this.masterPanel.add(this.rcvUnitCodeField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
		    0, 0));
	    (this.rcvUnitCodeField).setDataSet(this.masterDataSet);
	    (this.rcvUnitCodeField).setColumnName("RCV_UNIT_CODE");
	}
	{
	    this.rcvUnitNameLabel = new JLabel();
	    this.masterPanel.add(this.rcvUnitNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.rcvUnitNameLabel.setText(
		    DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
	}
	{
	    this.rcvUnitNameField = new JdbTextField();
	    this.masterPanel.add(this.rcvUnitNameField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
		    0, 0));
	    (this.rcvUnitNameField).setDataSet(this.masterDataSet);
	    this.rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
	    this.rcvUnitNameField.setEditable(false);
	}
	{
	    this.busiTypeLabel = new JLabel();
	    this.masterPanel.add(this.busiTypeLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.busiTypeLabel.setText(DataModel.getDefault().getLabel("EXT_GDN.BUSI_TYPE"));
	}
	{
	    this.busiTypeField = new JdbTextField();
	    this.masterPanel.add(this.busiTypeField, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
		    0, 0));
	    this.busiTypeField.setDataSet(this.masterDataSet);
	    this.busiTypeField.setColumnName("BUSI_TYPE");
	    this.busiTypeField.setEditable(false);
	}
	{
	    this.rcvWarehCodeLabel = new JLabel();
	    this.masterPanel.add(this.rcvWarehCodeLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.rcvWarehCodeLabel
		    .setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_CODE"));
	}
	{
	    // The receiving warehouse code is bound to RCV_WAREH_CODE in the current master row.
	    this.rcvWarehCodeField = new JdbTextField();
	    this.masterPanel.add(this.rcvWarehCodeField, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
		    0, 0));
	    this.rcvWarehCodeField.setDataSet(this.masterDataSet);
	    this.rcvWarehCodeField.setColumnName("RCV_WAREH_CODE");
	}
	{
	    this.rcvWarehNameLabel = new JLabel();
	    this.masterPanel.add(this.rcvWarehNameLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.rcvWarehNameLabel
		    .setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
	}
	{
	    this.rcvWarehNameField = new JdbTextField();
	    // The name spans four grid columns, 5 to 8, because nothing else sits on row 6 after it.
	    this.masterPanel.add(this.rcvWarehNameField, new GridBagConstraints(5, 6, 4, 1, 0.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
		    0, 0));
	    this.rcvWarehNameField.setDataSet(this.masterDataSet);
	    this.rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
	    this.rcvWarehNameField.setEditable(false);
	}

	// Detail Actions

	this.detailBatchAction.setEnabled(false);
	// With these actions off, the detail table offers no way to add, clear, delete or batch-handle
	// lines.
	this.detailBatchAction.setEnabled(false);
	this.detailClearAction.setEnabled(false);
	this.detailNewAction.setEnabled(false);
	this.detailDeleteAction.setEnabled(false);

	// Detail Summary/Extended

	this.ttlQtyPromptLabel = new JLabel();
	this.detailSummaryExtendedPanel.add(ttlQtyPromptLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	// The caption comes from the STL.TTL_QTY label key, not from an EXT_GDN key.
	this.ttlQtyPromptLabel.setText(DataModel.getDefault().getLabel("STL.TTL_QTY"));

	this.ttlQtyDataLabel = new JdbLabel();
	this.ttlQtyDataLabel.setDataSet(this.detailDataSet);
	// Shows the sum of QTY over the detail rows. For example, lines of 2, 5 and 1 show 8.
	this.ttlQtyDataLabel.setColumnName("QTY_SUM");
	this.detailSummaryExtendedPanel.add(this.ttlQtyDataLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.detailSummaryExtendedPaddingPanel = new JPanel();
	// The only column with horizontal weight, so the total label stays at the left and extra width
	// goes here.
	this.detailSummaryExtendedPanel.add(this.detailSummaryExtendedPaddingPanel, new GridBagConstraints(7, 1, 1, 1, 1,
		0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	// Frame Footer Panel

	this.formFooterLeftPanel = new JPanel();
	// The left footer panel is added empty at the west edge.
	this.formFooterPanel.add(this.formFooterLeftPanel, BorderLayout.WEST);

	this.formFooterRightPanel = new JPanel();

	GridBagLayout formFooterRightPanelLayout = new GridBagLayout();
	// The right footer panel gets a grid of 5-pixel cells and sits at the east edge.
	formFooterRightPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5 };
	formFooterRightPanelLayout.rowHeights = new int[] { 5, 5, 5 };
	this.formFooterRightPanel.setLayout(formFooterRightPanelLayout);
	this.formFooterPanel.add(this.formFooterRightPanel, BorderLayout.EAST);

	// Basic Panel

	this.basicPanel = new JPanel();
	GridBagLayout basicBagLayout = new GridBagLayout();
	// The basic tab uses label/field pairs at columns 1–2, 4–5 and 7–8, and rows 0 to 10 in steps
	// of 2.
	basicBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
	basicBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
	this.basicPanel.setLayout(basicBagLayout);

	// This is the first tab added to detailPane. The remarks tab is added after it, and tabs
	// appear in the order added.
	this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicPanel, null);

	// Basic

	this.abolishedLabel = new JLabel();
	this.abolishedLabel.setText(DataModel.getDefault().getLabel("EXT_GDN.ABOLISHED"));
	this.basicPanel.add(this.abolishedLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.abolishedField = new JdbTextField();
	this.abolishedField.setDataSet(this.masterDataSet);
	// The field binds to ABOLISHED_DESC, so it shows the boolean code's description rather than
	// the raw hidden value.
	this.abolishedField.setColumnName("ABOLISHED_DESC");
	this.basicPanel.add(this.abolishedField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.ttlQtyLabel = new JLabel();
	this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("EXT_GDN.TTL_QTY"));
	this.basicPanel.add(this.ttlQtyLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.ttlQtyField = new JdbTextField();
	this.ttlQtyField.setDataSet(this.masterDataSet);
	// The field shows the document's stored TTL_QTY. The summed TTL_QTY_SUM over all rows is a
	// separate column.
	this.ttlQtyField.setColumnName("TTL_QTY");
	this.basicPanel.add(this.ttlQtyField, new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.ttlBoxLabel = new JLabel();
	this.ttlBoxLabel.setText(DataModel.getDefault().getLabel("EXT_GDN.TTL_BOX"));
	this.basicPanel.add(this.ttlBoxLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.ttlBoxField = new JdbTextField();
	this.ttlBoxField.setDataSet(this.masterDataSet);
	this.ttlBoxField.setEditable(false);
	// TTL_BOX is the stored box total for the current document.
	this.ttlBoxField.setColumnName("TTL_BOX");
	this.basicPanel.add(this.ttlBoxField, new GridBagConstraints(8, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.opTimeLabel = new JLabel();
	this.opTimeLabel.setText(DataModel.getDefault().getLabel("EXT_GDN.OP_TIME"));
	this.basicPanel.add(this.opTimeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.opTimeField = new JdbTextField();
	this.opTimeField.setDataSet(this.masterDataSet);
	this.opTimeField.setEditable(false);
	// The operation time is bound read-only to OP_TIME.
	this.opTimeField.setColumnName("OP_TIME");
	this.basicPanel.add(this.opTimeField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.extAttr1Label = new JLabel();
	this.extAttr1Label.setText(DataModel.getDefault().getLabel("EXT_GDN.EXT_ATTR_1"));
	this.basicPanel.add(this.extAttr1Label, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.extAttr1Field = new JdbTextField();
	this.extAttr1Field.setDataSet(this.masterDataSet);
	this.extAttr1Field.setEditable(false);
	this.extAttr1Field.setColumnName("EXT_ATTR_1");
	this.basicPanel.add(this.extAttr1Field, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	this.extAttr2Label = new JLabel();
	this.extAttr2Label.setText(DataModel.getDefault().getLabel("EXT_GDN.EXT_ATTR_2"));
	this.basicPanel.add(this.extAttr2Label, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	this.extAttr2Field = new JdbTextField();
	this.extAttr2Field.setDataSet(this.masterDataSet);
	this.extAttr2Field.setEditable(false);
	this.extAttr2Field.setColumnName("EXT_ATTR_2");
	this.basicPanel.add(this.extAttr2Field, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	{
	    this.extAttr3Label = new JLabel();
	    this.basicPanel.add(this.extAttr3Label, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.extAttr3Label.setText(DataModel.getDefault().getLabel("EXT_GDN.EXT_ATTR_3"));
	}
	{
	    this.extAttr3Field = new JdbTextField();
	    this.basicPanel.add(this.extAttr3Field, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    this.extAttr3Field.setDataSet(this.masterDataSet);
	    this.extAttr3Field.setEditable(false);
	    this.extAttr3Field.setColumnName("EXT_ATTR_3");

	}
	{
	    this.extAttr4Label = new JLabel();
	    this.basicPanel.add(this.extAttr4Label, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.extAttr4Label.setText(DataModel.getDefault().getLabel("EXT_GDN.EXT_ATTR_4"));
	}
	{
	    this.extAttr4Field = new JdbTextField();
	    this.basicPanel.add(this.extAttr4Field, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    this.extAttr4Field.setDataSet(this.masterDataSet);
	    this.extAttr4Field.setEditable(false);
	    this.extAttr4Field.setColumnName("EXT_ATTR_4");
	}
	{
	    this.extAttr5Label = new JLabel();
	    this.basicPanel.add(this.extAttr5Label, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.extAttr5Label.setText(DataModel.getDefault().getLabel("EXT_GDN.EXT_ATTR_5"));
	}
	{
	    this.extAttr5Field = new JdbTextField();
	    this.basicPanel.add(this.extAttr5Field, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    this.extAttr5Field.setDataSet(this.masterDataSet);
	    this.extAttr5Field.setEditable(false);
	    this.extAttr5Field.setColumnName("EXT_ATTR_5");
	}
	{
	    this.extAttr6Label = new JLabel();
	    this.basicPanel.add(this.extAttr6Label, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.extAttr6Label.setText(DataModel.getDefault().getLabel("EXT_GDN.EXT_ATTR_6"));
	}
	{
	    this.extAttr6Field = new JdbTextField();
	    this.basicPanel.add(this.extAttr6Field, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    this.extAttr6Field.setDataSet(this.masterDataSet);
	    this.extAttr6Field.setEditable(false);
	    this.extAttr6Field.setColumnName("EXT_ATTR_6");
	}
	{
	    this.extAttr7Label = new JLabel();
	    this.basicPanel.add(this.extAttr7Label, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.extAttr7Label.setText(DataModel.getDefault().getLabel("EXT_GDN.EXT_ATTR_7"));
	}
	{
	    this.extAttr7Field = new JdbTextField();
	    this.basicPanel.add(this.extAttr7Field, new GridBagConstraints(5, 6, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    this.extAttr7Field.setDataSet(this.masterDataSet);
	    this.extAttr7Field.setEditable(false);
	    this.extAttr7Field.setColumnName("EXT_ATTR_7");

	}
	{
	    this.extAttr8Label = new JLabel();
	    this.basicPanel.add(this.extAttr8Label, new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.extAttr8Label.setText(DataModel.getDefault().getLabel("EXT_GDN.EXT_ATTR_8"));
	}
	{
	    this.extAttr8Field = new JdbTextField();
	    this.basicPanel.add(this.extAttr8Field, new GridBagConstraints(8, 6, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    this.extAttr8Field.setDataSet(this.masterDataSet);
	    this.extAttr8Field.setEditable(false);
	    (this.extAttr8Field).setColumnName("EXT_ATTR_8");
	}
	{
	    fwdrCodeLabel = new JLabel();
	    this.basicPanel.add(this.fwdrCodeLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.fwdrCodeLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_CODE"));
	}
	{
	    // The forwarder code and name are bound from the FORWARDER columns of the current master
	    // row.
	    fwdrCodeField = new JdbTextField();
	    this.basicPanel.add(this.fwdrCodeField, new GridBagConstraints(2, 8, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    this.fwdrCodeField.setDataSet(this.masterDataSet);
	    this.fwdrCodeField.setColumnName("FWDR_CODE");
	}
	{
	    fwdrNameLabel = new JLabel();
	    this.basicPanel.add(this.fwdrNameLabel, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
	}
	{
	    fwdrNameField = new JdbTextField();
	    this.basicPanel.add(this.fwdrNameField, new GridBagConstraints(5, 8, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    this.fwdrNameField.setDataSet(this.masterDataSet);
	    this.fwdrNameField.setColumnName("FWDR_NAME");
	}
	{
	    trkNumLabel = new JLabel();
	    this.basicPanel.add(this.trkNumLabel, new GridBagConstraints(7, 8, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    // The tracking number uses the label of CRR.CRR_NUM, not one of its own.
	    this.trkNumLabel.setText(DataModel.getDefault().getLabel("CRR.CRR_NUM"));
	}
	{
	    trkNumField = new JdbTextField();
	    this.basicPanel.add(this.trkNumField, new GridBagConstraints(8, 8, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    (this.trkNumField).setDataSet(this.masterDataSet);
	    // Bound to TRK_NUM, although the label shown comes from another key.
	    this.trkNumField.setColumnName("TRK_NUM");
	}
	{
	    this.orgStbNumLabel = new JLabel();
	    this.basicPanel.add(this.orgStbNumLabel, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    this.orgStbNumLabel.setText(DataModel.getDefault().getLabel("EXT_GDN.ORG_STB_NUM"));
	}
	{
	    // ORG_STB_NUM is placed alone on row 10 as the last field of the basic tab.
	    this.orgStbNumField = new JdbTextField();
	    this.basicPanel.add(this.orgStbNumField, new GridBagConstraints(2, 10, 1, 1, 1.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		    0));
	    this.orgStbNumField.setDataSet(this.masterDataSet);
	    this.orgStbNumField.setEditable(false);
	    this.orgStbNumField.setColumnName("ORG_STB_NUM");
	}
	this.basicEmptyPanel = new JPanel();
	// This filler spans all eight columns and takes all spare weight, which keeps the fields above
	// packed at the top of the tab.
	this.basicPanel.add(this.basicEmptyPanel, new GridBagConstraints(1, 11, 8, 1, 1.0, 1.0,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	// Remarks Panel

	this.remarksPanel = new JPanel();
	(this.remarksPanel).setLayout(new BorderLayout());
	// The remarks tab comes second and holds only the scrollable remarks text.
	this.detailPane.addTab(DataModel.getDefault().getCaption("EXT_GDN.REMARKS"), null, this.remarksPanel, null);

	this.remarksPane = new JScrollPane();
	(this.remarksPanel).add(this.remarksPane);

	// Bound to REMARKS in the current master row. The scroll pane lets long text scroll inside the
	// tab.
	this.remarksArea = new JdbTextArea();
	(this.remarksArea).setDataSet((this.masterDataSet));
	this.remarksArea.setColumnName("REMARKS");
	(this.remarksPane).setViewportView(this.remarksArea);
    }
}
