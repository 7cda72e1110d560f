/*
 * Shows ExtGrn notes as a read-only master–detail window: a filtered list of note headers, the
 * selected note's item lines, and header fields spread over a form and two tabs. initialize()
 * defines the master and detail columns, the aggregate totals and the pick-list columns, and lays
 * out every component. prepareData() sets the key columns and fetches four lookup record sets.
 * prepared() loads those sets into the storage data sets behind the pick lists, sets the default
 * date range and fits the code fields to their column rules. buildFilter() turns each non-empty
 * filter field into an AND-joined condition, and the three find buttons fill code filters from a
 * unit search dialog. Privileges allow viewing and deleting notes, while inserting, modifying and
 * every detail action are switched off.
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
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.victor.api.in.intf.ExtGrn;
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

public class ExtGrnFrame extends MasterDetailFrame {
    /**
     * Holds the warehouse code filter's text field and its find button side by side in a
     * BorderLayout.
     */
    private JPanel warehNumFilterPanel;
    private JButton warehNumFilterButton;
    /**
     * Its trimmed text becomes the WAREH_CODE condition in buildFilter(). It is typed by hand or
     * filled by the warehouse find button.
     */
    private JTextField warehNumFilterField;
    private JLabel warehNumFilterLabel;
    /**
     * Empty when built. prepared() may set it from DEFAULT_DAYS_IN_DOC_FILTER, and buildFilter()
     * reads it as the lower DOC_DATE bound.
     */
    private JDatePicker fromDocDateFilterField;
    private JLabel fromDocDateFilterLabel;
    /**
     * Upper DOC_DATE bound. prepared() sets it to the current time when the day parameter is
     * positive.
     */
    private JDatePicker toDocDateFilterField;
    private JLabel toDocDateFilterLabel;
    /**
     * Its trimmed text becomes the GRN_NUM condition. prepared() gives it the GRN_NUM column's
     * case and precision.
     */
    private JTextField grnNumFilterField;
    private JLabel grnNumFilterLabel;
    private JLabel grnNumlabel;
    /**
     * Bound to the master GRN_NUM column, so it follows the selected row in masterDataSet.
     */
    private JdbTextField grnNumField;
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
     * Bound to the detail aggregate QTY_SUM, not to the master TTL_QTY, so it shows the total of
     * the loaded lines.
     */
    private JdbLabel ttlQtyDataLabel;
    private JLabel ttlQtyPromptLabel;
    private JPanel detailSummaryExtendedPaddingPanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksPane;
    private JPanel remarksPanel;
    /**
     * Lookup behind the ABOLISHED_DESC pick list. It is created in initialize() and filled from
     * the BOOLEAN system codes in prepared().
     */
    private StorageDataSet booleanDataSet;
    /**
     * Lookup behind the detail SPEC_CODE, SPEC_NUM and SPEC_NAME pick lists, matched on SPEC_ID.
     */
    private StorageDataSet specDataSet;
    /**
     * Lookup behind the detail COLOR_CODE and COLOR_NAME pick lists, matched on COLOR_ID.
     */
    private StorageDataSet colorDataSet;
    /**
     * Lookup behind SRC_DOC_TYPE_DESC and the source document type combo, filled from the DOC_TYPE
     * system codes.
     */
    private StorageDataSet docTypeDataSet;
    /**
     * Shows ABOLISHED_DESC, the looked-up description, rather than the raw ABOLISHED value.
     */
    private JdbTextField abolishedField;
    private JLabel srcDocNumLabel;
    /**
     * Bound to the stored master TTL_QTY of the current note, not to the TTL_QTY_SUM aggregate.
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
    private JLabel delivUnitCodeFilterLabel;
    private JPanel delivUnitCodeFilterPanel;
    /**
     * Its trimmed text becomes the DELIV_UNIT_CODE condition. It keeps the default document until
     * prepared() replaces it.
     */
    private JTextField delivUnitCodeFilterField;
    private JButton delivUnitCodeFilterButton;
    private JLabel delivWarehCodeFilterLabel;
    private JPanel delivWarehCodeFilterPanel;
    /**
     * Its trimmed text becomes the DELIV_WAREH_CODE condition. It starts upper-case only and gets
     * the column's rules in prepared().
     */
    private JTextField delivWarehCodeFilterField;
    private JButton delivWarehCodeFilterButton;
    /**
     * Bound to SRC_DOC_TYPE_DESC, whose values come from docTypeDataSet through the pick list.
     */
    private JdbComboBox srcDocTypeCombo;
    private JLabel delivWarehCodeLabel;
    private JdbTextField delivWarehCodeField;
    private JLabel delivWarehNameLabel;
    private JdbTextField delivWarehNameField;
    private JLabel delivUnitCodeLabel;
    private JdbTextField delivUnitCodeField;
    private JLabel delivUnitNameLabel;
    private JdbTextField delivUnitNameField;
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
     * Fills the warehouse code filter from the owner unit search dialog, scoped to the current
     * consumer's OWNER_ID environment value.
     */
    private class WarehNumFilterButtonActionListener implements ActionListener {
        @Override
	    public void actionPerformed(ActionEvent e) {
            // rs stays null when the dialog returns nothing, and then the field is left untouched.
            RecordSet rs;
            // The search picks warehouse units ("WH") and restricts them by the EXT_GRN_VIEW
            // privilege. Its UNIT_CODE goes into the field that buildFilter() matches against
            // WAREH_CODE. Only the first selected record is used, and cancelling leaves the field
            // as it was.
            if ((rs = SysOwnerUnitSelectDialog.select(ExtGrnFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true, "EXT_GRN_VIEW")) != null) {
                // A non-null result is read only at record 0 and field UNIT_CODE. Any further
                // selected records are ignored.
                warehNumFilterField.setText(rs.getRecord(0).getField("UNIT_CODE").getString());
            }
        }
    }

    /**
     * Fills the delivery unit code filter from the owner unit search dialog, scoped to the
     * consumer's OWNER_ID environment value.
     */
    private class DelivUnitCodeFilterButtonActionListener implements ActionListener {
        @Override
	    public void actionPerformed(ActionEvent e) {
            RecordSet rs;
            // This uses the shorter select overload, with no unit type and no privilege
            // restriction, so any owner unit can be picked. The result is read from UNIT_CODE.
            if ((rs = SysOwnerUnitSelectDialog.select(ExtGrnFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), null, true, true)) != null) {
                // The code lands in the field that buildFilter() matches against DELIV_UNIT_CODE.
                // Typing the same code by hand gives the same filter.
                delivUnitCodeFilterField.setText(rs.getRecord(0).getField("UNIT_CODE").getString());
            }
        }
    }

    /**
     * Fills the delivery warehouse code filter from the warehouse unit search dialog, scoped to
     * the consumer's OWNER_ID environment value.
     */
    private class DelivWarehCodeFilterButtonActionListener implements ActionListener {
        @Override
	    public void actionPerformed(ActionEvent e) {
            RecordSet rs;
            // This runs the same warehouse search and privilege as the warehouse filter, and it
            // also copies UNIT_CODE.
            if ((rs = SysOwnerUnitSelectDialog.select(ExtGrnFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true, "EXT_GRN_VIEW")) != null) {
                // The chosen UNIT_CODE is matched against DELIV_WAREH_CODE in buildFilter(), not
                // against WAREH_CODE.
                delivWarehCodeFilterField.setText(rs.getRecord(0).getField("UNIT_CODE").getString());
            }
        }
    }

    /**
     * Any exception from initialize() is only printed and the frame is still packed, so a failing
     * layout or column setup leaves a partly built window rather than no window.
     */
    public ExtGrnFrame() {
        // pack() below resizes the window to its components' preferred sizes, so only the 0,0
        // origin of these bounds is sure to last.
        setBounds(0, 0, 720, 660);
        try {
            // Builds every column and component. prepared() later reads masterDataSet columns and
            // the filter fields, so all of them must exist by then.
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    @Override
	protected Object prepareData() throws Exception {
        // entityClass, keyColumns and detailKeyColumns are inherited fields. This method sets them
        // alongside the lookup fetch.
        entityClass = ExtGrn.class;
        // A master row is identified by warehouse code plus GRN number. The GRN number alone is
        // not treated as unique across warehouses.
        keyColumns = new String[] {"WAREH_CODE", "GRN_NUM"};
        // Detail rows are keyed by product code plus line number within their master row.
        detailKeyColumns.put(detailDataSet, new String[] {"PROD_CODE", "LINE_NUM"});
        // The slot order is a contract with prepared(): 0 boolean codes, 1 colors, 2 specs, 3
        // document types. Reordering one side alone loads the wrong lookup into a pick list.
        Object[] lookupSets = new Object[4];
        // Reads the BOOLEAN system code group, which feeds the description shown for ABOLISHED.
        lookupSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        lookupSets[1] = ColorHelper.getRecordSet();
        lookupSets[2] = SpecHelper.getRecordSet();
        // Reads the DOC_TYPE code group, which feeds SRC_DOC_TYPE_DESC and the combo.
        lookupSets[3] = SysCodeHelper.getRecordSet("DOC_TYPE");

        return lookupSets;
    }

    @Override
	protected void prepared(Object value) {
        // Treats value as the four-slot array that prepareData() returns, cast element by element
        // below.
        Object[] lookupSets = (Object[]) value;

        // Loading these sets lets the pick-list columns defined in initialize() resolve their
        // display text, because until now those lookups were empty.
        DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) lookupSets[0]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) lookupSets[1]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) lookupSets[2]);
        // After this load, SRC_DOC_TYPE_DESC can map each SRC_DOC_TYPE code to its DESCRIPTION.
        DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) lookupSets[3]);

        // Starts at -1 so that a missing, non-numeric or failing DEFAULT_DAYS_IN_DOC_FILTER
        // parameter falls through to the else branch. The catch below swallows the error on
        // purpose and leaves both date filters empty.
        int days = -1;
        try {
            // new Integer(String) throws NumberFormatException for text such as "ten" or for a
            // null value, and the empty catch leaves days at -1.
            days = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }
        // Zero and negative values are treated the same as an unreadable parameter, so the date
        // range stays open at both ends.
        if (days > 0) {
            // The calendar starts at the current date and time, so the to date carries today's
            // time of day.
            Calendar calendar = Calendar.getInstance();
            toDocDateFilterField.setDate(calendar.getTime());
            // The range covers days days, today included. Example: a parameter of 10 puts the
            // start date 9 days before today.
            calendar.add(Calendar.DAY_OF_MONTH, -(days - 1));
            // With a parameter of 1 the shift is zero, so both pickers get the same instant and
            // the range covers today only.
            fromDocDateFilterField.setDate(calendar.getTime());
        } else {
            // Both pickers are cleared explicitly, so neither bound is applied in buildFilter().
            fromDocDateFilterField.setDate(null);
            toDocDateFilterField.setDate(null);
        }


        // Apply document field filter
        grnNumFilterField.setDocument(new DBPlainDocument(masterDataSet.getColumn("GRN_NUM").getCharacterCase(), masterDataSet.getColumn("GRN_NUM").getPrecision()));
        // The bound master warehCodeField is given this document too, not only the filter fields,
        // so its input follows the column's case and precision.
        warehCodeField.setDocument(new DBPlainDocument(masterDataSet.getColumn("WAREH_CODE").getCharacterCase(), masterDataSet.getColumn("WAREH_CODE").getPrecision()));
        // Before this line the delivery unit filter has a plain default document. From here on its
        // input follows the DELIV_UNIT_CODE column.
        delivUnitCodeFilterField.setDocument(new DBPlainDocument(masterDataSet.getColumn("DELIV_UNIT_CODE").getCharacterCase(), masterDataSet.getColumn("DELIV_UNIT_CODE").getPrecision()));
        // This replaces the upper-case, unlimited document set in initialize() with one taken from
        // the DELIV_WAREH_CODE column.
        delivWarehCodeFilterField.setDocument(new DBPlainDocument(masterDataSet.getColumn("DELIV_WAREH_CODE").getCharacterCase(), masterDataSet.getColumn("DELIV_WAREH_CODE").getPrecision()));
    }

    @Override
	protected void linkDetailDataSets() {
        // Adds no links of its own, so detail linking is whatever the base class sets up.
        super.linkDetailDataSets();
    }

    @Override
	protected void checkPrivileges() throws Exception {
        // errMsg is shared by both validate calls, so after the second call it holds whatever the
        // delete check wrote. It is not read here.
        VariantHolder<String> errMsg = new VariantHolder<>();
        canView = SysUserPaHelper.validate(null, "EXT_GRN_VIEW", Global.UNKNOWN_ID, errMsg);
        // Insert and modify are fixed to false whatever the user's privileges. This matches the
        // non-editable data sets and canModifyRow().
        canInsert = false;
        canModify = false;
        // Deletion is the only change allowed, and only with the EXT_GRN_DELETE privilege.
        canDelete = SysUserPaHelper.validate(null, "EXT_GRN_DELETE", Global.UNKNOWN_ID, errMsg);
    }

    /**
     * Empty override, so no row status is shown for the master list.
     */
    @Override
	protected void showRowStatus() {
    }

    /**
     * Empty override, so no status is shown for detail rows either.
     */
    @Override
	protected void showDetailStatus() {
    }

    @Override
	protected boolean canDeleteRow() {
        // Row deletion follows the base rule, unlike modification, which is refused for every row.
        return super.canDeleteRow();
    }

    @Override
	protected boolean canModifyRow() {
        // Returning false for every row keeps notes read-only even when a master row is current.
        return false;
    }

    @Override
	protected void buildFilter() {
        // A fresh root replaces the previous tree on each call. With every field empty the root
        // has no children, so no condition restricts the search.
        filterTree.setRoot(new ConditionJointNode("AND"));

        // Append custom filter conditions

        // Implement "Grn Number" filter
        String docNum = grnNumFilterField.getText().trim();
        if (docNum.length() != 0) {
            ConditionLeafNode node;
            // Text conditions use the "LL" operator with code 22, and the date conditions below
            // use code 11. The same pairs are used for every text and date field in this method.
            node = new ConditionLeafNode("GRN_NUM", 22, "LL");
            // The trimmed text is sent as typed, with no wildcard added here.
            node.setString(docNum);
            filterTree.addChildLast(filterTree.getRoot(), node);
        }

        // Implement "From Date" filter
        Date fromDocDate = fromDocDateFilterField.getDate();
        if (fromDocDate != null) {
            ConditionLeafNode node;
            // The from and to dates are separate conditions, so either end can be left open. If
            // from is later than to, the search is still sent and matches nothing.
            node = new ConditionLeafNode("DOC_DATE", 11, ">=");
            // The picker's full Date is sent, including any time of day that prepared() set from
            // the current calendar.
            node.setDate(fromDocDate);
            filterTree.addChildLast(filterTree.getRoot(), node);
        }

        // Implement "To Date" filter
        Date toDocDate = toDocDateFilterField.getDate();
        if (toDocDate != null) {
            ConditionLeafNode node;
            // Upper DOC_DATE bound, added after the lower one, as the last date condition under
            // the same AND root.
            node = new ConditionLeafNode("DOC_DATE", 11, "<=");
            node.setDate(toDocDate);
            filterTree.addChildLast(filterTree.getRoot(), node);
        }

        // Implement "Wareh. Code" filter
        String warehCode = warehNumFilterField.getText().trim();
        if (warehCode.length() != 0) {
            ConditionLeafNode node;
            node = new ConditionLeafNode("WAREH_CODE", 22, "LL");
            node.setString(warehCode);
            filterTree.addChildLast(filterTree.getRoot(), node);
        }

        // Implement "Deliv. Unit Code" filter
        String delivUnitCode = delivUnitCodeFilterField.getText().trim();
        if (delivUnitCode.length() != 0) {
            ConditionLeafNode node;
            node = new ConditionLeafNode("DELIV_UNIT_CODE", 22, "LL");
            node.setString(delivUnitCode);
            filterTree.addChildLast(filterTree.getRoot(), node);
        }

        // Implement "Deliv. Wareh. Code" filter
        String delivWarehCode = delivWarehCodeFilterField.getText().trim();
        if (delivWarehCode.length() != 0) {
            ConditionLeafNode node;
            node = new ConditionLeafNode("DELIV_WAREH_CODE", 22, "LL");
            node.setString(delivWarehCode);
            filterTree.addChildLast(filterTree.getRoot(), node);
        }
    }

    private void initialize() throws Exception {
        // The lookup data sets are created before any pick list descriptor refers to them. They
        // stay empty until prepared() loads them.
        booleanDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        // Each column's name comes from its model's part after the dot. The strings used
        // elsewhere, such as "WAREH_CODE" and "GRN_NUM", must match those parts.
        com.borland.dx.dataset.Column masterDataSetUnitId = new com.borland.dx.dataset.Column();
        masterDataSetUnitId.setVisible(0);
        masterDataSetUnitId.setModel("SYS_UNIT.UNIT_ID");
        com.borland.dx.dataset.Column masterDataSetUnitCode = new com.borland.dx.dataset.Column();
        // Unit code and name are shown only in the master data set, with no form field bound to
        // them here.
        masterDataSetUnitCode.setModel("SYS_UNIT.UNIT_CODE");
        com.borland.dx.dataset.Column masterDataSetUnitName = new com.borland.dx.dataset.Column();
        masterDataSetUnitName.setModel("SYS_UNIT.UNIT_NAME");
        com.borland.dx.dataset.Column masterDataSetGrnNum = new com.borland.dx.dataset.Column();
        // GRN_NUM is half of the master key, the target of the GRN number filter, and the source
        // of the filter field's case and precision in prepared().
        masterDataSetGrnNum.setModel("EXT_GRN.GRN_NUM");
        com.borland.dx.dataset.Column masterDataSetDocDate = new com.borland.dx.dataset.Column();
        // DOC_DATE is the column both date filter bounds compare against.
        masterDataSetDocDate.setModel("EXT_GRN.DOC_DATE");
        com.borland.dx.dataset.Column masterDataSetWarehId = new com.borland.dx.dataset.Column();
        masterDataSetWarehId.setModel("WAREH.WAREH_ID");
        com.borland.dx.dataset.Column masterDataSetWarehCode = new com.borland.dx.dataset.Column();
        // WAREH_CODE is the other half of the master key, and prepared() copies its rules into
        // warehCodeField.
        masterDataSetWarehCode.setModel("WAREH.WAREH_CODE");
        com.borland.dx.dataset.Column masterDataSetWarehName = new com.borland.dx.dataset.Column();
        masterDataSetWarehName.setModel("WAREH.WAREH_NAME");
        com.borland.dx.dataset.Column masterDataSetSrcDocType = new com.borland.dx.dataset.Column();
        masterDataSetSrcDocType.setVisible(0);
        // The raw SRC_DOC_TYPE code is the key that the description column below looks up.
        masterDataSetSrcDocType.setModel("EXT_GRN.SRC_DOC_TYPE");
        com.borland.dx.dataset.Column masterDataSetSrcDocTypeDesc = new com.borland.dx.dataset.Column();
        // Shows the description for SRC_DOC_TYPE by matching it to CODE in the document type
        // lookup. The hidden raw code column above supplies the key.
        masterDataSetSrcDocTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SRC_DOC_TYPE"}, "DESCRIPTION", true));
        // Named SRC_DOC_TYPE_DESC by its model. The combo binds to this name.
        masterDataSetSrcDocTypeDesc.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
        com.borland.dx.dataset.Column masterDataSetSrcDocUnitId = new com.borland.dx.dataset.Column();
        masterDataSetSrcDocUnitId.setVisible(0);
        masterDataSetSrcDocUnitId.setModel("STB.SRC_DOC_UNIT_ID");
        com.borland.dx.dataset.Column masterDataSetSrcDocUnitCode = new com.borland.dx.dataset.Column();
        // The source document unit columns come from other tables and are not bound to any form
        // field in this frame.
        masterDataSetSrcDocUnitCode.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
        com.borland.dx.dataset.Column masterDataSetSrcDocUnitName = new com.borland.dx.dataset.Column();
        masterDataSetSrcDocUnitName.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
        com.borland.dx.dataset.Column masterDataSetSrcDocNum = new com.borland.dx.dataset.Column();
        masterDataSetSrcDocNum.setModel("EXT_GRN.SRC_DOC_NUM");
        com.borland.dx.dataset.Column masterDataSetDelivUnitId = new com.borland.dx.dataset.Column();
        masterDataSetDelivUnitId.setVisible(0);
        // DELIV_UNIT_ID is read from the GRN table prefix, not from EXT_GRN.
        masterDataSetDelivUnitId.setModel("GRN.DELIV_UNIT_ID");
        com.borland.dx.dataset.Column masterDataSetDelivUnitCode = new com.borland.dx.dataset.Column();
        // Supplies DELIV_UNIT_CODE, which the delivery unit filter compares against and whose
        // rules prepared() reads.
        masterDataSetDelivUnitCode.setModel("DELIV_UNIT.DELIV_UNIT_CODE");
        com.borland.dx.dataset.Column masterDataSetDelivUnitName = new com.borland.dx.dataset.Column();
        masterDataSetDelivUnitName.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
        com.borland.dx.dataset.Column masterDataSetDelivWarehId = new com.borland.dx.dataset.Column();
        masterDataSetDelivWarehId.setVisible(0);
        masterDataSetDelivWarehId.setModel("GRN.DELIV_WAREH_ID");
        com.borland.dx.dataset.Column masterDataSetDelivWarehCode = new com.borland.dx.dataset.Column();
        // Supplies DELIV_WAREH_CODE, the column behind the delivery warehouse filter and its
        // document rules.
        masterDataSetDelivWarehCode.setModel("DELIV_WAREH.DELIV_WAREH_CODE");
        com.borland.dx.dataset.Column masterDataSetDelivWarehName = new com.borland.dx.dataset.Column();
        masterDataSetDelivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        com.borland.dx.dataset.Column masterDataSetBusiType = new com.borland.dx.dataset.Column();
        // Business type is stored as plain text, with no lookup column.
        masterDataSetBusiType.setModel("EXT_GRN.BUSI_TYPE");
        com.borland.dx.dataset.Column masterDataSetAbolished = new com.borland.dx.dataset.Column();
        masterDataSetAbolished.setVisible(0);
        // Raw ABOLISHED value. The description column below supplies the shown text.
        masterDataSetAbolished.setModel("EXT_GRN.ABOLISHED");
        com.borland.dx.dataset.Column masterDataSetAbolishedDesc = new com.borland.dx.dataset.Column();
        // ABOLISHED is shown through the boolean lookup's description, and the raw flag column
        // stays hidden.
        masterDataSetAbolishedDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"ABOLISHED"}, "DESCRIPTION", true));
        // Named ABOLISHED_DESC, the name abolishedField binds to.
        masterDataSetAbolishedDesc.setModel("SYS_CODE_DESC.ABOLISHED_DESC");
        com.borland.dx.dataset.Column masterDataSetOrgStbNum = new com.borland.dx.dataset.Column();
        // Bound read-only to orgStbNumField on the basic info tab.
        masterDataSetOrgStbNum.setModel("EXT_GRN.ORG_STB_NUM");
        com.borland.dx.dataset.Column masterDataSetFwdrId = new com.borland.dx.dataset.Column();
        masterDataSetFwdrId.setVisible(0);
        // Forwarder id, code and name come from the FORWARDER prefix. The code and name are bound
        // to fields on the basic info tab.
        masterDataSetFwdrId.setModel("FORWARDER.FWDR_ID");
        com.borland.dx.dataset.Column masterDataSetFwdrCode = new com.borland.dx.dataset.Column();
        masterDataSetFwdrCode.setModel("FORWARDER.FWDR_CODE");
        com.borland.dx.dataset.Column masterDataSetFwdrName = new com.borland.dx.dataset.Column();
        masterDataSetFwdrName.setModel("FORWARDER.FWDR_NAME");
        com.borland.dx.dataset.Column masterDataSetTrkNum = new com.borland.dx.dataset.Column();
        // Bound to trkNumField, whose label uses a different caption key.
        masterDataSetTrkNum.setModel("EXT_GRN.TRK_NUM");
        com.borland.dx.dataset.Column masterDataSetTtlQty = new com.borland.dx.dataset.Column();
        // Per-note stored total. It is shown in ttlQtyField and summed across notes by
        // TTL_QTY_SUM.
        masterDataSetTtlQty.setModel("EXT_GRN.TTL_QTY");
        com.borland.dx.dataset.Column masterDataSetTtlBox = new com.borland.dx.dataset.Column();
        masterDataSetTtlBox.setModel("EXT_GRN.TTL_BOX");
        // Aggregated master column. It is named TTL_QTY_SUM so it stays apart from the stored
        // TTL_QTY column and holds the sum of TTL_QTY over the whole master set (no group
        // columns). TTL_BOX_SUM below works the same way.
        com.borland.dx.dataset.Column masterDataSetTtlQtySum = new com.borland.dx.dataset.Column();
        masterDataSetTtlQtySum.setModel("ARQ.TTL_QTY");
        masterDataSetTtlQtySum.setColumnName("TTL_QTY_SUM");
        masterDataSetTtlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        // Example: three loaded notes with TTL_QTY 10, 20 and 5 give a TTL_QTY_SUM of 35.
        masterDataSetTtlQtySum.setCalcType(CalcType.AGGREGATE);
        com.borland.dx.dataset.Column masterDataSetTtlBoxSum = new com.borland.dx.dataset.Column();
        masterDataSetTtlBoxSum.setModel("ARQ.TTL_BOX");
        masterDataSetTtlBoxSum.setColumnName("TTL_BOX_SUM");
        masterDataSetTtlBoxSum.setAgg(new AggDescriptor(null, "TTL_BOX", new SumAggOperator()));
        // Example: loaded notes with TTL_BOX 3 and 4 give a TTL_BOX_SUM of 7.
        masterDataSetTtlBoxSum.setCalcType(CalcType.AGGREGATE);
        com.borland.dx.dataset.Column masterDataSetOpTime = new com.borland.dx.dataset.Column();
        // Operation time, shown read-only on the basic info tab.
        masterDataSetOpTime.setModel("EXT_GRN.OP_TIME");
        com.borland.dx.dataset.Column masterDataSetExtAttr1 = new com.borland.dx.dataset.Column();
        // The eight extension attribute columns are each bound to a read-only field on the basic
        // info tab.
        masterDataSetExtAttr1.setModel("EXT_GRN.EXT_ATTR_1");
        com.borland.dx.dataset.Column masterDataSetExtAttr2 = new com.borland.dx.dataset.Column();
        masterDataSetExtAttr2.setModel("EXT_GRN.EXT_ATTR_2");
        com.borland.dx.dataset.Column masterDataSetExtAttr3 = new com.borland.dx.dataset.Column();
        masterDataSetExtAttr3.setModel("EXT_GRN.EXT_ATTR_3");
        com.borland.dx.dataset.Column masterDataSetExtAttr4 = new com.borland.dx.dataset.Column();
        masterDataSetExtAttr4.setModel("EXT_GRN.EXT_ATTR_4");
        com.borland.dx.dataset.Column masterDataSetExtAttr5 = new com.borland.dx.dataset.Column();
        masterDataSetExtAttr5.setModel("EXT_GRN.EXT_ATTR_5");
        com.borland.dx.dataset.Column masterDataSetExtAttr6 = new com.borland.dx.dataset.Column();
        masterDataSetExtAttr6.setModel("EXT_GRN.EXT_ATTR_6");
        com.borland.dx.dataset.Column masterDataSetExtAttr7 = new com.borland.dx.dataset.Column();
        masterDataSetExtAttr7.setModel("EXT_GRN.EXT_ATTR_7");
        com.borland.dx.dataset.Column masterDataSetExtAttr8 = new com.borland.dx.dataset.Column();
        masterDataSetExtAttr8.setModel("EXT_GRN.EXT_ATTR_8");
        com.borland.dx.dataset.Column masterDataSetRemarks = new com.borland.dx.dataset.Column();
        // Bound to the text area on the remarks tab.
        masterDataSetRemarks.setModel("EXT_GRN.REMARKS");
        // The order of this array is the master column order. The sum columns refer to TTL_QTY and
        // TTL_BOX by name, so those names must stay present.
        masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {masterDataSetUnitId, masterDataSetUnitCode, masterDataSetUnitName, masterDataSetGrnNum, masterDataSetDocDate, masterDataSetWarehId, masterDataSetWarehCode, masterDataSetWarehName, masterDataSetSrcDocType, masterDataSetSrcDocTypeDesc, masterDataSetSrcDocUnitId, masterDataSetSrcDocUnitCode, masterDataSetSrcDocUnitName, masterDataSetSrcDocNum, masterDataSetDelivUnitId, masterDataSetDelivUnitCode, masterDataSetDelivUnitName, masterDataSetDelivWarehId, masterDataSetDelivWarehCode, masterDataSetDelivWarehName, masterDataSetBusiType, masterDataSetAbolished, masterDataSetAbolishedDesc, masterDataSetOrgStbNum, masterDataSetFwdrId, masterDataSetFwdrCode, masterDataSetFwdrName, masterDataSetTrkNum, masterDataSetTtlQty, masterDataSetTtlBox, masterDataSetTtlQtySum, masterDataSetTtlBoxSum, masterDataSetOpTime, masterDataSetExtAttr1, masterDataSetExtAttr2, masterDataSetExtAttr3, masterDataSetExtAttr4, masterDataSetExtAttr5, masterDataSetExtAttr6, masterDataSetExtAttr7, masterDataSetExtAttr8, masterDataSetRemarks});
        // Opening freezes the column list above. Code that later looks up columns by name, as
        // prepared() does, relies on it.
        masterDataSet.open();
        // The master set is opened and then made read-only, matching canModifyRow() returning
        // false.
        masterDataSet.setEditable(false);
        // Detail columns describe one received item line. The product, color and spec ids back the
        // visible codes and names.
        com.borland.dx.dataset.Column detailDataSetProdId = new com.borland.dx.dataset.Column();
        detailDataSetProdId.setVisible(0);
        detailDataSetProdId.setModel("PRODUCT.PROD_ID");
        com.borland.dx.dataset.Column detailDataSetProdCode = new com.borland.dx.dataset.Column();
        // PROD_CODE is the first part of the detail key set in prepareData().
        detailDataSetProdCode.setModel("PRODUCT.PROD_CODE");
        com.borland.dx.dataset.Column detailDataSetProdClsCode = new com.borland.dx.dataset.Column();
        detailDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
        com.borland.dx.dataset.Column detailDataSetProdName = new com.borland.dx.dataset.Column();
        detailDataSetProdName.setModel("PROD_CLS.PROD_NAME");
        com.borland.dx.dataset.Column detailDataSetSpecGrpId = new com.borland.dx.dataset.Column();
        detailDataSetSpecGrpId.setVisible(0);
        // Spec group id is carried in the row but has no pick list or field here.
        detailDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        com.borland.dx.dataset.Column detailDataSetColorId = new com.borland.dx.dataset.Column();
        detailDataSetColorId.setVisible(0);
        // COLOR_ID is the key that the color code and name pick lists match against colorDataSet.
        detailDataSetColorId.setModel("COLOR.COLOR_ID");
        com.borland.dx.dataset.Column detailDataSetColorCode = new com.borland.dx.dataset.Column();
        // Only this detail column is marked non-editable on its own, while the whole detail set is
        // made non-editable after opening.
        detailDataSetColorCode.setEditable(false);
        // The color and spec display columns resolve their text from COLOR_ID and SPEC_ID through
        // the lookup sets loaded in prepared(). Until those are loaded they show nothing.
        detailDataSetColorCode.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        detailDataSetColorCode.setVisible(0);
        detailDataSetColorCode.setModel("COLOR.COLOR_CODE");
        com.borland.dx.dataset.Column detailDataSetColorName = new com.borland.dx.dataset.Column();
        // Shows COLOR_NAME for the row's COLOR_ID. An id missing from colorDataSet leaves it
        // empty.
        detailDataSetColorName.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        detailDataSetColorName.setModel("COLOR.COLOR_NAME");
        com.borland.dx.dataset.Column detailDataSetSpecId = new com.borland.dx.dataset.Column();
        detailDataSetSpecId.setVisible(0);
        detailDataSetSpecId.setModel("SPEC.SPEC_ID");
        com.borland.dx.dataset.Column detailDataSetSpecCode = new com.borland.dx.dataset.Column();
        // The three spec display columns all match SPEC_ID against specDataSet and differ only in
        // which lookup column they show.
        detailDataSetSpecCode.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
        detailDataSetSpecCode.setVisible(0);
        detailDataSetSpecCode.setModel("SPEC.SPEC_CODE");
        com.borland.dx.dataset.Column detailDataSetSpecNum = new com.borland.dx.dataset.Column();
        detailDataSetSpecNum.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
        detailDataSetSpecNum.setVisible(0);
        detailDataSetSpecNum.setModel("SPEC.SPEC_NUM");
        com.borland.dx.dataset.Column detailDataSetSpecName = new com.borland.dx.dataset.Column();
        detailDataSetSpecName.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
        detailDataSetSpecName.setModel("SPEC.SPEC_NAME");
        com.borland.dx.dataset.Column detailDataSetLineNum = new com.borland.dx.dataset.Column();
        // LINE_NUM is the second part of the detail key, after PROD_CODE.
        detailDataSetLineNum.setModel("EXT_GRN_DTL.LINE_NUM");
        com.borland.dx.dataset.Column detailDataSetQty = new com.borland.dx.dataset.Column();
        // Per-line quantity, the input of the QTY_SUM aggregate below.
        detailDataSetQty.setModel("EXT_GRN_DTL.QTY");
        // This sums QTY over all loaded detail rows. ttlQtyDataLabel shows it as QTY_SUM.
        com.borland.dx.dataset.Column detailDataSetQtySum = new com.borland.dx.dataset.Column();
        // It uses the same model as the QTY column, so setColumnName gives it a separate name.
        detailDataSetQtySum.setModel("EXT_GRN_DTL.QTY");
        detailDataSetQtySum.setColumnName("QTY_SUM");
        // Example: lines with QTY 4, 6 and 5 give a QTY_SUM of 15, which ttlQtyDataLabel shows.
        detailDataSetQtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        detailDataSetQtySum.setCalcType(CalcType.AGGREGATE);
        com.borland.dx.dataset.Column detailDataSetRemarks = new com.borland.dx.dataset.Column();
        detailDataSetRemarks.setModel("EXT_GRN_DTL.REMARKS");
        // The product class code comes first in the detail column order, ahead of the product id
        // and code.
        detailDataSet.setColumns(new com.borland.dx.dataset.Column[] {detailDataSetProdClsCode, detailDataSetProdId, detailDataSetProdCode, detailDataSetProdName, detailDataSetSpecGrpId, detailDataSetColorId, detailDataSetColorCode, detailDataSetColorName, detailDataSetSpecId, detailDataSetSpecCode, detailDataSetSpecNum, detailDataSetSpecName, detailDataSetQty, detailDataSetQtySum, detailDataSetLineNum, detailDataSetRemarks});
        // After opening, the detail set is made non-editable, matching the disabled detail actions
        // further down.
        detailDataSet.open();
        detailDataSet.setEditable(false);
        // The title comes from the data model caption for EXT_GRN, not from a literal string.
        setTitle(DataModel.getDefault().getCaption("EXT_GRN"));

        // The footer is split into West and East panels further down.
        formFooterPanel.setLayout(new BorderLayout());

        GridBagLayout filterSimplePanelLayout = new GridBagLayout();
        // In these layouts, width 5 entries are spacer columns and rows around the 0-sized content
        // cells. That is why components sit at odd-free indices 1, 2, 4, 5, 7 and 8, and on rows
        // 0, 2, 4 and so on.
        filterSimplePanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
        // Twelve row entries cover filter rows 0, 2, 4, 6, 8 and 10 plus their spacers, which is
        // room for six filter rows.
        filterSimplePanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        filterSimplePanel.setLayout(filterSimplePanelLayout);


        GridBagLayout detailSummaryExtendedPanelLayout = new GridBagLayout();
        detailSummaryExtendedPanelLayout.rowHeights = new int[] { 5, 5, 5 };
        // Ten five-pixel columns place the total prompt at 1, its value at 2 and the padding panel
        // at 7.
        detailSummaryExtendedPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        detailSummaryExtendedPanel.setLayout(detailSummaryExtendedPanelLayout);

        formPane.setResizeWeight(0.0D);
        GridBagLayout masterPanelLayout = new GridBagLayout();
        masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        // The master form uses rows 0, 2, 4 and 6, each with three label and field pairs.
        masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        masterPanel.setLayout(masterPanelLayout);

        // Table panes are sized in row heights, so they scale with the table font. The list pane
        // is 15 by 6 rows and the detail pane 30 by 15 rows.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 15, listTable.getRowHeight() * 6));
        GridBagLayout FooterExtendedPanelLayout = new GridBagLayout();
        // Four column widths for the footer's extended panel, with no components added to it here.
        FooterExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
        footerExtendedPanel.setLayout(FooterExtendedPanelLayout);

        // Example: a row height of 16 makes this pane 480 by 240 pixels, and the list pane 240 by
        // 96.
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 15));

        grnNumFilterLabel = new JLabel();
        // Labels come from the data model by column key, so filter and form captions match the
        // column captions.
        grnNumFilterLabel.setText(DataModel.getDefault().getLabel("EXT_GRN.GRN_NUM"));
        // Constraint values 17 and 10 are WEST and CENTER anchors. Fill 0 is NONE and fill 2 is
        // HORIZONTAL.
        filterSimplePanel.add(grnNumFilterLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        grnNumFilterField = new JTextField();
        // Eight text columns set its preferred width. Weight 1.0 lets it widen the filter column.
        grnNumFilterField.setColumns(8);
        filterSimplePanel.add(grnNumFilterField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fromDocDateFilterLabel = new JLabel();
        fromDocDateFilterLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
        filterSimplePanel.add(fromDocDateFilterLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fromDocDateFilterField = new JDatePicker();
        // Starts empty. prepared() may then fill both pickers from the day parameter.
        fromDocDateFilterField.setDate(null);
        filterSimplePanel.add(fromDocDateFilterField, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        toDocDateFilterLabel = new JLabel();
        toDocDateFilterLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
        filterSimplePanel.add(toDocDateFilterLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        toDocDateFilterField = new JDatePicker();
        toDocDateFilterField.setDate(null);
        filterSimplePanel.add(toDocDateFilterField, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehNumFilterLabel = new JLabel();
        warehNumFilterLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_CODE"));
        filterSimplePanel.add(warehNumFilterLabel, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehNumFilterPanel = new JPanel();
        warehNumFilterPanel.setLayout(new BorderLayout());
        // The panel has no horizontal weight of its own, but horizontal fill stretches it to the
        // column width the GRN number field sets.
        filterSimplePanel.add(warehNumFilterPanel, new GridBagConstraints(2, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehNumFilterField = new JTextField();
        // This document is always upper case with no length limit (-1). The delivery unit filter
        // field is given no document here; prepared() later replaces both code filter documents
        // with column-derived ones, but this one is never replaced.
        warehNumFilterField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        warehNumFilterPanel.add(warehNumFilterField);

        warehNumFilterButton = new JButton();
        // Zero margins keep the icon button from widening the filter row.
        warehNumFilterButton.setMargin(new Insets(0, 0, 0, 0));
        // The icon is loaded from the classpath. If the resource is absent, the ImageIcon
        // constructor fails, initialize() stops, and the constructor only prints the error.
        warehNumFilterButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehNumFilterButton.addActionListener(new ExtGrnFrame.WarehNumFilterButtonActionListener());
        // The button sits at the East edge and the text field takes the rest of the panel.
        warehNumFilterPanel.add(warehNumFilterButton, "East");

        delivUnitCodeFilterLabel = new JLabel();
        delivUnitCodeFilterLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_CODE"));
        filterSimplePanel.add(delivUnitCodeFilterLabel, new GridBagConstraints(1, 8, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitCodeFilterPanel = new JPanel();
        delivUnitCodeFilterPanel.setLayout(new BorderLayout());
        filterSimplePanel.add(delivUnitCodeFilterPanel, new GridBagConstraints(2, 8, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitCodeFilterField = new JTextField();
        // This field is added with the default document, unlike the two warehouse filters. Its
        // case rules arrive only in prepared().
        delivUnitCodeFilterPanel.add(delivUnitCodeFilterField);

        delivUnitCodeFilterButton = new JButton();
        delivUnitCodeFilterButton.setMargin(new Insets(0, 0, 0, 0));
        delivUnitCodeFilterButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        delivUnitCodeFilterButton.addActionListener(new ExtGrnFrame.DelivUnitCodeFilterButtonActionListener());
        delivUnitCodeFilterPanel.add(delivUnitCodeFilterButton, "East");

        delivWarehCodeFilterLabel = new JLabel();
        delivWarehCodeFilterLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_CODE"));
        filterSimplePanel.add(delivWarehCodeFilterLabel, new GridBagConstraints(1, 10, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehCodeFilterPanel = new JPanel();
        delivWarehCodeFilterPanel.setLayout(new BorderLayout());
        filterSimplePanel.add(delivWarehCodeFilterPanel, new GridBagConstraints(2, 10, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehCodeFilterField = new JTextField();
        // Upper case with no limit until prepared() swaps in the DELIV_WAREH_CODE column's rules.
        delivWarehCodeFilterField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        delivWarehCodeFilterPanel.add(delivWarehCodeFilterField);

        delivWarehCodeFilterButton = new JButton();
        delivWarehCodeFilterButton.setMargin(new Insets(0, 0, 0, 0));
        delivWarehCodeFilterButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        delivWarehCodeFilterButton.addActionListener(new ExtGrnFrame.DelivWarehCodeFilterButtonActionListener());
        // Its listener runs the same warehouse search as the warehouse filter but writes to this
        // field.
        delivWarehCodeFilterPanel.add(delivWarehCodeFilterButton, "East");

        grnNumlabel = new JLabel();
        grnNumlabel.setText(DataModel.getDefault().getLabel("EXT_GRN.GRN_NUM"));
        masterPanel.add(grnNumlabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        grnNumField = new JdbTextField();
        // Bound to the master set, so it always shows the current note's GRN number.
        grnNumField.setDataSet(masterDataSet);
        grnNumField.setEditable(false);
        grnNumField.setColumnName("GRN_NUM");
        grnNumField.setColumns(8);
        // The three master fields in this row have weight 0.3 for GRN number and document date, so
        // those columns share extra width.
        masterPanel.add(grnNumField, new GridBagConstraints(2, 0, 1, 1, 0.3D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("EXT_GRN.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setColumns(8);
        // Shows DOC_DATE as text and is not editable.
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 0.3D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypelabel = new JLabel();
        srcDocTypelabel.setText(DataModel.getDefault().getLabel("EXT_GRN.SRC_DOC_TYPE"));
        masterPanel.add(srcDocTypelabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeCombo = new JdbComboBox();
        srcDocTypeCombo.setDataSet(masterDataSet);
        // Binds to the description column, so the combo shows DESCRIPTION text rather than the raw
        // code.
        srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
        // A 15-character prototype fixes the combo's preferred width, so it does not depend on the
        // loaded descriptions.
        srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 15));
        masterPanel.add(srcDocTypeCombo, new GridBagConstraints(8, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehCodeLabel = new JLabel();
        warehCodeLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_CODE"));
        masterPanel.add(warehCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehCodeField = new JdbTextField();
        warehCodeField.setDataSet(masterDataSet);
        // Unlike its neighbours this field is not set non-editable. Input is still limited by the
        // master set's non-editable state and by the document prepared() gives it.
        warehCodeField.setColumnName("WAREH_CODE");
        masterPanel.add(warehCodeField, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehNameField = new JdbTextField();
        warehNameField.setDataSet(masterDataSet);
        // Warehouse name, shown read-only beside the code.
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setEditable(false);
        masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumLabel = new JLabel();
        srcDocNumLabel.setText(DataModel.getDefault().getLabel("EXT_GRN.SRC_DOC_NUM"));
        masterPanel.add(srcDocNumLabel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumField = new JdbTextField();
        srcDocNumField.setDataSet(masterDataSet);
        // Source document number, a plain text column with no lookup.
        srcDocNumField.setColumnName("SRC_DOC_NUM");
        srcDocNumField.setEditable(false);
        masterPanel.add(srcDocNumField, new GridBagConstraints(8, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitCodeLabel = new JLabel();
        delivUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_CODE"));
        masterPanel.add(delivUnitCodeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitCodeField = new JdbTextField();
        delivUnitCodeField.setDataSet(masterDataSet);
        // Like warehCodeField, this field is not set non-editable itself.
        delivUnitCodeField.setColumnName("DELIV_UNIT_CODE");
        masterPanel.add(delivUnitCodeField, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitNameLabel = new JLabel();
        delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
        masterPanel.add(delivUnitNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitNameField = new JdbTextField();
        delivUnitNameField.setDataSet(masterDataSet);
        // Delivery unit name, read-only, in the middle pair of row 4.
        delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
        delivUnitNameField.setEditable(false);
        masterPanel.add(delivUnitNameField, new GridBagConstraints(5, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        busiTypeLabel = new JLabel();
        busiTypeLabel.setText(DataModel.getDefault().getLabel("EXT_GRN.BUSI_TYPE"));
        masterPanel.add(busiTypeLabel, new GridBagConstraints(7, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        busiTypeField = new JdbTextField();
        busiTypeField.setDataSet(masterDataSet);
        // Business type sits in the last pair of row 4.
        busiTypeField.setColumnName("BUSI_TYPE");
        busiTypeField.setEditable(false);
        masterPanel.add(busiTypeField, new GridBagConstraints(8, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehCodeLabel = new JLabel();
        delivWarehCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_CODE"));
        masterPanel.add(delivWarehCodeLabel, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehCodeField = new JdbTextField();
        delivWarehCodeField.setDataSet(masterDataSet);
        // Not set non-editable itself, and it keeps its default document.
        delivWarehCodeField.setColumnName("DELIV_WAREH_CODE");
        masterPanel.add(delivWarehCodeField, new GridBagConstraints(2, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameLabel = new JLabel();
        delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        delivWarehNameField.setEditable(false);
        // Spans 4 grid columns, so the delivery warehouse name stretches across the last label and
        // field columns of this row.
        masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 6, 4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Every detail editing action is turned off because this frame only views and deletes
        // received notes.
        detailBatchAction.setEnabled(false);


        detailBatchAction.setEnabled(false);


        // Clearing detail lines is off, since the detail set cannot change.
        detailClearAction.setEnabled(false);


        // Adding detail lines is off, matching canInsert being false.
        detailNewAction.setEnabled(false);

        // Deleting single lines is off, even though a whole note may be deleted under
        // EXT_GRN_DELETE.
        detailDeleteAction.setEnabled(false);

        ttlQtyPromptLabel = new JLabel();
        detailSummaryExtendedPanel.add(ttlQtyPromptLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The prompt label takes its caption from the STL.TTL_QTY key.
        ttlQtyPromptLabel.setText(DataModel.getDefault().getLabel("STL.TTL_QTY"));

        ttlQtyDataLabel = new JdbLabel();
        ttlQtyDataLabel.setDataSet(detailDataSet);
        // Reads the detail aggregate QTY_SUM, so the label updates as detail rows load.
        ttlQtyDataLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(ttlQtyDataLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailSummaryExtendedPaddingPanel = new JPanel();
        // This padding panel takes all the horizontal weight, which keeps the quantity total to
        // the left.
        detailSummaryExtendedPanel.add(detailSummaryExtendedPaddingPanel, new GridBagConstraints(7, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        formFooterLeftPanel = new JPanel();
        // The left footer panel stays empty. It only balances the East panel in the BorderLayout.
        formFooterPanel.add(formFooterLeftPanel, "West");

        formFooterRightPanel = new JPanel();
        GridBagLayout formFooterRightPanelLayout = new GridBagLayout();
        formFooterRightPanelLayout.rowHeights = new int[]{5, 5, 5};
        formFooterRightPanelLayout.columnWidths = new int[]{5, 5, 5, 5, 5, 5};
        formFooterRightPanel.setLayout(formFooterRightPanelLayout);
        // An empty grid panel on the East edge, sized by its five-pixel rows and columns.
        formFooterPanel.add(formFooterRightPanel, "East");

        basicPanel = new JPanel();
        GridBagLayout basicBagLayout = new GridBagLayout();
        basicBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        basicBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        basicPanel.setLayout(basicBagLayout);
        // Added before the remarks tab, so basic info is the first tab in detailPane.
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicPanel, null);

        abolishedLabel = new JLabel();
        abolishedLabel.setText(DataModel.getDefault().getLabel("EXT_GRN.ABOLISHED"));
        basicPanel.add(abolishedLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        abolishedField = new JdbTextField();
        abolishedField.setDataSet(masterDataSet);
        // Shows the looked-up ABOLISHED_DESC text, which stays empty until booleanDataSet is
        // loaded.
        abolishedField.setColumnName("ABOLISHED_DESC");
        basicPanel.add(abolishedField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("EXT_GRN.TTL_QTY"));
        basicPanel.add(ttlQtyLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyField = new JdbTextField();
        ttlQtyField.setDataSet(masterDataSet);
        // Not set non-editable here, and it shows the stored TTL_QTY rather than the aggregate.
        ttlQtyField.setColumnName("TTL_QTY");
        basicPanel.add(ttlQtyField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("EXT_GRN.TTL_BOX"));
        basicPanel.add(ttlBoxLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlBoxField = new JdbTextField();
        ttlBoxField.setDataSet(masterDataSet);
        ttlBoxField.setEditable(false);
        // Shows the stored TTL_BOX, not TTL_BOX_SUM.
        ttlBoxField.setColumnName("TTL_BOX");
        basicPanel.add(ttlBoxField, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("EXT_GRN.OP_TIME"));
        basicPanel.add(opTimeLabel,  new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setEditable(false);
        // Operation time, shown as text on row 2.
        opTimeField.setColumnName("OP_TIME");
        basicPanel.add(opTimeField, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        extAttr1Label = new JLabel();
        extAttr1Label.setText(DataModel.getDefault().getLabel("EXT_GRN.EXT_ATTR_1"));
        basicPanel.add(extAttr1Label, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extAttr1Field = new JdbTextField();
        extAttr1Field.setDataSet(masterDataSet);
        extAttr1Field.setEditable(false);
        // Extension attributes fill the rest of row 2 and all of rows 4 and 6, three per row.
        extAttr1Field.setColumnName("EXT_ATTR_1");
        basicPanel.add(extAttr1Field, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        extAttr2Label = new JLabel();
        extAttr2Label.setText(DataModel.getDefault().getLabel("EXT_GRN.EXT_ATTR_2"));
        basicPanel.add(extAttr2Label, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extAttr2Field = new JdbTextField();
        extAttr2Field.setDataSet(masterDataSet);
        extAttr2Field.setEditable(false);
        extAttr2Field.setColumnName("EXT_ATTR_2");
        basicPanel.add(extAttr2Field, new GridBagConstraints(8, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        extAttr3Label = new JLabel();
        extAttr3Label.setText(DataModel.getDefault().getLabel("EXT_GRN.EXT_ATTR_3"));
        basicPanel.add(extAttr3Label, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extAttr3Field = new JdbTextField();
        extAttr3Field.setDataSet(masterDataSet);
        extAttr3Field.setEditable(false);
        extAttr3Field.setColumnName("EXT_ATTR_3");
        basicPanel.add(extAttr3Field, new GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        extAttr4Label = new JLabel();
        extAttr4Label.setText(DataModel.getDefault().getLabel("EXT_GRN.EXT_ATTR_4"));
        basicPanel.add(extAttr4Label, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extAttr4Field = new JdbTextField();
        extAttr4Field.setDataSet(masterDataSet);
        extAttr4Field.setEditable(false);
        extAttr4Field.setColumnName("EXT_ATTR_4");
        basicPanel.add(extAttr4Field, new GridBagConstraints(5, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        extAttr5Label = new JLabel();
        extAttr5Label.setText(DataModel.getDefault().getLabel("EXT_GRN.EXT_ATTR_5"));
        basicPanel.add(extAttr5Label, new GridBagConstraints(7, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extAttr5Field = new JdbTextField();
        extAttr5Field.setDataSet(masterDataSet);
        extAttr5Field.setEditable(false);
        extAttr5Field.setColumnName("EXT_ATTR_5");
        basicPanel.add(extAttr5Field, new GridBagConstraints(8, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        extAttr6Label = new JLabel();
        extAttr6Label.setText(DataModel.getDefault().getLabel("EXT_GRN.EXT_ATTR_6"));
        basicPanel.add(extAttr6Label, new GridBagConstraints(1, 6, 1, 1,  0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extAttr6Field = new JdbTextField();
        extAttr6Field.setDataSet(masterDataSet);
        extAttr6Field.setEditable(false);
        extAttr6Field.setColumnName("EXT_ATTR_6");
        basicPanel.add(extAttr6Field, new GridBagConstraints(2, 6, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        extAttr7Label = new JLabel();
        extAttr7Label.setText(DataModel.getDefault().getLabel("EXT_GRN.EXT_ATTR_7"));
        basicPanel.add(extAttr7Label, new GridBagConstraints(4, 6, 1, 1,  0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extAttr7Field = new JdbTextField();
        extAttr7Field.setDataSet(masterDataSet);
        extAttr7Field.setEditable(false);
        extAttr7Field.setColumnName("EXT_ATTR_7");
        basicPanel.add(extAttr7Field, new GridBagConstraints(5, 6, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        extAttr8Label = new JLabel();
        extAttr8Label.setText(DataModel.getDefault().getLabel("EXT_GRN.EXT_ATTR_8"));
        basicPanel.add(extAttr8Label, new GridBagConstraints(7, 6, 1, 1,  0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extAttr8Field = new JdbTextField();
        extAttr8Field.setDataSet(masterDataSet);
        extAttr8Field.setEditable(false);
        extAttr8Field.setColumnName("EXT_ATTR_8");
        basicPanel.add(extAttr8Field, new GridBagConstraints(8, 6, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fwdrCodeLabel = new JLabel();
        fwdrCodeLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_CODE"));
        basicPanel.add(fwdrCodeLabel, new GridBagConstraints(1, 8, 1, 1,  0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fwdrCodeField = new JdbTextField();
        fwdrCodeField.setDataSet(masterDataSet);
        // The forwarder code field is not set non-editable itself.
        fwdrCodeField.setColumnName("FWDR_CODE");
        basicPanel.add(fwdrCodeField, new GridBagConstraints(2, 8, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fwdrNameLabel = new JLabel();
        fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
        basicPanel.add(fwdrNameLabel, new GridBagConstraints(4, 8, 1, 1,  0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fwdrNameField = new JdbTextField();
        fwdrNameField.setDataSet(masterDataSet);
        fwdrNameField.setColumnName("FWDR_NAME");
        // Forwarder name, in the middle pair of row 8.
        basicPanel.add(fwdrNameField, new GridBagConstraints(5, 8, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        trkNumLabel = new JLabel();
        // The tracking number field takes its label from CRR.CRR_NUM, not from an EXT_GRN key.
        trkNumLabel.setText(DataModel.getDefault().getLabel("CRR.CRR_NUM"));
        basicPanel.add(trkNumLabel, new GridBagConstraints(7, 8, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        trkNumField = new JdbTextField();
        trkNumField.setDataSet(masterDataSet);
        // Bound to TRK_NUM and not set non-editable itself.
        trkNumField.setColumnName("TRK_NUM");
        basicPanel.add(trkNumField, new GridBagConstraints(8, 8, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        orgStbNumLabel = new JLabel();
        orgStbNumLabel.setText(DataModel.getDefault().getLabel("EXT_GRN.ORG_STB_NUM"));
        basicPanel.add(orgStbNumLabel, new GridBagConstraints(1, 10, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        orgStbNumField = new JdbTextField();
        orgStbNumField.setDataSet(masterDataSet);
        orgStbNumField.setEditable(false);
        orgStbNumField.setColumnName("ORG_STB_NUM");
        // The original number sits alone on row 10.
        basicPanel.add(orgStbNumField, new GridBagConstraints(2, 10, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicEmptyPanel = new JPanel();
        // This filler spans all 8 content columns and takes all the spare weight in both
        // directions, so the fields above stay packed at the top left.
        basicPanel.add(basicEmptyPanel, new GridBagConstraints(1, 11, 8, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        // The tab caption comes from the EXT_GRN.REMARKS caption key.
        detailPane.addTab(DataModel.getDefault().getCaption("EXT_GRN.REMARKS"), null, remarksPanel, null);

        remarksPane = new JScrollPane();
        remarksPanel.add(remarksPane);

        // The remarks text area is bound to the master REMARKS column and shown on its own tab.
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        // The scroll pane wraps the text area, so long remarks scroll inside the tab and do not
        // grow it.
        remarksPane.setViewportView(remarksArea);
    }
}
