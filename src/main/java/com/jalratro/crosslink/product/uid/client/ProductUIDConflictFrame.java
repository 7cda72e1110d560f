/*
 * Shows a read-only list of product UID conflict records, each tied to a warehouse, a product and
 * a quantity. initialize builds the column layout, where hidden ID columns get their display text
 * from five reference data sets that are created empty beside them. prepareData names the entity
 * class and key columns and fetches the reference record sets. prepared then loads those sets by
 * position and switches off every editing action. checkPrivileges grants viewing by user
 * permission and denies insert, modify and delete outright.
 */
package com.jalratro.crosslink.product.uid.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.uid.intf.ProductUIDConflict;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;

public class ProductUIDConflictFrame extends SingleDataSetFrame {
    /**
     * Reference data sets behind the pick-list lookup columns; they are created in initialize
     * before any column captures them and stay empty until prepared loads them.
     */
    private StorageDataSet conflictedSet;
    private StorageDataSet colorSet;
    private StorageDataSet editionSet;
    private StorageDataSet specSet;
    private StorageDataSet brandSet;

    public ProductUIDConflictFrame() {
        try {
            // A failure here is only printed, so the frame is still packed with whatever columns
            // were set before the exception.
            initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.pack();
    }
    
    protected void initialize() throws Exception {
        // The reference sets must exist before the pick-list descriptors below capture them;
        // filling them later in prepared is enough for the lookups to resolve.
        this.conflictedSet = new StorageDataSet();
        this.colorSet = new StorageDataSet();
        this.editionSet = new StorageDataSet();
        this.specSet = new StorageDataSet();
        this.brandSet = new StorageDataSet();
        
        Column column = new Column();
        column.setVisible(0);
        column.setModel("WAREH.WAREH_ID");
        
        Column column1 = new Column();
        column1.setModel("WAREH.WAREH_NUM");
        
        Column column2 = new Column();
        column2.setModel("WAREH.WAREH_NAME");
        
        Column column3 = new Column();
        column3.setVisible(0);
        column3.setModel("PRODUCT.PROD_ID");
        
        Column column4 = new Column();
        column4.setModel("PRODUCT.PROD_CODE");
        
        Column column5 = new Column();
        column5.setModel("PROD_CLS.PROD_NAME");
        
        Column column6 = new Column();
        column6.setVisible(0);
        column6.setModel("PROD_CLS.BRAND_ID");
        
        // Lookup columns resolve their display text from the reference data sets
        Column column7 = new Column();
        column7.setEditable(false);
        column7.setCalcType(3);
        // Matches this row's BRAND_ID against BRAND_ID in brandSet and shows the matching
        // BRAND_NAME; the color and spec lookups follow the same pattern with their own ID column.
        column7.setPickList(new PickListDescriptor(this.brandSet, 
                new String[] { "BRAND_ID" },
                new String[] { "BRAND_NAME" },
                new String[] { "BRAND_ID" },
                "BRAND_NAME", true));
        column7.setModel("BRAND.BRAND_NAME");
        
        Column column8 = new Column();
        column8.setVisible(0);
        column8.setModel("PRODUCT.COLOR_ID");
        
        Column column9 = new Column();
        column9.setEditable(false);
        column9.setCalcType(3);
        column9.setPickList(new PickListDescriptor(this.colorSet, 
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        column9.setModel("COLOR.COLOR_NAME");
        
        Column column10 = new Column();
        column10.setVisible(0);
        column10.setModel("PRODUCT.EDITION");
        
        Column column11 = new Column();
        column11.setEditable(false);
        column11.setModel("SYS_CODE_DESC.EDITION_DESC");
        column11.setCalcType(3);
        // Edition values are matched on the CODE column of the EDITION code list, so a row's
        // EDITION must equal one of those codes for a description to appear.
        column11.setPickList(new PickListDescriptor(this.editionSet, 
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "EDITION" },
                "DESCRIPTION", true));
        
        Column column12 = new Column();
        column12.setVisible(0);
        column12.setModel("PRODUCT.SPEC_ID");
        
        Column column13 = new Column();
        column13.setEditable(false);
        column13.setCalcType(3);
        column13.setPickList(new PickListDescriptor(this.specSet, 
                new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" },
                "SPEC_NAME", true));
        column13.setModel("SPEC.SPEC_NAME");
        
        Column column14 = new Column();
        column14.setModel("PROD_UID_FILE.PROD_UID");
        
        Column column15 = new Column();
        column15.setVisible(0);
        column15.setModel("PROD_UID_FILE.CONFLICTED");
        
        Column column16 = new Column();
        column16.setCalcType(3);
        // The conflict flag is resolved against the BOOLEAN code list loaded into conflictedSet,
        // mapping CONFLICTED to that list's DESCRIPTION; unlike the other lookups this column is
        // not marked non-editable, but the whole data set is made read-only in prepared.
        column16.setPickList(new PickListDescriptor(this.conflictedSet, 
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "CONFLICTED" },
                "DESCRIPTION", true));
        column16.setModel("SYS_CODE_DESC.CONFLICTED_DESC");
        
        Column column17 = new Column();
        column17.setModel("PROD_UID_CNFL.QTY");
        
        // Every column built above has to be listed here to become part of the data set.
        this.dataSet.setColumns(new Column[] {
                column, column1, column2, column3, column4, column5, column6,
                column7, column8, column9, column10, column11, column12,
                column13, column14, column15, column16, column17 });
        
        this.setTitle(DataModel.getDefault().getCaption("PROD_UID_CNFL"));
        
        // Sizes the list in row heights, 30 wide and 15 tall; with a 16-pixel row that gives 480
        // by 240 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 30,
                this.listTable.getRowHeight() * 15));
    }

    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = ProductUIDConflict.class;
        // Rows are identified by the pair of UID and warehouse, so one PROD_UID may appear once
        // for each warehouse.
        this.keyColumns = new String[] { "PROD_UID", "WAREH_ID" };
        
        // Each record set's position here is the index prepared reads it from, so reordering one
        // side without the other loads the wrong reference data into the lookups.
        return new Object[] {
                SysCodeHelper.getRecordSet("BOOLEAN"),
                ColorHelper.getRecordSet(),
                SysCodeHelper.getRecordSet("EDITION"),
                SpecHelper.getRecordSet(),
                BrandHelper.getRecordSet()
        };
    }

    @Override
    protected void prepared(Object result) {
        // The frame is read-only: hide all editing actions and the separator after the cancel button
        this.newAction.setEnabled(false);
        this.newButton.setVisible(false);
        this.saveAction.setEnabled(false);
        this.saveButton.setVisible(false);
        this.cancelAction.setEnabled(false);
        this.cancelButton.setVisible(false);
        // This assumes the cancel button is not the last toolbar component, since the index after
        // it must exist.
        this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
        this.deleteAction.setEnabled(false);
        this.deleteButton.setVisible(false);
        this.dataSet.setEditable(false);
        
        Object[] array = (Object[])result;
        
        // conflictedSet is filled from the BOOLEAN code list, which supplies the text for the
        // CONFLICTED flag.
        DataSetHelper.loadFromRecordSet(this.conflictedSet, (RecordSet)array[0]);
        DataSetHelper.loadFromRecordSet(this.colorSet, (RecordSet)array[1]);
        DataSetHelper.loadFromRecordSet(this.editionSet, (RecordSet)array[2]);
        DataSetHelper.loadFromRecordSet(this.specSet, (RecordSet)array[3]);
        DataSetHelper.loadFromRecordSet(this.brandSet, (RecordSet)array[4]);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        
        // Viewing depends on the PRODUCT_UID_CONFLICT_VIEW permission, while the three write flags
        // are forced false to match the actions hidden in prepared.
        this.canView = SysUserPaHelper.validate(null,
                "PRODUCT_UID_CONFLICT_VIEW", Global.UNKNOWN_ID, holder);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

    /**
     * No row checks are made here because prepared sets the data set read-only.
     */
    @Override
    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    }
}
