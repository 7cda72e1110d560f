/*
 * Builds a read-only report window that lists stock rows with quantities, cost and an extra
 * computed column "CHP", fetched from a remote StockCheapenEvaluation service. Two combo boxes
 * choose how rows are grouped by warehouse and by product. Each change of grouping switches which
 * descriptive columns get visibility 1, rebuilds the sort list and empties the listed rows.
 * prepareData loads the lookup record sets that prepared turns into pick-list data sets and combo
 * items, and listEntity sends the two selected grouping codes with the user's conditions to the
 * service. Insert, modify and delete are turned off, and their toolbar buttons are hidden.
 */
package com.jalratro.crosslink.finance.costing.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.costing.intf.StockCheapenEvaluation;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Report frame on SingleDataSetFrame; all editing rights are false, so it only lists rows through
 * listEntity.
 */
public class StockCheapenEvaluationFrame extends SingleDataSetFrame {
    /**
     * Lookup data sets behind the pick lists of the brand, color, spec and edition columns; they
     * are empty until prepared loads them.
     */
    private StorageDataSet brandDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet editionDataSet;

    /**
     * Filter-panel controls for the two grouping choices; each combo holds CodeValue items whose
     * code is read by the listeners and by listEntity.
     */
    private JLabel warehouseGroupLabel;
    private JComboBox warehouseGroupCombo;
    private JLabel productGroupLabel;
    private JComboBox productGroupCombo;

    /**
     * An exception thrown during setup is printed and not rethrown, so the frame is still packed
     * with whatever was built before the failure.
     */
    public StockCheapenEvaluationFrame() {
        try {
            this.initFrame();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    /**
     * Defines the columns of the list data set, lays out the grouping filter panel and hides the
     * editing buttons. The combos start empty here; prepared fills them.
     */
    private void initFrame() throws Exception {
        brandDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();

        // The descriptive columns start at visibility 0; the combo listeners later set 1 on the
        // ones that match the chosen grouping. Listeners and pickers find columns by names such as
        // WAREH_NUM and PROD_CODE, the field part of these model strings, so renaming a model
        // field means updating those lookups.
        Column dfscl_unit_id = new Column();
        dfscl_unit_id.setVisible(0);
        dfscl_unit_id.setModel("STB.FSCL_UNIT_ID");
        Column dfscl_unit_code = new Column();
        dfscl_unit_code.setVisible(0);
        dfscl_unit_code.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
        Column dfscl_unit_name = new Column();
        dfscl_unit_name.setVisible(0);
        dfscl_unit_name.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
        Column dunit_code = new Column();
        dunit_code.setVisible(0);
        dunit_code.setModel("SYS_UNIT.UNIT_CODE");
        Column dunit_name = new Column();
        dunit_name.setVisible(0);
        dunit_name.setModel("SYS_UNIT.UNIT_NAME");
        Column dwarehouse_id = new Column();
        dwarehouse_id.setVisible(0);
        dwarehouse_id.setModel("WAREH.WAREH_ID");
        Column dwarehouse_code = new Column();
        dwarehouse_code.setVisible(0);
        dwarehouse_code.setModel("WAREH.WAREH_NUM");
        Column dwarehouse_name = new Column();
        dwarehouse_name.setVisible(0);
        dwarehouse_name.setModel("WAREH.WAREH_NAME");
        Column dproduct_class_id = new Column();
        dproduct_class_id.setVisible(0);
        dproduct_class_id.setModel("PROD_CLS.PROD_CLS_ID");
        Column dproduct_class_code = new Column();
        dproduct_class_code.setVisible(0);
        dproduct_class_code.setModel("PROD_CLS.PROD_CLS_CODE");
        Column dproduct_id = new Column();
        dproduct_id.setVisible(0);
        dproduct_id.setModel("PRODUCT.PROD_ID");
        Column dproduct_code = new Column();
        dproduct_code.setVisible(0);
        dproduct_code.setModel("PRODUCT.PROD_CODE");
        Column dproduct_name = new Column();
        dproduct_name.setVisible(0);
        dproduct_name.setModel("PRODUCT.PROD_NAME");
        Column dproduct_category_id = new Column();
        dproduct_category_id.setVisible(0);
        dproduct_category_id.setModel("PROD_CAT.PROD_CAT_ID");
        Column dproduct_category_name = new Column();
        dproduct_category_name.setVisible(0);
        dproduct_category_name.setModel("PROD_CAT.PROD_CAT_NAME");
        Column dbrand_id = new Column();
        dbrand_id.setVisible(0);
        dbrand_id.setModel("BRAND.BRAND_ID");
        Column dbrand_name = new Column();
        dbrand_name.setVisible(0);
        // The brand name is shown from brandDataSet, matched on BRAND_ID, so names only resolve
        // after prepared has loaded that data set.
        dbrand_name.setPickList(new PickListDescriptor(brandDataSet,
            new String[] {"BRAND_ID"}, new String[] {"BRAND_NAME"},
            new String[] {"BRAND_ID"}, "BRAND_NAME", true));
        dbrand_name.setModel("BRAND.BRAND_NAME");

        Column dcolor_id = new Column();
        dcolor_id.setVisible(0);
        dcolor_id.setModel("COLOR.COLOR_ID");
        Column dcolor_code = new Column();
        // Color code and color name both look up colorDataSet by COLOR_ID, each showing a
        // different field of the same row.
        dcolor_code.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
            new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        dcolor_code.setVisible(0);
        dcolor_code.setModel("COLOR.COLOR_CODE");
        Column dcolor_name = new Column();
        dcolor_name.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
            new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        dcolor_name.setVisible(0);
        dcolor_name.setModel("COLOR.COLOR_NAME");
        Column dspec_id = new Column();
        dspec_id.setVisible(0);
        dspec_id.setModel("SPEC.SPEC_ID");
        Column dspec_name = new Column();
        dspec_name.setVisible(0);
        // Spec name is looked up in specDataSet by SPEC_ID.
        dspec_name.setPickList(new PickListDescriptor(specDataSet,
            new String[] {"SPEC_ID"},
            new String[] {"SPEC_NAME"},
            new String[] {"SPEC_ID"}, "SPEC_NAME", true));
        dspec_name.setModel("SPEC.SPEC_NAME");

        Column dedition = new Column();
        dedition.setModel("PRODUCT.EDITION");
        dedition.setVisible(0);
        Column dedition_desc = new Column();
        dedition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
        // Edition codes are matched on the lookup's CODE field and copied into this data set's
        // EDITION column, with DESCRIPTION shown. The lookup rows come from the EDITION system
        // codes loaded in prepared.
        dedition_desc.setPickList(new PickListDescriptor(editionDataSet,
            new String[] {"CODE"},
            new String[] {"DESCRIPTION"},
            new String[] {"EDITION"}, "DESCRIPTION", true));

        // Quantity and cost columns keep default visibility and are never switched by the
        // listeners.
        Column dstock_quantity = new Column();
        dstock_quantity.setModel("WAREH_STK.STK_ON_HAND");
        Column dquantity_on_hold = new Column();
        dquantity_on_hold.setModel("WAREH_STK.QTY_HLDN");
        Column dcostprice = new Column();
        dcostprice.setModel("STB_DTL.COST");

        // CHP has no model binding, unlike every other column; it is defined locally with width 8,
        // precision 12 and scale 4. prepared excludes it, with COST, from the condition and sort
        // items.
        Column chp = new Column();
        chp.setWidth(8);
        chp.setScale(4);

        chp.setPrecision(12);
        chp.setDataType(10);
        chp.setColumnName("CHP");
        chp.setCaption(DataModel.getDefault().getCaption("KEEP_FOR"));

        // The order of this array sets the column order of the list table.
        dataSet.setColumns(new Column[] {
            dfscl_unit_id,
            dfscl_unit_code,
            dfscl_unit_name,
            dunit_code,
            dunit_name,
            dwarehouse_id,
            dwarehouse_code,
            dwarehouse_name,
            dproduct_class_id,
            dproduct_class_code,
            dproduct_id,
            dproduct_code,
            dproduct_name,
            dproduct_category_id,
            dproduct_category_name,
            dbrand_id,
            dbrand_name,
            dcolor_id,
            dcolor_code,
            dcolor_name,
            dspec_id,
            dspec_name,

            dedition,
            dedition_desc,

            dstock_quantity,
            dquantity_on_hold,
            dcostprice,
	    chp
        });

        // The data set is opened with no rows; rows arrive only through listEntity.
        dataSet.open();

        // The STOCK_CHEAPEN caption is substituted into the EVALUATION_OF pattern to form the
        // title.
        this.setTitle(MessageFormat.format(
            DataModel.getDefault().getCaption("EVALUATION_OF"),
            DataModel.getDefault().getCaption("STOCK_CHEAPEN")));

        // Sizes the table pane from the row height: 35 row heights wide and 16 high.
        listTablePane.setPreferredSize(new java.awt.Dimension(listTable.
                getRowHeight() * 35, listTable.getRowHeight() * 16));

        GridBagLayout labelLayout = new GridBagLayout();
        // Columns 0, 3 and 6 are 5-pixel gaps, so each label and combo pair sits at grid columns
        // 1-2 and 4-5. Row 1 is a 5-pixel spacer below the controls.
        labelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        labelLayout.rowHeights = new int[] {0, 5};
        filterModePanel.setLayout(labelLayout);

        this.warehouseGroupLabel = new JLabel();
        this.filterModePanel.add(this.warehouseGroupLabel,
                                 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.warehouseGroupLabel.setText(MessageFormat.format(
                DataModel.getDefault().getLabel("GROUP_OF"),
                DataModel.getDefault().getCaption("WAREH")));

        // A prototype of eight 'A' characters fixes the preferred width, so long descriptions do
        // not widen the combo. Its weightx of 1.0 lets it share spare width equally with the
        // product combo.
        this.warehouseGroupCombo = new JComboBox();

        this.warehouseGroupCombo.setPrototypeDisplayValue(StringUtilities.
                stringOfChar('A', 8));
        // This listener runs on every selection change, including the one prepared makes when
        // setting the default.
        this.warehouseGroupCombo.addItemListener(
                new StockCheapenEvaluationFrame.WareHouseGroupComboItemListener());
        this.filterModePanel.add(this.warehouseGroupCombo,
                                 new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.productGroupLabel = new JLabel();
        this.filterModePanel.add(this.productGroupLabel,
                                 new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.productGroupLabel.setText(MessageFormat.format(
                DataModel.getDefault().getLabel("GROUP_OF"),
                DataModel.getDefault().getCaption("PRODUCT")));

        this.productGroupCombo = new JComboBox();

        this.productGroupCombo.setPrototypeDisplayValue(StringUtilities.
                stringOfChar('A', 8));
        // The product combo is built the same way, with its own listener for product grouping.
        this.productGroupCombo.addItemListener(
                new StockCheapenEvaluationFrame.ProductFilterComboItemListener());
        this.filterModePanel.add(this.productGroupCombo,
                                 new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // Matches checkPrivileges, where insert, modify and delete are all false. The toolbar
        // component right after the cancel button is hidden with them.
        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.cancelButton.setVisible(false);
        this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.
                cancelButton) + 1).setVisible(false);
    }

    /**
     * Loads six lookup record sets. prepared reads them back by index, so the order here must
     * match: 0 color, 1 spec, 2 warehouse grouping codes, 3 product grouping codes, 4 edition
     * codes, 5 brand.
     */
    protected Object prepareData() throws Exception {
        RecordSet[] recordSets = new RecordSet[6];

        recordSets[0] = ColorHelper.getRecordSet();
        recordSets[1] = SpecHelper.getRecordSet();
        recordSets[2] = SysCodeHelper.getRecordSet("WAREH_GRP_BY");
        recordSets[3] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
        recordSets[4] = SysCodeHelper.getRecordSet("EDITION");
        recordSets[5] = BrandHelper.getRecordSet();

        return recordSets;
    }

    /**
     * Fills the lookup data sets and both grouping combos, then picks the default grouping for
     * each combo.
     */
    protected void prepared(Object data1) {
        RecordSet[] data = (RecordSet[]) data1;

        DataSetHelper.loadFromRecordSet(this.colorDataSet, data[0]);
        DataSetHelper.loadFromRecordSet(this.specDataSet, data[1]);

        // A blank CodeValue goes first, so combo index = record index + 1. The blank item's empty
        // code falls into each listener's final else branch.
        Vector items1 = new Vector();
        items1.add(new CodeValue("", ""));
        // The default warehouse grouping is the item whose code is WAREHOUSE. For codes
        // [FISCAL_UNIT, WAREHOUSE, WAREH_OWNER], WAREHOUSE is record 1 and combo index 2. If no
        // record has that code, index 0 (blank) stays; if several do, the last one wins.
        int dindex1 = 0;
        for (int codeIndex1 = 0; codeIndex1 < data[2].recordCount();
             ++codeIndex1) {
            if (data[2].getRecord(codeIndex1).getField("CODE").getString().equals("WAREHOUSE")) {
                dindex1 = codeIndex1 + 1;
            }
            items1.add(new CodeValue(data[2].getRecord(codeIndex1).getField(
                    "CODE").getString(),
                                     data[2].getRecord(codeIndex1).getField(
                    "DESCRIPTION").getString()));
        }
        this.warehouseGroupCombo.setModel(new DefaultComboBoxModel(items1));

        Vector items2 = new Vector();
        items2.add(new CodeValue("", ""));
        // Same search for the product grouping code PRODUCT, with the same +1 offset for the blank
        // item.
        int index2 = 0;
        for (int codeIndex2 = 0; codeIndex2 < data[3].recordCount();
             ++codeIndex2) {
            if (data[3].getRecord(codeIndex2).getField("CODE").getString().equals("PRODUCT")) {
                index2 = codeIndex2 + 1;
            }
            items2.add(new CodeValue(data[3].getRecord(codeIndex2).getField(
                    "CODE").getString(),
                                     data[3].getRecord(codeIndex2).getField(
                    "DESCRIPTION").getString()));
        }

        DataSetHelper.loadFromRecordSet(this.editionDataSet, data[4]);

        this.productGroupCombo.setModel(new DefaultComboBoxModel(items2));
        DataSetHelper.loadFromRecordSet(this.brandDataSet, data[5]);

        // Setting an index that differs from the current selection fires the item listeners, which
        // set column visibility for the default grouping and empty the list.
        this.warehouseGroupCombo.setSelectedIndex(dindex1);
        this.productGroupCombo.setSelectedIndex(index2);

        // Both conditions and sorting leave out COST and CHP; omitSortItems points to the same
        // array, so one change affects both.
        this.omitConditionItems = new String[] {"COST", "CHP"};
        this.omitSortItems = this.omitConditionItems;
    }

    /**
     * Only view access is checked against STOCK_CHEAPEN_EVALUATION; the other rights are fixed to
     * false whatever the user holds.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder priNumber = new VariantHolder();
        this.canView = SysUserPaHelper.validate(
                null,
                "STOCK_CHEAPEN_EVALUATION",
                Global.UNKNOWN_ID,
                priNumber);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

    /**
     * Attaches selection dialogs to the WAREH_NUM and PROD_CODE conditions, then rebuilds the sort
     * items from the data set minus omitSortItems.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(this.conditionItems,
            new String[] {"WAREH_NUM", "PROD_CODE"},
            new ConditionValuePickable() {
            // Returns true and stores the result only when a dialog returned rows: a String when
            // one row was picked, a String[] when several were. Other condition names leave picked
            // null and return false.
            public boolean pick(ConditionItem condition,
                                VariantHolder<Object> value) {
                Object picked = null;
                if (condition.name.equals("WAREH_NUM")) {
                    // The warehouse dialog is scoped by the session's OWNER_ID environment value.
                    // Each selected row's UNIT_NUM becomes a warehouse number condition value.
                    RecordSet rs = SysOwnerUnitSelectDialog.select(StockCheapenEvaluationFrame.this,
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                        "OWNER_ID"), "WH", null, false, true);
                    if (rs != null) {
                        // With three rows selected, for example, the value becomes a three-element
                        // array of their UNIT_NUM strings, in dialog order.
                        if (rs.recordCount() > 1) {
                            String[] rv = new String[rs.recordCount()];

                            for (int rix = 0; rix < rs.recordCount(); ++rix) {
                                rv[rix] = rs.getRecord(rix).getField("UNIT_NUM").
                                    getString();
                            }

                            picked = rv;
                        } else {
                            picked = rs.getRecord(0).getField("UNIT_NUM")
                                    .getString();
                        }
                    }
                } else if (condition.name.equals("PROD_CODE")) {
                    // The product dialog's selected rows give PROD_CODE values, using the same
                    // one-versus-many rule as the warehouse branch.
                    RecordSet rs = ProductSelectDialog.select(
                        StockCheapenEvaluationFrame.this, null, false, false);

                    if (rs != null) {
                        if (rs.recordCount() > 1) {
                            String[] rv = new String[rs.recordCount()];

                            for (int rix = 0; rix < rs.recordCount();
                                 ++rix) {
                                rv[rix] =
                                    rs.getRecord(rix).
                                    getField(
                                "PROD_CODE").getString();
                            }

                            picked = rv;
                        } else {
                            picked =
                                    rs.getRecord(0).getField("PROD_CODE").
                                    getString();
                        }
                    }
                }

                // The holder keeps its previous value when nothing was picked
                if (picked != null) {
                    value.value = picked;
                }
                // The boolean result tells the caller whether the holder was updated.
                return picked != null;
            }
        });

        // The sort list is cleared before loading, so repeated calls do not add duplicate entries.
        this.sortItems.clear();
        SortItemsHelper.load(this.sortItems, this.dataSet,
                             this.omitSortItems);
        this.sortListPanel.setItems(this.sortItems);
    }

    /**
     * Runs the report on the server and returns the record set it fills. On failure, the message
     * the service leaves in priNumber becomes a RemoteException.
     */
    protected Object listEntity(Object conditionDataSet) throws Exception {
        VariantHolder priNumber = new VariantHolder();
        VariantHolder out = new VariantHolder();
        out.value = new TransientRecordSet();
        int pagecount = 1;

        // A new remote stub is made from the current session on each call.
        StockCheapenEvaluation eval = new RMIProxy(
                                              Consumer.
                                              getDefaultConsumer().
                                              getSession()).
                                      newStub(StockCheapenEvaluation.class);

        // Reads the code of the selected CodeValue in each combo; the blank item gives an empty
        // string.
        String owner = ((CodeValue) this.warehouseGroupCombo.
                        getSelectedItem()).code.toString();
        String grpbyprod = ((CodeValue) this.productGroupCombo.
                            getSelectedItem()).code.toString();

        // The service gets the grouping codes under the keys WAREHOUSE and PRODUCT. For example,
        // warehouse WAREH_OWNER with product BRAND sends {WAREHOUSE=WAREH_OWNER, PRODUCT=BRAND}.
        HashMap flags = new HashMap();
        flags.put("WAREHOUSE", owner);
        flags.put("PRODUCT", grpbyprod);

        // out.value is preset to an empty TransientRecordSet; whatever the holder contains after a
        // successful report is returned.
        if (eval.report(flags, conditionDataSet, out, priNumber)) {
            return out.value;
        }

        throw new RemoteException((String) priNumber.value);
    }

    /**
     * Changes which product-related columns get visibility 1 for the selected product grouping,
     * then resets sorting and the listed rows.
     */
    private class ProductFilterComboItemListener implements ItemListener {
        /**
         * Swing sends one event for the deselected item and one for the selected item. The code
         * reads the combo's current selection, not e.getItem(), so both runs give the same result.
         */
        public void itemStateChanged(ItemEvent e) {
            String value = ((CodeValue)StockCheapenEvaluationFrame.this.productGroupCombo.
                             getSelectedItem()).code.toString();
            // Product grouping: code, name and brand get visibility 1; class, category, color,
            // spec and edition get 0.
            if (value.equals("PRODUCT")) {
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_CODE").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_NAME").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_CLS_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CAT_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("SPEC_NAME").
                        setVisible(0);

                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION").setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);

                StockCheapenEvaluationFrame.this.dataSet.getColumn("BRAND_NAME").
                        setVisible(1);

            } else if (value.equals("PROD_CLS")) {
                // Class grouping: class code, product name and brand get visibility 1; product
                // code and the rest get 0.
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CLS_CODE").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_NAME").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CAT_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("SPEC_NAME").
                        setVisible(0);

                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION").setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);

                StockCheapenEvaluationFrame.this.dataSet.getColumn("BRAND_NAME").
                        setVisible(1);

            } else if (value.startsWith("PROD_CAT")) {
                // Matched with startsWith, so any code beginning with PROD_CAT takes this branch.
                // Only the category name gets visibility 1; brand is also set to 0 here.
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_CAT_NAME")
                        .setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CLS_CODE")
                        .setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_CODE")
                        .setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_CODE")
                        .setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("SPEC_NAME").
                        setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION").setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("BRAND_NAME").
                        setVisible(0);

            } else if (value.equals("PROD_COLOR")) {
                // Color grouping adds color code and name to the class-level columns, with brand
                // at visibility 1.
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CLS_CODE")
                        .setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_NAME").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_CODE")
                        .setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_NAME").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CAT_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("SPEC_NAME").
                        setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION").setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("BRAND_NAME").
                        setVisible(1);

            } else if (value.equals("PROD_SPEC")) {
                // Spec grouping adds spec name to the class-level columns, with brand at
                // visibility 1.
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CLS_CODE")
                        .setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_NAME").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("SPEC_NAME").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_CODE").
                        setVisible(0);

                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CAT_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_NAME").
                        setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION").setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("BRAND_NAME").
                        setVisible(1);

            } else if (value.equals("BRAND")) {
                // Brand grouping: only BRAND_NAME gets visibility 1.
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CAT_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CLS_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("SPEC_NAME").
                        setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION").setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("BRAND_NAME").
                        setVisible(1);
            } else {
                // The blank item and any unlisted code set every product-related column, brand
                // included, to 0.
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CLS_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("PROD_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "PROD_CAT_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("COLOR_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("SPEC_NAME").
                        setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION").setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);


                StockCheapenEvaluationFrame.this.dataSet.getColumn("BRAND_NAME").
                        setVisible(0);
            }

            // The sort items are rebuilt after the visibility changes so they follow the new
            // column setup.
            StockCheapenEvaluationFrame.this.sortItems.clear();
            SortItemsHelper.load(StockCheapenEvaluationFrame.this.sortItems,
                                 StockCheapenEvaluationFrame.this.dataSet,
                                 StockCheapenEvaluationFrame.this.omitSortItems);
            StockCheapenEvaluationFrame.this.sortListPanel.setItems(StockCheapenEvaluationFrame.this.sortItems);
            // Rows listed under the previous grouping are discarded; the table is detached while
            // the data set is emptied, then reattached, and must be listed again.
            StockCheapenEvaluationFrame.this.listTable.setDataSet(null);
            StockCheapenEvaluationFrame.this.dataSet.empty();
            StockCheapenEvaluationFrame.this.listTable.setDataSet(StockCheapenEvaluationFrame.this.dataSet);

        }
    }

    /**
     * Warehouse counterpart of the product listener: one pair of columns among warehouse, owner
     * unit and fiscal unit gets visibility 1, then sorting and the rows are reset.
     */
    private class WareHouseGroupComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // This also reads the current combo selection, so the deselect and select events give
            // the same result.
            String value = ((CodeValue)StockCheapenEvaluationFrame.this.warehouseGroupCombo.
                             getSelectedItem()).code.toString();
            // WAREHOUSE: warehouse number and name get 1; owner-unit and fiscal-unit columns get
            // 0.
            if (value.equals("WAREHOUSE")) {
                StockCheapenEvaluationFrame.this.dataSet.getColumn("WAREH_NUM").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("WAREH_NAME").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("UNIT_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("UNIT_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "FSCL_UNIT_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "FSCL_UNIT_NAME").
                        setVisible(0);
            } else if (value.equals("WAREH_OWNER")) {
                // WAREH_OWNER: the SYS_UNIT code and name get 1; warehouse and fiscal-unit columns
                // get 0.
                StockCheapenEvaluationFrame.this.dataSet.getColumn("UNIT_CODE").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("UNIT_NAME").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("WAREH_NUM").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("WAREH_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "FSCL_UNIT_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "FSCL_UNIT_NAME").
                        setVisible(0);
            } else if (value.equals("FISCAL_UNIT")) {
                // FISCAL_UNIT: the fiscal unit code and name get 1; the other two pairs get 0.
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "FSCL_UNIT_CODE").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "FSCL_UNIT_NAME").
                        setVisible(1);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("UNIT_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("UNIT_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("WAREH_NUM").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("WAREH_NAME").
                        setVisible(0);
            } else {
                // The blank item or any other code sets all six warehouse-side columns to 0.
                StockCheapenEvaluationFrame.this.dataSet.getColumn("UNIT_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("UNIT_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("WAREH_NUM").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn("WAREH_NAME").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "FSCL_UNIT_CODE").
                        setVisible(0);
                StockCheapenEvaluationFrame.this.dataSet.getColumn(
                        "FSCL_UNIT_NAME").
                        setVisible(0);
            }

            // The same reset as in the product listener: rebuild the sort items, then clear the
            // rows while the table is detached.
            StockCheapenEvaluationFrame.this.sortItems.clear();
            SortItemsHelper.load(StockCheapenEvaluationFrame.this.sortItems,
                                 StockCheapenEvaluationFrame.this.dataSet,
                                 StockCheapenEvaluationFrame.this.omitSortItems);
            StockCheapenEvaluationFrame.this.sortListPanel.setItems(StockCheapenEvaluationFrame.this.sortItems);
            StockCheapenEvaluationFrame.this.listTable.setDataSet(null);
            StockCheapenEvaluationFrame.this.dataSet.empty();
            StockCheapenEvaluationFrame.this.listTable.setDataSet(StockCheapenEvaluationFrame.this.dataSet);

        }
    }
}
