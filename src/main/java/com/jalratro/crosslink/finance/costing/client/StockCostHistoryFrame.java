/*
 * Client frame that lists stock cost history rows from STK_COST_H, one row per unit, cost group,
 * fiscal year, fiscal period and product class, and never lets them be edited. The constructor
 * builds the column models, the pick list and the toolbar state. prepareData names the entity and
 * key columns and fetches the cost groups, which prepared copies into the lookup data set behind
 * the cost group name column. prepareConditions adds a product class picker to the search
 * conditions, and checkPrivileges grants viewing only.
 */
package com.jalratro.crosslink.finance.costing.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.costing.intf.StockCostHistory;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * Read-only browser for STK_COST_H, the per-fiscal-period cost history of product classes.
 */
public class StockCostHistoryFrame extends SingleDataSetFrame {
    /**
     * Lookup rows for the COST_GRP_NAME pick list; it is created empty in initColumns and filled
     * only in prepared, so cost group names can resolve only after prepared has run.
     */
    private StorageDataSet costGroupDataSet;

    public StockCostHistoryFrame() {
        // A failure while building the columns is only printed, and the frame is still packed and
        // returned.
        try {
            initColumns();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // pack comes after initColumns, so the preferred pane size set there feeds into the
        // frame's size.
        pack();
    }

    private void initColumns() throws Exception {
        costGroupDataSet = new StorageDataSet();

        Column unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("STK_COST_H.UNIT_ID");

        Column unitCodeColumn = new Column();
        unitCodeColumn.setVisible(0);
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

        Column unitNameColumn = new Column();
        unitNameColumn.setVisible(0);
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

        Column fscalYearColumn = new Column();
        fscalYearColumn.setModel("STK_COST_H.FSCL_YEAR");

        Column fscalPerdColumn = new Column();
        fscalPerdColumn.setModel("STK_COST_H.FSCL_PERD");

        Column prodClsIdColumn = new Column();
        prodClsIdColumn.setModel("STK_COST_H.PROD_CLS_ID");
        prodClsIdColumn.setVisible(0);
        
        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        Column prodNameColumn = new Column();
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column initUnitCostColumn = new Column();
        initUnitCostColumn.setModel("STK_COST_H.INIT_UNIT_COST");

        Column initPgValColumn = new Column();
        initPgValColumn.setModel("STK_COST_H.INIT_PG_VAL");
        
        Column adjValColumn = new Column();
        adjValColumn.setModel("STK_COST_H.ADJ_VAL");
        
        Column fnlUnitCostColumn = new Column();
        fnlUnitCostColumn.setModel("STK_COST_H.FNL_UNIT_COST");
        
        Column fnlPgValColumn = new Column();
        fnlPgValColumn.setModel("STK_COST_H.FNL_PG_VAL");

        Column costGrpIdColumn = new Column();
        costGrpIdColumn.setVisible(0);
        costGrpIdColumn.setModel("STK_COST_H.COST_GRP_ID");

        Column costGrpNameColumn = new Column();
        costGrpNameColumn.setModel("COST_GRP.COST_GRP_NAME");
        costGrpNameColumn.setHeaderForeground(SystemColor.activeCaption);
        // The pick list matches the row's COST_GRP_ID against COST_GRP_ID in costGroupDataSet and
        // takes COST_GRP_NAME from the matching lookup row.
        costGrpNameColumn.setPickList(new PickListDescriptor(
                costGroupDataSet, new String[] { "COST_GRP_ID" },
                new String[] { "COST_GRP_NAME" },
                new String[] { "COST_GRP_ID" }, "COST_GRP_NAME", true));

        // The order of this array sets the column order of the data set, with the cost group
        // columns placed before fiscal year and period.
        dataSet.setColumns(new Column[] {
                unitIdColumn,
                unitCodeColumn,
                unitNameColumn,
                costGrpIdColumn,
                costGrpNameColumn,
                fscalYearColumn,
                fscalPerdColumn,
                prodClsIdColumn,
                prodClsCodeColumn,
                prodNameColumn,
                initUnitCostColumn,
                initPgValColumn,
                adjValColumn,
                fnlUnitCostColumn,
                fnlPgValColumn});

        setTitle(DataModel.getDefault().getCaption("STK_COST_H"));
        // The list pane is sized in row heights, so it scales with the table font; a 20 pixel row
        // height gives a 700 by 360 pixel pane.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 35,
                listTable.getRowHeight() * 18));
        // All editing buttons are hidden to match the privileges below, which never grant insert,
        // modify or delete.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        // Also hides the toolbar component right after the cancel button, so the hidden buttons
        // leave no stray item behind.
        mainToolBar.getComponent(
                mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
                false);
    }

    protected Object prepareData() throws Exception {
        // Returns the cost group record set, and prepared casts its data argument to a RecordSet
        // for the lookup data set.
        entityClass = StockCostHistory.class;
        // The key includes cost group, fiscal year and period, so each history row of a class has
        // its own key values.
        keyColumns = new String[] { "UNIT_ID", "COST_GRP_ID", "FSCL_YEAR", "FSCL_PERD", "PROD_CLS_ID" };
        return CostGroupHelper.getRecordSet();
    }

    protected void prepared(Object data) {
        RecordSet rs = (RecordSet) data;
        // Copies the cost groups into the pick list's data set; data that is not a RecordSet makes
        // the cast above throw ClassCastException.
        DataSetHelper.loadFromRecordSet(costGroupDataSet, rs);
    }

    /**
     * Lets the PROD_CLS_CODE condition be filled from a multi-select class dialog.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[] { "PROD_CLS_CODE" }, new ConditionValuePickable() {
                    // Called for each condition item bound above, but only PROD_CLS_CODE opens the
                    // class dialog, with this frame as its owner.
                    public boolean pick(ConditionItem item,
                            VariantHolder<Object> valueHolder) {
                        Object value = null;
                        RecordSet rs;
                        if (item.name.equals("PROD_CLS_CODE")
                                && (rs = ProductClassSelectDialog.select(
                                        StockCostHistoryFrame.this, null, true,
                                        false)) != null) {
                            // Several picked classes give a String[] of codes; exactly one gives a
                            // plain String.
                            if (rs.recordCount() > 1) {
                                // Three selected classes give a String[3] holding their codes in
                                // the dialog's record order.
                                value = new String[rs.recordCount()];
                                for (int i = 0; i < rs.recordCount(); i++)
                                    ((String[]) value)[i] = rs.getRecord(i)
                                            .getField("PROD_CLS_CODE")
                                            .getString();
                            } else
                                value = rs.getRecord(0).getField("PROD_CLS_CODE")
                                        .getString();
                        }
                        if (value != null)
                            valueHolder.value = value;
                        // Returning false, on cancel or for another item, leaves the condition
                        // value untouched.
                        return (value != null);
                    }
                });
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder error = new VariantHolder();
        // canView depends only on the STOCK_COST_HISTORY_VIEW check made with Global.UNKNOWN_ID;
        // any error text goes into the local holder.
        canView = SysUserPaHelper.validate(null, "STOCK_COST_HISTORY_VIEW",
                Global.UNKNOWN_ID, error);
        // History is view-only whatever privileges the user holds.
        canInsert = false;
        canModify = false;
        canDelete = false;
    }
}
