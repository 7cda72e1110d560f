/*
 * Shows a read-only stocktake stock list in an internal frame, with quantities, values and totals
 * for one stocktake, grouped by the choice in a combo box. buildComponents defines the dataSet
 * columns, their pick lists, the totals columns and the footer labels bound to them. prepareData
 * collects lookup record sets and a system parameter, and prepared loads them into the pick-list
 * datasets and sets up the combo and the tree dataset. bindParent takes the parent key from the
 * caller's current row, and listEntity sends that key with the grouping code to the remote
 * Stocktake service. Changing the grouping runs applyGroupByColumns, which clears the rows, sets
 * column visibility and turns spread mode on or off.
 */
package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stocktake.intf.Stocktake;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Fields such as dataSet, listTable, tdDataSet, filterTree, sortItems, omitSortItems and the
 * toolbar buttons are not declared here, so they come from SingleDataSetFrame.
 */
@SuppressWarnings("unchecked")
public class StocktakeStockFrame extends SingleDataSetFrame {

    /**
     * diffOnlyCheck starts selected and is read by beforeRefresh; spreadOutCheck switches the
     * table to the tree view and is enabled only under the PRODUCT grouping.
     */
    private JCheckBox diffOnlyCheck, spreadOutCheck;

    private JLabel diffValueCaption, expdQtyCaption, actValueCaption, diffQtyCaption,
            groupByCaption;
    /**
     * Each label shows one of the four sum columns created in buildComponents, so the footer
     * totals follow the rows in dataSet.
     */
    private JdbLabel diffQtyField, diffValueField, expdQtyField, actQtyField;
    private JPanel footerSpacer;
    private JComboBox groupByCombo;
    /**
     * Lookup datasets that back the pick lists in buildComponents; prepared fills them from the
     * record sets gathered in prepareData.
     */
    private StorageDataSet specDataSet, editionDataSet, colorDataSet,
            brandDataSet, prodCatDataSet;

    /**
     * Wraps dataSet while spread mode is on; its value and expanded-key settings are made in
     * prepared and its key columns in applyGroupByColumns.
     */
    private com.borland.dx.dataset.TdDataSet treeDataSet;

    /**
     * Semicolon-separated column names that follow PROD_CLS_CODE in the tree's first key column;
     * prepared seeds it and may pass it to DocProductClassColumnsExtender.
     */
    private StringBuffer keyColumnList = new StringBuffer();
    /**
     * Keeps the columns in the order they are handed to dataSet.setColumns.
     */
    private ArrayList<Column> columnList = new ArrayList<Column>();
    /**
     * Stays null until bindParent sets it to {UNIT_ID, STT_NUM}; listEntity passes it to listStock
     * as is.
     */
    private Object parentKey = null;
    /**
     * Starts as a private list; bindParent swaps in the caller's shared list, from which the close
     * listener removes this frame.
     */
    private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();
    /**
     * Raw text of STOCK_QUERY_PROPERTY_FIELDS, read as ";"-separated "NAME=VALUE" pairs in
     * prepared.
     */
    private String queryPropertyFields;
    /**
     * Value of the PROD_CLS pair in queryPropertyFields; applyGroupByColumns splits it on "+" into
     * column entries.
     */
    private String prodClsFilter;

    /**
     * With spreadMode on, the tree wraps dataSet, becomes tdDataSet and feeds the table; with it
     * off, tdDataSet is cleared and the table reads dataSet directly.
     */
    private void switchSpreadMode(boolean spreadMode) {
        if (spreadMode) {
            treeDataSet.setDataSet(dataSet);
            tdDataSet = treeDataSet;
            listTable.setDataSet(treeDataSet);
        } else {
            tdDataSet = null;
            listTable.setDataSet(dataSet);
        }
        // Moving to the dataset's own current row after rebinding lines up the table cursor with
        // the dataset it now shows before the status line is redrawn.
        listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
        showStatus();
    }

    public StocktakeStockFrame() {
        super();
        setBounds(0, 0, 500, 375);
        try {
            // A failure while building is printed and swallowed, so the frame is still packed with
            // whatever was built.
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
        // After bindParent this removes the frame from the caller's shared list; before it, only
        // the frame's own list is touched.
        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                openFrames.remove(StocktakeStockFrame.this);
            }
        });
    }

    @Override
    protected Object prepareData() throws Exception {
        // Rows are identified by product code plus location, matching the two key columns given
        // here.
        entityClass = Stocktake.class;
        keyColumns = new String[] { "PROD_CODE", "LOC_NUM" };

        // prepared reads this array by position, so reordering or inserting entries means changing
        // its indexes too.
        Object[] data = new Object[] {
                ColorHelper.getRecordSet(),
                SpecHelper.getRecordSet(),
                SpecHelper.getSpecValues(),
                SpecHelper.getSpecCaptions(),
                SpecHelper.getDefaultSpecNumber(),
                SysCodeHelper.getRecordSet("EDITION"),
                SysCodeHelper.getRecordSet("PROD_GRP_BY"),
                ProductCategoryHelper.getRecordSet(), BrandHelper.getRecordSet(),
                ProductCategoryHelper.getRecordSet() };
        // Kept in a field rather than in the returned array; prepared parses it after loading the
        // colour and spec lookups.
        queryPropertyFields = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");
        return data;
    }

    @Override
    protected void prepared(Object data) {
        Object[] objects = (Object[]) data;
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) objects[0]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) objects[1]);

        // 读单据属性栏位
        if(queryPropertyFields != null && queryPropertyFields.length() > 0) {
            // Example: "X=1;PROD_CLS=A+B" splits into "X=1" and "PROD_CLS=A+B", and only the
            // second sets prodClsFilter to "A+B".
            String[] queryPropertyFieldArray = queryPropertyFields.split(";");
            for(String field : queryPropertyFieldArray) {
                String[] tmp = field.split("=");
                // Names match without regard to case; pairs without "=" are skipped, and if
                // PROD_CLS appears more than once the last value wins.
                if(tmp.length >= 2 && tmp[0].equalsIgnoreCase("PROD_CLS")) {
                    prodClsFilter = tmp[1];
                }
            }
        }

        // These columns make up the product-class key level of the tree, after PROD_CLS_CODE.
        keyColumnList.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;QTY_DIGIT");
        if(prodClsFilter != null && prodClsFilter.length() > 0) {
            // Called only when a PROD_CLS filter is configured; it receives dataSet and
            // keyColumnList with PROD_CAT_NAME as the last argument.
            DocProductClassColumnsExtender.extend(prodClsFilter, dataSet, keyColumnList, "PROD_CAT_NAME");
        }

        Vector items = new Vector();
        // The blank first entry offsets every code by one, so index 0 means no grouping.
        items.add(new CodeValue("", ""));
        int groupByIndex = 0;
        for (int i = 0; i < ((RecordSet) objects[6]).recordCount(); i++) {
            if (((RecordSet) objects[6]).getRecord(i).getField("CODE")
                    .getString().equals("PRODUCT")) {
                // The +1 makes up for the blank entry: with codes PROD_CLS then PRODUCT the list
                // is "", PROD_CLS, PRODUCT and groupByIndex becomes 2. Without a PRODUCT code it
                // stays 0.
                groupByIndex = i + 1;
            }
            items.add(new CodeValue(((RecordSet) objects[6]).getRecord(i)
                    .getField("CODE").getString(), ((RecordSet) objects[6])
                    .getRecord(i).getField("DESCRIPTION").getString()));
        }
        groupByCombo.setModel(new javax.swing.DefaultComboBoxModel(items));
        // If this changes the selection, the combo's item listener runs applyGroupByColumns, which
        // sets the columns for the default grouping.
        groupByCombo.setSelectedIndex(groupByIndex);

        // Header layout comes from SpecHelper, and SPEC_GRP_ID picks the header group for each
        // row.
        listTable.setMultiLineHeaderMode(SpecHelper
                .getSpecHeaderMode());
        listTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        listTable.setHeaderGroupMap(SpecHelper
                .getSpecGroupMap());
        listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // The three quantity columns are the tree's value columns; the other columns are left to
        // the key settings made in applyGroupByColumns.
        treeDataSet.setValueColumns(new String[] { "EXPD_QTY=#S", "ACT_QTY=#S", "DIFF_QTY=#S" });
        treeDataSet.setEnabledValueColumns(new String[] { "EXPD_QTY", "ACT_QTY", "DIFF_QTY" });
        // Spreading uses SPEC_NUM as the expanded key, laid out by column, with its values,
        // captions and default value from SpecHelper's entries in prepareData.
        treeDataSet.setExpandedKeyValues((ArrayList) objects[2]);
        treeDataSet.setExpandedKeyCaptions((HashMap) objects[3]);
        treeDataSet.setExpandedKeyName("SPEC_NUM");
        treeDataSet.setArrangeType(com.borland.dx.dataset.TdArrangeType.byColumn);
        treeDataSet.setDefaultExpandedKeyValue((com.borland.dx.dataset.Variant) objects[4]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) objects[5]);
        // objects[9] fills the category pick list for PROD_CAT_NAME.
        DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) objects[8]);
        DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) objects[9]);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder relatedKey = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "STOCKTAKE_VIEW", Global.UNKNOWN_ID, relatedKey);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    @Override
    protected boolean beforeRefresh() {
        // Example tree when the box is checked: root AND holds an OR of (EXPD_QTY != ACT_QTY) and
        // (EXPD_QTY != 0 AND ACT_QTY ISN), followed by the user's earlier conditions.
        if (diffOnlyCheck.isSelected()) {
            // The earlier conditions are saved before setRoot replaces the root, so they can be
            // hung back under the new AND root at the end.
            ConditionTree copyTree = filterTree.isEmpty() ? null
                    : filterTree.derive(filterTree.getRoot());
            filterTree.setRoot(new ConditionJointNode("AND"));
            ConditionJointNode orNode = new ConditionJointNode("OR");
            filterTree.addChildLast(filterTree.getRoot(), orNode);
            ConditionLeafNode leaf = new ConditionLeafNode("EXPD_QTY",
                    101, "!=");
            // setExpression makes the leaf compare EXPD_QTY to the ACT_QTY column rather than to a
            // literal.
            leaf.setExpression("ACT_QTY");
            filterTree.addChildLast(orNode, leaf);
            ConditionJointNode andNode = new ConditionJointNode("AND");
            filterTree.addChildLast(orNode, andNode);
            leaf = new ConditionLeafNode("EXPD_QTY",
                    1, "!=");
            leaf.setNumber(java.math.BigDecimal.ZERO);
            filterTree.addChildLast(andNode, leaf);
            leaf = new ConditionLeafNode("ACT_QTY",
                    101, "ISN");
            filterTree.addChildLast(andNode, leaf);
            // With no earlier conditions, the new root holds only the difference test.
            if (copyTree != null) {
                filterTree.addChildLast(filterTree.getRoot(), copyTree, copyTree
                        .getRoot());
            }
            filterTree.shear();
        }
        return super.beforeRefresh();
    }

    @Override
    protected Object listEntity(Object key) throws Exception {
        VariantHolder entityVector = new VariantHolder();
        // Starts with an empty record set, so a successful call with no rows still returns a
        // record set rather than null.
        entityVector.value = new com.jalratro.econnect.dataformat.TransientRecordSet();
        // The selected code goes to the server under the "PRODUCT" key; the blank entry sends an
        // empty string.
        String groupByValue = ((CodeValue) groupByCombo.getSelectedItem()).code
                .toString();
        HashMap params = new HashMap();
        params.put("PRODUCT", groupByValue);
        VariantHolder errorText = new VariantHolder();
        // A new proxy and stub are created on the default consumer's session for each call.
        RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession());
        Stocktake stub = proxy.newStub(Stocktake.class);
        // A false result becomes a RemoteException whose message is the server's error text.
        if (!stub.listStock(parentKey, params, key, entityVector, errorText)) {
            throw new RemoteException((String) errorText.value);
        }
        return entityVector.value;
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        // Refilters dataSet each time the status is shown, which includes every spread-mode
        // switch.
        dataSet.refilter();
    }

    /**
     * Must run before the list is fetched, since it sets parentKey from the caller's current row.
     */
    public void bindParent(ArrayList<JInternalFrame> openFrames,
            StorageDataSet dataSet) {
        // Adopts the caller's list, so the close listener in the constructor removes this frame
        // from that shared list.
        this.openFrames = openFrames;
        this.openFrames.add(this);
        Workbench.workArea.add(this);

        parentKey = new Object[] { dataSet.getBigDecimal("UNIT_ID"),
                dataSet.getString("STT_NUM") };
        show();
    }

    // Rebuilds column visibility, sort items and spread-out keys for the selected grouping.
    private void applyGroupByColumns() {
        // The table and tree are detached and the rows dropped first, since the rows fetched for
        // the old grouping don't match the new columns; setModified(false) keeps the cleared rows
        // from counting as an unsaved change.
        listTable.setDataSet(null);
        treeDataSet.setDataSet(null);
        dataSet.empty();
        setModified(false);
        String groupByValue = ((CodeValue) groupByCombo.getSelectedItem()).code
                .toString();
        // PRODUCT shows almost every descriptive column and hides only PROD_CLS_CODE, since each
        // row is one product at one location.
        if (groupByValue.equals("PRODUCT")) {
            dataSet.getColumn("PROD_CODE").setVisible(1);
            dataSet.getColumn("PROD_NAME").setVisible(1);
            dataSet.getColumn("COLOR_CODE").setVisible(1);
            dataSet.getColumn("COLOR_NAME").setVisible(1);
            dataSet.getColumn("SPEC_NUM").setVisible(1);
            dataSet.getColumn("SPEC_NAME").setVisible(1);
            dataSet.getColumn("EDITION_DESC").setVisible(1);
            dataSet.getColumn("BRAND_NAME").setVisible(1);
            dataSet.getColumn("LOC_NUM").setVisible(1);
            dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            dataSet.getColumn("LST_PRICE").setVisible(1);
        } else if (groupByValue.equals("PROD_CLS")) {
            dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
            dataSet.getColumn("PROD_NAME").setVisible(1);
            dataSet.getColumn("EDITION_DESC").setVisible(1);
            dataSet.getColumn("BRAND_NAME").setVisible(1);
            dataSet.getColumn("LOC_NUM").setVisible(0);
            dataSet.getColumn("LST_PRICE").setVisible(1);
            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            dataSet.getColumn("COLOR_CODE").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
            dataSet.getColumn("SPEC_NUM").setVisible(0);
            dataSet.getColumn("SPEC_NAME").setVisible(0);
        } else if (groupByValue.equals("PROD_CAT")) {
            dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_NAME").setVisible(0);
            dataSet.getColumn("LOC_NUM").setVisible(0);
            dataSet.getColumn("LST_PRICE").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
            dataSet.getColumn("SPEC_NUM").setVisible(0);
            dataSet.getColumn("SPEC_NAME").setVisible(0);
            dataSet.getColumn("EDITION_DESC").setVisible(0);
            dataSet.getColumn("BRAND_NAME").setVisible(0);
            dataSet.getColumn("COLOR_CODE").setVisible(0);
        } else if (groupByValue.equals("PROD_COLOR")) {
            dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
            dataSet.getColumn("COLOR_CODE").setVisible(1);
            dataSet.getColumn("PROD_NAME").setVisible(1);
            dataSet.getColumn("COLOR_NAME").setVisible(1);
            dataSet.getColumn("EDITION_DESC").setVisible(0);
            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            dataSet.getColumn("BRAND_NAME").setVisible(1);
            dataSet.getColumn("LOC_NUM").setVisible(0);
            dataSet.getColumn("LST_PRICE").setVisible(1);
            dataSet.getColumn("SPEC_NUM").setVisible(0);
            dataSet.getColumn("SPEC_NAME").setVisible(0);
        } else if (groupByValue.equals("PROD_SPEC")) {
            dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
            dataSet.getColumn("PROD_NAME").setVisible(1);
            dataSet.getColumn("SPEC_NUM").setVisible(1);
            dataSet.getColumn("SPEC_NAME").setVisible(1);
            dataSet.getColumn("EDITION_DESC").setVisible(0);
            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            dataSet.getColumn("LOC_NUM").setVisible(0);
            dataSet.getColumn("LST_PRICE").setVisible(1);
            dataSet.getColumn("BRAND_NAME").setVisible(1);
            dataSet.getColumn("COLOR_CODE").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
        } else if (groupByValue.equals("BRAND")) {
            dataSet.getColumn("BRAND_NAME").setVisible(1);
            dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
            dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_NAME").setVisible(0);
            dataSet.getColumn("LOC_NUM").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
            dataSet.getColumn("SPEC_NUM").setVisible(0);
            dataSet.getColumn("SPEC_NAME").setVisible(0);
            dataSet.getColumn("EDITION_DESC").setVisible(0);
            dataSet.getColumn("LST_PRICE").setVisible(0);
            dataSet.getColumn("COLOR_CODE").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
        } else {
            // The blank entry and any other code, such as PROD_CAT@3, hide every descriptive
            // column; the PROD_CLS filter loop below may show one again.
            dataSet.getColumn("BRAND_NAME").setVisible(0);
            dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_NAME").setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
            dataSet.getColumn("LOC_NUM").setVisible(0);
            dataSet.getColumn("LST_PRICE").setVisible(0);
            dataSet.getColumn("COLOR_CODE").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
            dataSet.getColumn("SPEC_NUM").setVisible(0);
            dataSet.getColumn("SPEC_NAME").setVisible(0);
            dataSet.getColumn("EDITION_DESC").setVisible(0);
        }
        if (prodClsFilter != null && prodClsFilter.length() > 0) {
            // Each "+"-separated entry names a column, optionally as "TABLE.COLUMN" or as
            // "PROD_CAT_ID@n" with an optional "{...}" suffix.
            String[] prodClsFilterArray = prodClsFilter.split("\\+");
            for (String tmp : prodClsFilterArray) {
                // && binds tighter than ||, so an entry is shown for PRODUCT always, for PROD_CLS,
                // PROD_SPEC and PROD_COLOR only if it doesn't start with "PRODUCT.", and hidden
                // otherwise.
                boolean b = groupByValue.equals("PRODUCT")
                        || (groupByValue.equals("PROD_CLS")
                        || groupByValue.equals("PROD_SPEC")
                        || groupByValue.equals("PROD_COLOR"))
                        && !tmp.startsWith("PRODUCT.");
                String m;
                // Only the text after the first "." names the column; "PRODUCT.COLOR_ID" gives
                // COLOR_ID, and an entry without a dot is used whole.
                int i = tmp.indexOf(".");
                if (i < 0) {
                    m = tmp;
                } else {
                    m = tmp.substring(i + 1);
                }
                // Example: "PROD_CAT_ID@3{x}" reads 3 between "@" and "{", names the column
                // PROD_CAT_ID_3 and also shows it under the PROD_CAT@3 grouping. A non-numeric
                // part between "@" and "{" throws NumberFormatException.
                if (tmp.startsWith("PROD_CAT_ID@")) {
                    int n;
                    if (tmp.contains("{") && tmp.contains("}")) {
                        n = tmp.indexOf("{");
                    } else {
                        n = tmp.length();
                    }
                    int c = Integer.parseInt(tmp.substring(tmp.indexOf("@") + 1, n));
                    m = "PROD_CAT_ID_" + c;
                    b = b ? b : groupByValue.equals("PROD_CAT@" + c);
                }
                // Entries naming a column that dataSet lacks are skipped.
                Column col = dataSet.hasColumn(m);
                if (col != null) {
                    // If a column's pick list writes only to m, that display column is toggled
                    // instead; the last match wins, so COLOR_ID ends up toggling COLOR_NAME rather
                    // than COLOR_CODE.
                    for (int c = 0; c < dataSet.getColumnCount(); c++) {
                        Column col1 = dataSet.getColumn(c);
                        if (col1.getPickList() != null
                                && col1.getPickList().getDestinationColumns().length == 1
                                && col1.getPickList().getDestinationColumns()[0].equals(m)) {
                            col = col1;
                        }
                    }
                    col.setVisible(b ? 1 : 0);
                }
            }
        }
        // Sort items are rebuilt from the dataset's columns after the visibility pass and handed
        // to the sort list panel.
        sortItems.clear();
        SortItemsHelper.load(sortItems, dataSet, omitSortItems);
        sortListPanel.setItems(sortItems);
        if (groupByValue.equals("PRODUCT")) {
            // Tree key columns are set only for PRODUCT, the one grouping whose rows carry
            // product, colour, location, spec and edition.
            treeDataSet.setKeyColumns(new String[] {
                    "PROD_CLS_CODE:*=" + keyColumnList.toString(),
                    "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "LOC_NUM:#*=LOC_ID",
                    "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                    "EDITION:#*=EDITION_DESC" });
            spreadOutCheck.setEnabled(true);
        } else {
            spreadOutCheck.setEnabled(false);
        }
        // The table was detached above, so this call always binds it again: to the tree when
        // spreading is enabled and checked, otherwise to dataSet.
        switchSpreadMode(spreadOutCheck.isEnabled()
                && spreadOutCheck.isSelected());
        listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
    }

    private void buildComponents() throws Exception {
        // The lookup datasets must exist before the pick lists below refer to them.
        colorDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        prodCatDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();

        // Each setModel names a TABLE.COLUMN pair; the hidden ID columns hold the keys that the
        // pick lists and tree key columns match on.
        Column prodId = new Column();
        prodId.setModel("STT_STK.PROD_ID");
        prodId.setVisible(0);
        Column prodCode = new Column();
        prodCode.setModel("PRODUCT.PROD_CODE");
        prodCode.setEditable(false);
        Column prodClsId = new Column();
        prodClsId.setVisible(0);
        prodClsId.setScale(0);
        prodClsId.setModel("PROD_CLS.PROD_CLS_ID");
        Column prodClsCode = new Column();
        prodClsCode.setVisible(0);
        prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
        Column prodClsName = new Column();
        prodClsName.setModel("PROD_CLS.PROD_NAME");
        Column specGrpId = new Column();
        specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        specGrpId.setVisible(0);
        Column qtyDigit = new Column();
        qtyDigit.setModel("PROD_CLS.QTY_DIGIT");
        qtyDigit.setVisible(0);
        Column colorId = new Column();
        colorId.setModel("PRODUCT.COLOR_ID");
        colorId.setVisible(0);
        Column colorCode = new Column();
        colorCode.setModel("COLOR.COLOR_CODE");
        // Matches the row's COLOR_ID against colorDataSet's COLOR_ID and shows COLOR_CODE;
        // COLOR_NAME below uses the same key, which is why filter entries naming COLOR_ID toggle a
        // display column.
        colorCode.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        colorCode.setVisible(0);
        Column colorName = new Column();
        colorName.setModel("COLOR.COLOR_NAME");
        colorName.setEditable(false);
        colorName.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        Column specId = new Column();
        specId.setModel("PRODUCT.SPEC_ID");
        specId.setVisible(0);
        Column specCode = new Column();
        specCode.setModel("SPEC.SPEC_CODE");
        specCode.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        specCode.setVisible(0);
        Column specNum = new Column();
        specNum.setModel("SPEC.SPEC_NUM");
        specNum.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        specNum.setVisible(0);
        Column specName = new Column();
        specName.setModel("SPEC.SPEC_NAME");
        specName.setEditable(false);
        specName.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        Column edition = new Column();
        edition.setModel("PRODUCT.EDITION");
        edition.setVisible(0);
        Column editionDesc = new Column();
        editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        editionDesc.setEditable(false);
        // Edition descriptions come from the EDITION system codes: the row's EDITION value is
        // matched against CODE and DESCRIPTION is shown.
        editionDesc.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));
        // Both category columns start hidden; applyGroupByColumns shows the name for most
        // groupings.
        Column prodCatId = new Column();
        prodCatId.setVisible(0);
        prodCatId.setModel("PROD_CAT.PROD_CAT_ID");
        Column prodCatName = new Column();
        prodCatName.setVisible(0);
        prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");
        prodCatName.setPickList(new PickListDescriptor(prodCatDataSet,
                new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" },
                new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        Column brandId = new Column();
        brandId.setVisible(0);
        brandId.setModel("PROD_CLS.BRAND_ID");
        Column brandName = new Column();
        brandName.setModel("BRAND.BRAND_NAME");
        brandName.setPickList(new PickListDescriptor(brandDataSet,
                new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
                new String[] { "BRAND_ID" }, "BRAND_NAME", true));
        brandName.setVisible(0);
        Column locId = new Column();
        locId.setModel("WAREH_LOC.LOC_ID");
        locId.setVisible(0);
        Column locNum = new Column();
        locNum.setModel("WAREH_LOC.LOC_NUM");
        Column lstPrice = new Column();
        lstPrice.setModel("PROD_CLS.LST_PRICE");
        lstPrice.setEditable(false);
        Column expdQty = new Column();
        expdQty.setModel("STT_STK.EXPD_QTY");
        Column actQty = new Column();
        actQty.setModel("STT_STK.ACT_QTY");
        Column diffQty = new Column();
        diffQty.setModel("STT_STK.DIFF_QTY");
        Column expdLstVal = new Column();
        expdLstVal.setModel("STT_STK.EXPD_LST_VAL");
        Column actLstVal = new Column();
        actLstVal.setModel("STT_STK.ACT_LST_VAL");
        Column diffLstVal = new Column();
        diffLstVal.setModel("STT_STK.DIFF_LST_VAL");
        // Totals reuse the STT_STK model but are renamed and given a sum aggregate with no
        // grouping columns, so each holds one sum over dataSet's rows for the footer labels.
        Column ttlActQty = new Column();
        ttlActQty.setModel("STT_STK.ACT_QTY");
        ttlActQty.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "ACT_QTY", new com.borland.dx.dataset.SumAggOperator()));
        ttlActQty.setColumnName("TTL_ACT_QTY");
        ttlActQty.setCalcType(2);
        ttlActQty.setVisible(0);
        Column ttlExpdQty = new Column();
        ttlExpdQty.setModel("STT_STK.EXPD_QTY");
        ttlExpdQty.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "EXPD_QTY", new com.borland.dx.dataset.SumAggOperator()));
        ttlExpdQty.setCalcType(2);
        ttlExpdQty.setColumnName("TTL_EXPD_QTY");
        ttlExpdQty.setVisible(0);
        Column ttlDiffQty = new Column();
        ttlDiffQty.setModel("STT_STK.DIFF_QTY");
        ttlDiffQty.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "DIFF_QTY", new com.borland.dx.dataset.SumAggOperator()));
        ttlDiffQty.setCalcType(2);
        ttlDiffQty.setColumnName("TTL_DIFF_QTY");
        ttlDiffQty.setVisible(0);
        Column ttlDiffLstVal = new Column();
        ttlDiffLstVal.setModel("STT_STK.DIFF_LST_VAL");
        ttlDiffLstVal.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "DIFF_LST_VAL", new com.borland.dx.dataset.SumAggOperator()));
        ttlDiffLstVal.setCalcType(2);
        ttlDiffLstVal.setColumnName("TTL_DIFF_LST_VAL");
        ttlDiffLstVal.setVisible(0);
        // Column order in dataSet follows this list, and applyGroupByColumns looks up every name
        // it toggles among these columns.
        columnList.addAll(Arrays.asList(prodId, prodCode, prodClsId, prodClsCode,
                prodClsName, qtyDigit, specGrpId, colorId, colorCode, colorName,
                specId, specCode, specNum, specName, edition, editionDesc,
                prodCatId, prodCatName, brandId, brandName, locId, locNum,
                lstPrice, expdQty, actQty, diffQty, expdLstVal, actLstVal,
                diffLstVal, ttlExpdQty, ttlActQty, ttlDiffQty, ttlDiffLstVal));
        dataSet.setColumns(columnList.toArray(new Column[0]));
        // Created after the columns exist and left unbound until switchSpreadMode attaches it to
        // dataSet.
        treeDataSet = new com.borland.dx.dataset.TdDataSet();

        setTitle(DataModel.getDefault().getCaption("STT_STK"));
        listTablePane.setPreferredSize(new java.awt.Dimension(listTable
                .getRowHeight() * 40, listTable.getRowHeight() * 18));
        // The edit buttons are hidden because checkPrivileges turns off insert, modify and delete.
        deleteButton.setVisible(false);
        newButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        // Also hides the toolbar component that sits right after cancelButton.
        mainToolBar.getComponent(
                mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
                false);

        spreadOutCheck = new JCheckBox();
        spreadOutCheck.addActionListener(new ListSpreadedCheckActionListener());
        spreadOutCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        mainToolBar.add(spreadOutCheck);
        mainToolBar.addSeparator();

        diffOnlyCheck = new JCheckBox();
        // Starts checked, so the first refresh shows only rows that beforeRefresh's difference
        // filter keeps.
        diffOnlyCheck.setSelected(true);
        diffOnlyCheck.setText(java.text.MessageFormat.format(DataModel
                .getDefault().getCaption("DISPLAY_ONLY"), DataModel
                .getDefault().getCaption("DIFFERENCE")));
        mainToolBar.add(diffOnlyCheck);

        {
            java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
            // The 5-pixel outer columns pad the caption and combo, which sit in columns 1 and 2.
            layout.columnWidths = new int[] { 5, 0, 0, 5 };
            layout.rowHeights = new int[] { 0, 5 };
            filterModePanel.setLayout(layout);
        }
        {
            groupByCaption = new javax.swing.JLabel();
            filterModePanel.add(groupByCaption,
                    new java.awt.GridBagConstraints(1, 0, 1, 1, 0, 0,
                            java.awt.GridBagConstraints.WEST,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
            groupByCaption.setText(java.text.MessageFormat.format(DataModel
                    .getDefault().getLabel("GROUP_BY"), DataModel.getDefault()
                    .getCaption("PRODUCT")));
        }
        {
            groupByCombo = new JComboBox();
            groupByCombo.addItemListener(new ProductFilterComboItemListener());
            // An eight-letter prototype fixes the combo's preferred width whatever the code
            // descriptions are.
            groupByCombo.setPrototypeDisplayValue(com.jalratro.econnect.util.StringUtilities.stringOfChar('A',8));
            filterModePanel.add(groupByCombo,
                    new java.awt.GridBagConstraints(2, 0, 1, 1, 1, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.HORIZONTAL,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
        {
            java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
            // Caption and value pairs sit in columns 1-2, 4-5, 7-8 and 10-11 with 5-pixel gaps
            // between them; column 12 holds the spacer.
            layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
                    0, 5 };
            footerExtendedPanel.setLayout(layout);
        }
        {
            expdQtyCaption = new javax.swing.JLabel();
            expdQtyCaption.setText(java.text.MessageFormat.format(DataModel
                    .getDefault().getLabel("TTL_QTY_OF"), DataModel
                    .getDefault().getCaption("EXPECTATION")));
            footerExtendedPanel.add(expdQtyCaption,
                    new java.awt.GridBagConstraints(1, 0, 1, 1, 0, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
        {
            expdQtyField = new JdbLabel();
            // "0" shows until the bound total column supplies a value.
            expdQtyField.setText("0");
            expdQtyField.setDataSet(dataSet);
            expdQtyField.setColumnName("TTL_EXPD_QTY");
            footerExtendedPanel.add(expdQtyField,
                    new java.awt.GridBagConstraints(2, 0, 1, 1, 0, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
        {
            actValueCaption = new javax.swing.JLabel();
            // The ACTUAL_VALUE caption is first formatted with an empty argument, and the result
            // fills TTL_QTY_OF's placeholder.
            actValueCaption.setText(java.text.MessageFormat.format(DataModel
                    .getDefault().getLabel("TTL_QTY_OF"), java.text.MessageFormat.format(DataModel
                    .getDefault().getCaption("ACTUAL_VALUE"), "")));
            footerExtendedPanel.add(actValueCaption,
                    new java.awt.GridBagConstraints(4, 0, 1, 1, 0, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
        {
            actQtyField = new JdbLabel();
            actQtyField.setText("0");
            actQtyField.setDataSet(dataSet);
            actQtyField.setColumnName("TTL_ACT_QTY");
            footerExtendedPanel.add(actQtyField,
                    new java.awt.GridBagConstraints(5, 0, 1, 1, 0, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
        {
            diffQtyCaption = new javax.swing.JLabel();
            diffQtyCaption.setText(java.text.MessageFormat.format(DataModel
                    .getDefault().getLabel("TTL_QTY_OF"), DataModel
                    .getDefault().getCaption("DIFFERENCE")));
            footerExtendedPanel.add(diffQtyCaption,
                    new java.awt.GridBagConstraints(7, 0, 1, 1, 0, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
        {
            diffQtyField = new JdbLabel();
            diffQtyField.setText("0");
            diffQtyField.setDataSet(dataSet);
            diffQtyField.setColumnName("TTL_DIFF_QTY");
            footerExtendedPanel.add(diffQtyField,
                    new java.awt.GridBagConstraints(8, 0, 1, 1, 0, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
        {
            diffValueCaption = new javax.swing.JLabel();
            diffValueCaption.setText(java.text.MessageFormat.format(DataModel
                    .getDefault().getLabel("TTL_VAL_OF"), DataModel
                    .getDefault().getCaption("DIFFERENCE")));
            footerExtendedPanel.add(diffValueCaption,
                    new java.awt.GridBagConstraints(10, 0, 1, 1, 0, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
        {
            diffValueField = new JdbLabel();
            diffValueField.setText("0");
            diffValueField.setDataSet(dataSet);
            diffValueField.setColumnName("TTL_DIFF_LST_VAL");
            footerExtendedPanel.add(diffValueField,
                    new java.awt.GridBagConstraints(11, 0, 1, 1, 0, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
        {
            footerSpacer = new javax.swing.JPanel();
            // The spacer's weightx of 1 takes up the extra footer width, so the totals stay packed
            // to the left.
            footerExtendedPanel.add(footerSpacer,
                    new java.awt.GridBagConstraints(12, 0, 1, 1, 1, 0,
                            java.awt.GridBagConstraints.CENTER,
                            java.awt.GridBagConstraints.NONE,
                            new java.awt.Insets(0, 0, 0, 0), 0, 0));
        }
    }

    /**
     * Switches spread mode when the checkbox is clicked, but only once any pending edit on the
     * shown dataset has been posted.
     */
    private class ListSpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                listTable.getDataSet().post();
            } catch (DataSetException x) {
                // On a failed post the checkbox is set back, so it keeps matching the view that is
                // still shown.
                spreadOutCheck.setSelected(!spreadOutCheck.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners()
                            .dispatch(
                                    new ExceptionEvent(dataSet, listTable, x));
                } else {
                    // actionPerformed declares no checked exceptions, so DataSetException is
                    // unchecked and rethrowing it here needs no throws clause.
                    throw x;
                }
                return;
            }
            switchSpreadMode(spreadOutCheck.isSelected());
        }
    }

    private class ProductFilterComboItemListener implements ItemListener {
        /**
         * Doesn't check e.getStateChange(), so it runs on both the deselect and the select event
         * of one change; both passes read the combo's current item and give the same layout.
         */
        public void itemStateChanged(ItemEvent e) {
            applyGroupByColumns();
        }
    }
}
