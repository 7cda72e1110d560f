/*
 * Client editing window for stock cost rows in STK_COST, one row per owning unit and product
 * class, showing unit cost, PG_VAL, an editable reference unit cost and a cost group. The
 * constructor builds and opens the columns. prepareData fetches the cost groups, and prepared
 * loads them into the source of the cost group pick list. A product class code comes either from a
 * selection dialog or from typing. The two code column listeners share selectedProdClsRecord, so a
 * dialog choice is not fetched again. New rows take the signed-in owner unit.
 */
package com.jalratro.crosslink.finance.costing.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class StockCostFrame extends SingleDataSetFrame {
    /**
     * Source of the cost group pick list, filled in prepared from the record set that prepareData
     * returns.
     */
    private StorageDataSet costGroupDataSet;
    /**
     * Product class record handed from the selection dialog to the code column's validate
     * listener; it is null when no dialog choice is pending.
     */
    private Record selectedProdClsRecord = null;

    public StockCostFrame() {
        try {
            // A failure while building columns is printed and construction continues.
            initColumns();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dataSet.addEditListener(new MainDataSetEditListener());
        pack();
    }

    private void initColumns() throws Exception {
        costGroupDataSet = new StorageDataSet();

        Column unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("STK_COST.UNIT_ID");

        Column unitCodeColumn = new Column();
        unitCodeColumn.setVisible(0);
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

        Column unitNameColumn = new Column();
        unitNameColumn.setVisible(0);
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

        Column prodClsIdColumn = new Column();
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("STK_COST.PROD_CLS_ID");

        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setHeaderForeground(SystemColor.activeCaption);
        // Custom editing opens the product class dialog through the custom edit listener; codes
        // that are typed in are still checked by the change listener.
        prodClsCodeColumn.setCustomEditable(true);
        prodClsCodeColumn
                .addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        prodClsCodeColumn
                .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        Column prodNameColumn = new Column();
        prodNameColumn.setEditable(false);
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column unitCostColumn = new Column();
        unitCostColumn.setEditable(false);
        unitCostColumn.setModel("STK_COST.UNIT_COST");
        
        Column refUnitCostColumn = new Column();
        refUnitCostColumn.setModel("STK_COST.REF_UNIT_COST");
        
        Column pgValColumn = new Column();
        pgValColumn.setEditable(false);
        pgValColumn.setModel("STK_COST.PG_VAL");

        Column costGrpIdColumn = new Column();
        costGrpIdColumn.setVisible(0);
        costGrpIdColumn.setModel("STK_COST.COST_GRP_ID");

        Column costGrpNameColumn = new Column();
        costGrpNameColumn.setModel("COST_GRP.COST_GRP_NAME");
        costGrpNameColumn.setHeaderForeground(SystemColor.activeCaption);
        // Choosing a cost group name copies that group's COST_GRP_ID from costGroupDataSet into
        // the row's COST_GRP_ID column.
        costGrpNameColumn.setPickList(new PickListDescriptor(
                costGroupDataSet, new String[] { "COST_GRP_ID" },
                new String[] { "COST_GRP_NAME" },
                new String[] { "COST_GRP_ID" }, "COST_GRP_NAME", true));

        // This array sets the data set's column order, with REF_UNIT_COST, the one editable value
        // column, placed last.
        dataSet.setColumns(new Column[] {
                unitIdColumn,
                unitCodeColumn,
                unitNameColumn,
                costGrpIdColumn,
                costGrpNameColumn,
                prodClsIdColumn,
                prodClsCodeColumn,
                prodNameColumn,
                unitCostColumn,
                pgValColumn,
                refUnitCostColumn});

        dataSet.open();
        setTitle(DataModel.getDefault().getCaption("STK_COST"));
        // The preferred size scales with row height at 30 rows wide and 15 rows tall, so a
        // 20-pixel row gives 600 by 300.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 30,
                listTable.getRowHeight() * 15));
    }

    protected Object prepareData() throws Exception {
        entityClass = StockCost.class;
        // UNIT_ID and PROD_CLS_ID together form the row key, and PROD_CLS_CODE is declared as the
        // unique column.
        keyColumns = new String[] { "UNIT_ID", "PROD_CLS_ID" };
        uniqueColumns = new String[] { "PROD_CLS_CODE" };
        // Returns the cost groups for the pick list, not stock cost rows.
        return CostGroupHelper.getRecordSet();
    }

    protected void prepared(Object data) {
        RecordSet rs = (RecordSet) data;
        DataSetHelper.loadFromRecordSet(costGroupDataSet, rs);
    }

    protected void checkPrivileges() throws Exception {
        // All four checks share one error holder, so it keeps only the last message written. Each
        // right is granted on its own, so a user may, for example, view and modify without being
        // able to insert.
        VariantHolder error = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "STOCK_COST_VIEW",
                Global.UNKNOWN_ID, error);
        canInsert = SysUserPaHelper.validate(null, "STOCK_COST_ADD",
                Global.UNKNOWN_ID, error);
        canModify = SysUserPaHelper.validate(null, "STOCK_COST_MODIFY",
                Global.UNKNOWN_ID, error);
        canDelete = SysUserPaHelper.validate(null, "STOCK_COST_DELETE",
                Global.UNKNOWN_ID, error);
    }

    protected void showRowStatus() {
        // The product class code can be chosen only on a new row; on saved rows it stays locked
        // because it determines PROD_CLS_ID, which is part of the row key.
        if (dataSet.isEditingNewRow()) {
            dataSet.getColumn("UNIT_COST").setEditable(false);
            dataSet.getColumn("PG_VAL").setEditable(false);
            dataSet.getColumn("PROD_CLS_CODe").setEditable(true);
        } else
            dataSet.getColumn("PROD_CLS_CODe").setEditable(false);
    }
    protected boolean canDeleteRow(){
    	// Deletion is allowed only when both UNIT_COST and PG_VAL differ from zero; a row with
    	// unit cost 5 and PG_VAL 0 cannot be deleted.
    	BigDecimal unitCost = dataSet.getBigDecimal("UNIT_COST");
    	BigDecimal pgVal = dataSet.getBigDecimal("PG_VAL");
    	if(unitCost.compareTo(BigDecimal.ZERO)!=0 && pgVal.compareTo(BigDecimal.ZERO)!=0){
    		return true;
    	}else{
    		return false;
    	}
    }
    protected void validateData(ReadWriteRow row, ReadRow readRow)
            throws Exception {
        // An empty product class code is rejected with a required-column error tied to the list
        // table.
        if (row.getString("PROD_CLS_CODE").length() == 0)
            throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
                    listTable);
    }

    private class MainDataSetEditListener extends EditAdapter {
        /**
         * A new row is stamped with the current consumer's owner unit id, code and name, and its
         * cost group defaults to the global id.
         */
        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
                    .getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_NAME"));
            dataSet.setBigDecimal("COST_GRP_ID", Global.GLOBAL_ID);
        }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs;
            // The chosen record is stored before its code is returned, so the change listener can
            // fill PROD_CLS_ID and PROD_NAME without a lookup; null is returned when the dialog
            // yields nothing.
            if ((rs = ProductClassSelectDialog.select(StockCostFrame.this,
                    null, false, false)) != null) {
                selectedProdClsRecord = rs.getRecord(0);
                Variant result = new Variant(Variant.STRING);
                result.setString(selectedProdClsRecord.getField(
                        "PROD_CLS_CODE").getString());
                return result;
            } else
                return null;
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {

            String prodClsCode = newValue.getString();
            // Clearing the code also clears the product class id and name.
            if (prodClsCode.length() == 0) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_NAME");
            } else {
                // A typed code, or one that differs from the dialog's choice, is looked up through
                // ProductClassHelper; if the lookup fails, the helper's error message is thrown.
                if (selectedProdClsRecord == null
                        || !selectedProdClsRecord.getField("PROD_CLS_CODE")
                                .getString().equals(prodClsCode)) {
                    VariantHolder data = new VariantHolder();
                    // Only the first slot holds a record set, and only its first record is read
                    // afterwards.
                    data.value = new RecordSet[] { new TransientRecordSet(),
                            null };
                    VariantHolder error = new VariantHolder();
                    if (!ProductClassHelper.get(prodClsCode, true,
                            StockCostFrame.this, data, error))
                        throw new Exception((String) error.value);
                    selectedProdClsRecord = ((RecordSet[]) data.value)[0]
                            .getRecord(0);
                    // The typed text is replaced by the code as stored in the fetched record.
                    newValue.setString(selectedProdClsRecord.getField(
                            "PROD_CLS_CODE").getString());
                }
                dataSet.setBigDecimal("PROD_CLS_ID",
                        selectedProdClsRecord.getField("PROD_CLS_ID")
                                .getNumber());
                dataSet.setString("PROD_NAME",
                        selectedProdClsRecord.getField("PROD_NAME")
                                .getString());
                // Clearing the record forces a fresh lookup for the next typed code instead of
                // reusing this one.
                selectedProdClsRecord = null;
            }
        }
    }
}
