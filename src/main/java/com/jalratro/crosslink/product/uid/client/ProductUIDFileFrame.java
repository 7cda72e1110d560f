/*
 * Maintains product UID records, each binding a UID to a product and a warehouse, in an editable
 * list. The warehouse number and product code cells each have a custom editor that opens a
 * selection dialog and a change listener that resolves the entered value and fills the row's
 * hidden ID and descriptive columns. The editor stores the chosen record in a field that the
 * listener consumes and then clears, so a value picked in the dialog skips a second lookup.
 * Reference sets for brand, color, edition and spec are loaded by position after prepareData, and
 * canModifyRow restricts which rows can be changed.
 */
package com.jalratro.crosslink.product.uid.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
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

public class ProductUIDFileFrame extends SingleDataSetFrame {
    /**
     * Product picked in the product dialog, held only until the PROD_CODE change listener uses it
     * and sets it back to null.
     */
    private Record productRecord;
    /**
     * Warehouse unit picked in the warehouse dialog, kept the same way for the WAREH_NUM change
     * listener; because it is public, anything that sets it to a matching record makes that
     * listener skip its lookup.
     */
    public Record warehRecord;
    private StorageDataSet colorSet;
    private StorageDataSet editionSet;
    private StorageDataSet specSet;
    private StorageDataSet brandSet;

    public ProductUIDFileFrame() {
        try {
            // A failure here is only printed, so the frame is still packed with whatever columns
            // were built.
            this.buildColumns();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.pack();
    }

    private void buildColumns() throws Exception {
        this.colorSet = new StorageDataSet();
        this.editionSet = new StorageDataSet();
        this.specSet = new StorageDataSet();
        this.brandSet = new StorageDataSet();

        Column column = new Column();
        column.setModel("WAREH.WAREH_ID");
        column.setVisible(0);
        Column column2 = new Column();
        column2.setModel("WAREH.WAREH_NUM");
        // The custom editor opens the warehouse dialog, and the change listener then resolves the
        // number into WAREH_ID and WAREH_NAME; PROD_CODE and PROD_UID get the same header colour.
        column2.setCustomEditable(true);
        column2.addColumnCustomEditListener(new DataSetWarehNumColumnCustomEditListener());
        column2.addColumnChangeListener(new DataSetWarehNumColumnChangeListener());
        column2.setHeaderForeground(SystemColor.activeCaption);

        Column column3 = new Column();
        column3.setModel("WAREH.WAREH_NAME");
        // Filled only by the warehouse change listener, so it is not editable directly.
        column3.setEditable(false);

        Column column7 = new Column();
        column7.setVisible(0);
        column7.setModel("PRODUCT.PROD_ID");

        Column column8 = new Column();
        column8.setCustomEditable(true);
        column8.setHeaderForeground(SystemColor.activeCaption);
        // These listeners fill PROD_ID, PROD_NAME, BRAND_ID, COLOR_ID, EDITION and SPEC_ID from
        // the chosen product, and the brand, color, edition and spec names then come from the
        // lookup columns below, keyed on those values.
        column8.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
        column8.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());
        column8.setModel("PRODUCT.PROD_CODE");

        Column column9 = new Column();
        column9.setEditable(false);
        column9.setModel("PROD_CLS.PROD_NAME");

        Column column10 = new Column();
        column10.setVisible(0);
        column10.setModel("PROD_CLS.BRAND_ID");

        // Lookup columns resolve their display text from the reference data sets
        Column column11 = new Column();
        column11.setEditable(false);
        column11.setCalcType(3);
        // Matches the row's BRAND_ID against BRAND_ID in brandSet to show BRAND_NAME; the color,
        // edition and spec columns do the same with their own keys.
        column11.setPickList(new PickListDescriptor(this.brandSet, 
                new String[] { "BRAND_ID" },
                new String[] { "BRAND_NAME" },
                new String[] { "BRAND_ID" },
                "BRAND_NAME", true));
        column11.setModel("BRAND.BRAND_NAME");

        Column column12 = new Column();
        column12.setVisible(0);
        column12.setModel("PRODUCT.COLOR_ID");

        Column column13 = new Column();
        column13.setEditable(false);
        column13.setCalcType(3);
        column13.setPickList(new PickListDescriptor(this.colorSet, 
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        column13.setModel("COLOR.COLOR_NAME");

        Column column14 = new Column();
        column14.setVisible(0);
        column14.setModel("PRODUCT.EDITION");

        Column column15 = new Column();
        column15.setEditable(false);
        column15.setModel("SYS_CODE_DESC.EDITION_DESC");
        column15.setCalcType(3);
        column15.setPickList(new PickListDescriptor(this.editionSet, 
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "EDITION" },
                "DESCRIPTION", true));

        Column column16 = new Column();
        column16.setVisible(0);
        column16.setModel("PRODUCT.SPEC_ID");

        Column column17 = new Column();
        column17.setEditable(false);
        column17.setCalcType(3);
        column17.setPickList(new PickListDescriptor(this.specSet, 
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" },
                "SPEC_NAME", true));
        column17.setModel("SPEC.SPEC_NAME");

        Column column18 = new Column();
        column18.setHeaderForeground(SystemColor.activeCaption);
        // PROD_UID has no listener; it is typed in directly and validateData only checks that it
        // is not blank.
        column18.setModel("PROD_UID_FILE.PROD_UID");

        Column column4 = new Column();
        column4.setVisible(0);
        // CONFLICTED is kept in the row but has no description column in this frame.
        column4.setModel("PROD_UID_FILE.CONFLICTED");

        this.dataSet.setColumns(new Column[] { column, column2,
                column3, column7, column8, column9, column10, column11,
                column12, column13, column14, column15, column16, column17,
                column18, column4 });

        this.setTitle(DataModel.getDefault().getCaption("PROD_UID_FILE"));

        this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
                listTable.getRowHeight() * 15));
    }

    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = ProductUIDFile.class;
        // The UID alone is the key here, so each UID can be stored only once, whatever its
        // warehouse.
        this.keyColumns = new String[] { "PROD_UID" };
        
        // Four sets, read back by the same indexes in prepared, so the order here and there must
        // stay in step.
        return new Object[] {
                ColorHelper.getRecordSet(),
                SysCodeHelper.getRecordSet("EDITION"),
                SpecHelper.getRecordSet(),
                BrandHelper.getRecordSet()
        };
    }

    @Override
    protected void prepared(Object result) {
        // Index 0 is color, 1 edition, 2 spec and 3 brand, as returned by prepareData.
        Object[] array = (Object[])result;
        
        DataSetHelper.loadFromRecordSet(this.colorSet, (RecordSet)array[0]);
        DataSetHelper.loadFromRecordSet(this.editionSet, (RecordSet)array[1]);
        DataSetHelper.loadFromRecordSet(this.specSet, (RecordSet)array[2]);
        DataSetHelper.loadFromRecordSet(this.brandSet, (RecordSet)array[3]);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        
        // The same holder is passed to each permission check; canModify is not assigned in this
        // method.
        this.canView = SysUserPaHelper.validate(null,
                "PRODUCT_UID_FILE_VIEW", Global.UNKNOWN_ID, holder);
        this.canInsert = 
            SysUserPaHelper.validate(null, "PRODUCT_UID_FILE_ADD", Global.UNKNOWN_ID, holder);
        this.canDelete = SysUserPaHelper.validate(null,
                "PRODUCT_UID_FILE_DELETE", Global.UNKNOWN_ID, holder);
    }

    @Override
    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        // Blank or whitespace-only values count as missing; PROD_CODE is checked first, so a row
        // missing both values reports PROD_CODE.
        if (row.getString("PROD_CODE").trim().length() == 0)
            throw new ColumnRequiredException(row.getColumn("PROD_CODE"), this.listTable);
        
        if (row.getString("PROD_UID").trim().length() == 0)
            throw new ColumnRequiredException(row.getColumn("PROD_UID"), this.listTable);
    }

    // Only rows that are new or not yet saved may be edited
    @Override
    protected boolean canModifyRow() {
        // A row being inserted is always editable, and an existing row only while getStatus
        // returns 1.
        return (this.dataSet.isEditingNewRow() || this.dataSet.getStatus() == 1) ? true : false;
    }

    private class DataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            // The owner ID from the client environment is passed to the dialog together with the
            // unit type WH.
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            
            RecordSet rs = SysOwnerUnitSelectDialog.select(ProductUIDFileFrame.this, 
                    ownerId, "WH", null, false, true);

            // When the dialog returns no record set, null is returned and warehRecord is left as
            // it was.
            if (rs != null) {
                // Only the first selected record is used; it is kept for the change listener,
                // which compares its UNIT_NUM with the value it receives.
                warehRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(warehRecord.getField("UNIT_NUM").getString());

                return value;
            }

            return null;
        }
    }

    private class DataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // An emptied number clears the warehouse ID and name, so the row keeps no stale
            // warehouse.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                VariantHolder recordSetHolder = new VariantHolder();
                recordSetHolder.value = new TransientRecordSet();
                VariantHolder messageHolder = new VariantHolder();
                
                // Reuse the record picked in the dialog unless the number was typed in
                if (warehRecord == null
                        || !warehRecord.getField("UNIT_NUM").getString().equals(
                                (newValue.getString()))) {
                    // A typed number, or one that differs from the picked record, is looked up
                    // through SysUnitHelper by owner and unit type WH; for example, picking W01
                    // and then typing W02 leads here, while picking W01 and keeping it skips the
                    // lookup.
                    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                    
                    try {
                    if (!SysUnitHelper.get(ownerId, newValue.toString(), "WH",
                            true, ProductUIDFileFrame.this, recordSetHolder, messageHolder))
                            throw new Exception((String) messageHolder.value);

                        warehRecord = ((RecordSet) recordSetHolder.value)
                                .getRecord(0);
                        // The cell is rewritten with the UNIT_NUM of the record that was found, so
                        // the stored number matches the unit exactly.
                        newValue.setString(warehRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception ex) {
                        // Any lookup failure, including the helper's own message, is rethrown as a
                        // data-aware error bound to this column and the list table.
                        throw new DataAwareException(
                                1004,
                                ex.getMessage(), column, listTable);
                    }
                }

                // Both branches reach this point with warehRecord set, so the ID and name always
                // come from the resolved unit.
                dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID")
                        .getNumber());
                dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME")
                        .getString());
                // Clearing the record means a number typed later never matches it and is always
                // looked up again.
                warehRecord = null;
            }
        }
    }

    private class DataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception, DataSetException {
            String prodCode = newValue.getString();
            
            // An empty code clears every product-derived column, which also blanks the brand,
            // color, edition and spec names shown through the lookups.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("BRAND_ID");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
                dataSet.setAssignedNull("SPEC_ID");
            } else {
                // Reuse the record picked in the dialog unless the code was typed in
                if (productRecord == null
                        || !productRecord.getField("PROD_CODE").getString().equals(prodCode)) {
                    VariantHolder recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    VariantHolder messageHolder = new VariantHolder();

                    // A failed lookup throws a plain Exception carrying the helper's message, not
                    // the DataAwareException the warehouse listener uses.
                    if (!ProductHelper.getByNumber(prodCode, true, ProductUIDFileFrame.this,
                            recordSetHolder, messageHolder))
                        throw new Exception((String) messageHolder.value);

                    productRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

                    // The cell is rewritten with the PROD_CODE of the found product.
                    newValue.setString(productRecord.getField("PROD_CODE").getString());
                } 

                // BRAND_ID and EDITION are copied as strings and PROD_ID, COLOR_ID and SPEC_ID as
                // numbers, in the same way each field is read from the record.
                dataSet.setBigDecimal("PROD_ID", productRecord.getField(
                        "PROD_ID").getNumber());
                dataSet.setString("PROD_NAME", productRecord
                        .getField("PROD_NAME").getString());
                dataSet.setString("BRAND_ID", productRecord
                        .getField("BRAND_ID").getString());
                dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
                        "COLOR_ID").getNumber());
                dataSet.setString("EDITION", productRecord
                        .getField("EDITION").getString());
                dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
                        "SPEC_ID").getNumber());

                // Clearing the record makes the next typed code go through getByNumber again.
                productRecord = null;
            }
        }
    }

    private class DataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            // The first selected record becomes productRecord, so the change listener that follows
            // finds a matching PROD_CODE and skips getByNumber.
            RecordSet rs = ProductSelectDialog.select(ProductUIDFileFrame.this, null, false, false);

            if (rs != null) {
                productRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(productRecord.getField("PROD_CODE").getString());

                return value;
            }

            // With no record set, null is returned and productRecord is left unchanged.
            return null;
        }
    }
}
