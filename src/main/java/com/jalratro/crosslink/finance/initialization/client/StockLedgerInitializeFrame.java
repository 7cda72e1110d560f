/*
 * Provides a grid frame for entering opening stock on hand, one row per warehouse and product
 * pair. The user types or picks a warehouse number and a product code, and column change listeners
 * resolve each one to its hidden id and descriptive fields. The custom-edit dialogs store the
 * chosen record in the warehouse or product field, so the validation that follows can reuse it
 * instead of looking the value up again. Brand, color, edition and spec names are shown through
 * pick lists over four lookup sets, which prepared fills from the record sets that prepareData
 * fetches. validateData requires both ids before a row is accepted and fills a missing stock
 * figure with zero.
 */
package com.jalratro.crosslink.finance.initialization.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.initialization.intf.StockLedgerInitialize;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;

public class StockLedgerInitializeFrame extends SingleDataSetFrame {
    // Record picked in the custom edit dialog, consumed by the next validation
    private Record product = null;
    /**
     * Shared between the warehouse custom-edit listener, which sets it, and the warehouse
     * validate, which reads it and then clears it after copying its values. A stale record is
     * harmless because it is only reused when its UNIT_NUM matches the value being validated.
     */
    private Record warehouse = null;

    public StockLedgerInitializeFrame() {
        try {
            // Any failure while building the columns is printed and then swallowed, so the frame
            // is still packed and shown, possibly with no columns.
            initColumns();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    /**
     * Runs from the constructor, yet the four lookup sets already exist here because Java runs
     * field initializers before the constructor body. The pick lists built below therefore bind to
     * those set objects, which prepared fills later.
     */
    private void initColumns() throws Exception {
        Column warehIdColumn = new Column();
        warehIdColumn.setVisible(0);
        warehIdColumn.setModel("WAREH_STK_I.WAREH_ID");

        // This is the column the user edits for the warehouse. WAREH_ID is filled only by its
        // change listener, so a row cannot get a warehouse without passing through that lookup.
        Column warehNumColumn = new Column();
        warehNumColumn.addColumnChangeListener(new DataSetWarehNumColumnChangeListener());
        warehNumColumn.addColumnCustomEditListener(
                new DataSetWarehNumColumnCustomEditListener());
        warehNumColumn.setCustomEditable(true);
        warehNumColumn.setHeaderForeground(SystemColor.activeCaption); // for required columns
        warehNumColumn.setModel("WAREH.WAREH_NUM");

        Column warehNameColumn = new Column();
        warehNameColumn.setEditable(false);
        warehNameColumn.setModel("WAREH.WAREH_NAME");

        Column prodIdColumn = new Column();
        prodIdColumn.setVisible(0);
        prodIdColumn.setModel("WAREH_STK_I.PROD_ID");

        // Like the warehouse number, this code can be typed or chosen from a dialog, and its
        // change listener fills PROD_ID together with the brand, color, edition and spec keys.
        Column prodCodeColumn = new Column();
        prodCodeColumn.setCustomEditable(true);
        prodCodeColumn.addColumnCustomEditListener(
                new DetailDataSetProdCodeColumnCustomEditListener());
        prodCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        prodCodeColumn.setHeaderForeground(SystemColor.activeCaption); // for required columns
        prodCodeColumn.setModel("PRODUCT.PROD_CODE");

        Column prodNameColumn = new Column();
        prodNameColumn.setEditable(false);
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column brandIdColumn = new Column();
        brandIdColumn.setVisible(0);
        brandIdColumn.setModel("PROD_CLS.BRAND_ID");

        Column brandNameColumn = new Column();
        brandNameColumn.setEditable(false);
        brandNameColumn.setCalcType(3);
        // The pick list matches this row's BRAND_ID against the BRAND_ID column of brandSet and
        // shows the matching BRAND_NAME, so the name follows whatever id the product lookup
        // writes.
        brandNameColumn.setPickList(new PickListDescriptor(brandSet,
                new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
                new String[] { "BRAND_ID" }, "BRAND_NAME",
                true));
        brandNameColumn.setModel("BRAND.BRAND_NAME");

        Column colorIdColumn = new Column();
        colorIdColumn.setVisible(0);
        colorIdColumn.setModel("PRODUCT.COLOR_ID");

        Column colorNameColumn = new Column();
        colorNameColumn.setEditable(false);
        colorNameColumn.setCalcType(3);
        colorNameColumn.setPickList(new PickListDescriptor(colorSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME",
                true));
        colorNameColumn.setModel("COLOR.COLOR_NAME");

        Column editionColumn = new Column();
        editionColumn.setVisible(0);
        editionColumn.setModel("PRODUCT.EDITION");

        Column editionDescColumn = new Column();
        editionDescColumn.setEditable(false);
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        editionDescColumn.setCalcType(3);
        // Here the destination column is EDITION, but it is matched against the CODE column of the
        // edition system codes, and DESCRIPTION is what gets displayed.
        editionDescColumn.setPickList(new PickListDescriptor(editionSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION",
                true));

        Column specIdColumn = new Column();
        specIdColumn.setVisible(0);
        specIdColumn.setModel("PRODUCT.SPEC_ID");

        Column specNameColumn = new Column();
        specNameColumn.setEditable(false);
        specNameColumn.setCalcType(3);
        specNameColumn.setPickList(new PickListDescriptor(specSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME",
                true));
        specNameColumn.setModel("SPEC.SPEC_NAME");

        Column stockColumn = new Column();
        stockColumn.setModel("WAREH_STK_I.STK_ON_HAND");
        dataSet.setColumns(new Column[] { warehIdColumn, warehNumColumn,
                warehNameColumn, prodIdColumn, prodCodeColumn, prodNameColumn,
                brandIdColumn, brandNameColumn, colorIdColumn, colorNameColumn,
                editionColumn, editionDescColumn, specIdColumn, specNameColumn,
                stockColumn });

        // The INITIALIZE_OBJECT caption serves as the MessageFormat pattern, and the STOCK caption
        // is passed in as its argument.
        setTitle(MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "INITIALIZE_OBJECT"),
                DataModel.getDefault().getCaption("STOCK")));

        // Sizes the pane in row-height units, 30 wide by 15 tall. For example, a row height of 20
        // gives a pane of 600 by 300.
        listTablePane.setPreferredSize(new Dimension(listTable
                .getRowHeight() * 30, listTable.getRowHeight() * 15));
    }

    private class DataSetWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // A blank number clears the column itself along with the hidden id and the displayed
            // name, so no leftover id can satisfy validateData.
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                VariantHolder recordSetHolder = new VariantHolder();
                recordSetHolder.value = new TransientRecordSet();
                VariantHolder errorMsgHolder = new VariantHolder();

                // Look the unit up unless the dialog already picked this number
                if (warehouse == null
                        || !warehouse.getField("UNIT_NUM").getString().equals(
                                value.getString())) {
                    // The lookup is limited to units of the owner found in the consumer
                    // environment, using the same "SW" kind that the select dialog uses.
                    BigDecimal ownerId = (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID");

                    try {
                        if (!SysUnitHelper.get(ownerId, value.toString(), "SW",
                                true, StockLedgerInitializeFrame.this,
                                recordSetHolder, errorMsgHolder)) {
                            throw new Exception((String) errorMsgHolder.value);
                        }

                        // Only the first record of the result is used. The value is then rewritten
                        // to that record's UNIT_NUM, so the column stores the number as the lookup
                        // returned it.
                        warehouse = ((RecordSet) recordSetHolder.value)
                                .getRecord(0);
                        value.setString(warehouse.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        // Any lookup failure, including a false return carrying its message, is
                        // rethrown tied to this column and the grid.
                        throw new DataAwareException(1004,
                                e.getMessage(), column, listTable);
                    }
                }
                dataSet.setBigDecimal("WAREH_ID", warehouse.getField("UNIT_ID")
                        .getNumber());
                dataSet.setString("WAREH_NAME", warehouse.getField("UNIT_NAME")
                        .getString());
                // Clearing the field here means a later edit of the same number runs a fresh
                // lookup. For example, after picking W01 in the dialog, the first validate reuses
                // the record and a retyped W01 looks it up again.
                warehouse = null;
            }
        }
    }

    private class DataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Returns null when the dialog is cancelled. Otherwise it returns the chosen UNIT_NUM and
         * leaves the record in warehouse for the validate that follows.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");
            RecordSet selectedRecordSet;
            if ((selectedRecordSet = SysOwnerUnitSelectDialog
                    .select(StockLedgerInitializeFrame.this, ownerId, "SW",
                            null, false, true)) == null) {
                return null;
            }

            warehouse = selectedRecordSet.getRecord(0);

            Variant value = new Variant(16);
            value.setString(warehouse.getField("UNIT_NUM").getString());

            return value;
        }
    }

    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Unlike the warehouse number, a blank code does not null the column value; only the
            // derived key columns are cleared.
            String prodCode = value.getString();

            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("BRAND_ID");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
                dataSet.setAssignedNull("SPEC_ID");
            } else {
                // Like the warehouse check, a pending picked record is reused only when its code
                // matches the typed value; otherwise the code is looked up again.
                if (product == null
                        || !product.getField("PROD_CODE").getString().equals(
                                prodCode)) {
                    VariantHolder recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    VariantHolder errorMsgHolder = new VariantHolder();

                    if (!ProductHelper.getByNumber(prodCode, true,
                            StockLedgerInitializeFrame.this, recordSetHolder,
                            errorMsgHolder)) {
                        // The lookup error is thrown as a plain Exception here, not wrapped in a
                        // DataAwareException as the warehouse lookup's error is.
                        throw new Exception((String) errorMsgHolder.value);
                    }

                    product = ((RecordSet) recordSetHolder.value).getRecord(0);

                    value.setString(product.getField("PROD_CODE").getString());
                }

                try {
                    // The four ids written below drive the brand, color, edition and spec pick
                    // lists, so the displayed names change as soon as these setters run.
                    dataSet.setBigDecimal("PROD_ID", product.getField(
                            "PROD_ID").getNumber());
                    dataSet.setString(
                            "PROD_NAME",
                            product.getField("PROD_NAME").getString());
                    dataSet.setString("BRAND_ID", product.getField("BRAND_ID")
                            .getString());
                    dataSet.setBigDecimal("COLOR_ID", product
                            .getField("COLOR_ID").getNumber());
                    dataSet.setString("EDITION", product.getField("EDITION")
                            .getString());
                    dataSet.setBigDecimal("SPEC_ID", product
                            .getField("SPEC_ID").getNumber());
                } finally {
                    // This runs in a finally block, so product is cleared even when one of the
                    // setters fails and a stale pick is never reused for another row.
                    product = null;
                }
            }
        }
    }

    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selectedRecordSet;
            // Returns null on cancel. Otherwise it keeps the chosen product record so that the
            // following validate can skip the lookup by code.
            if ((selectedRecordSet = ProductSelectDialog.select(
                    StockLedgerInitializeFrame.this, null, false, false)) == null)
            {
                return null;
            }

            product = selectedRecordSet.getRecord(0);

            Variant value = new Variant(16);
            value.setString(product.getField("PROD_CODE").getString());

            return value;
        }
    }

    protected Object prepareData() throws Exception {
        entityClass = StockLedgerInitialize.class;
        // A row is keyed by its hidden ids, while the uniqueness columns are the visible warehouse
        // number and product code.
        keyColumns = new String[] { "WAREH_ID", "PROD_ID" };
        uniqueColumns = new String[] { "WAREH_NUM", "PROD_CODE" };

        // The array order here (color, edition, spec, brand) is the order prepared relies on when
        // it reads results by index.
        return new Object[] { ColorHelper.getRecordSet(),
                SysCodeHelper.getRecordSet("EDITION"),
                SpecHelper.getRecordSet(),
                BrandHelper.getRecordSet() };
    }

    private StorageDataSet colorSet = new StorageDataSet();
    private StorageDataSet editionSet = new StorageDataSet();
    private StorageDataSet specSet = new StorageDataSet();

    private StorageDataSet brandSet = new StorageDataSet();

    /**
     * Loads each fetched record set into the lookup set that its pick list was bound to in
     * initColumns; results[1] holds the EDITION system codes.
     */
    protected void prepared(Object result) {
        Object[] results = (Object[]) result;

        DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) results[0]);
        DataSetHelper.loadFromRecordSet(editionSet, (RecordSet) results[1]);
        DataSetHelper.loadFromRecordSet(specSet, (RecordSet) results[2]);
        DataSetHelper.loadFromRecordSet(brandSet, (RecordSet) results[3]);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder errorMsgHolder = new VariantHolder();
        // A single privilege check on STOCK_LEDGER_INTIALIZE, with no owner and an unknown id,
        // decides all four permissions together.
        canView = SysUserPaHelper.validate((BigDecimal) null,
                "STOCK_LEDGER_INTIALIZE", Global.UNKNOWN_ID,
                errorMsgHolder);
        canInsert = canView;
        canModify = canView;
        canDelete = canView;
    }

    protected void validateData(ReadWriteRow editingRow, ReadRow readRow)
            throws Exception {
        // The error points at the visible WAREH_NUM column because WAREH_ID is hidden and can only
        // be set through the number lookup.
        if (editingRow.isNull("WAREH_ID")) {
            throw new ColumnRequiredException(editingRow
                    .getColumn("WAREH_NUM"), listTable);
        }

        if (editingRow.isNull("PROD_ID")) {
            throw new ColumnRequiredException(editingRow
                    .getColumn("PROD_CODE"), listTable);
        }

        // A row with no stock entered is saved with zero rather than rejected.
        if (editingRow.isNull("STK_ON_HAND")) {
            editingRow.setBigDecimal("STK_ON_HAND", BigDecimal.ZERO);
        }
    }
}
