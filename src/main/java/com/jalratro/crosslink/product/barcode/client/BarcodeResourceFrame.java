/*
 * The frame edits barcode resource rows in the inherited data set, with the type and brand chosen
 * through pick lists backed by two lookup data sets. prepareData sets the entity class and key
 * columns and fetches barcode type codes and brands as an array of record sets. prepared loads
 * that array into the lookup data sets by position. checkPrivileges sets the view, insert, modify
 * and delete flags from four privilege checks, and validateData requires a type and prefix and
 * fills in a missing last number.
 */
package com.jalratro.crosslink.product.barcode.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.barcode.intf.BarcodeResource;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

/**
 * Editable list of barcode resources, one row per type and prefix, holding the optional brand and
 * the last number used.
 */
public class BarcodeResourceFrame extends SingleDataSetFrame {
    /**
     * Lookup rows for the barcode type pick list, filled in prepared; their CODE is matched to
     * BC_TYPE and their DESCRIPTION is shown.
     */
    private StorageDataSet bcTypeDataSet;
    /**
     * Lookup rows for the brand pick list, filled in prepared, plus one extra row with a null
     * BRAND_ID.
     */
    private StorageDataSet brandDataSet;

    public BarcodeResourceFrame() {
        try {
            // Any exception from building the columns is only printed, so the frame is still
            // packed and shown with whatever initUi set up before it failed.
            initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();
    }

    private void initUi() throws Exception {
        // Init data sets
        bcTypeDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();

        // Init columns
        Column BC_TYPE = new Column();
        // Hidden because the user picks a type by its description; the pick list on BC_TYPE_DESC
        // writes the chosen CODE into BC_TYPE.
        BC_TYPE.setVisible(0);
        BC_TYPE.setModel("BC_RES.BC_TYPE");
        Column BC_TYPE_DESC = new Column();
        BC_TYPE_DESC.setHeaderForeground(SystemColor.activeCaption);
        BC_TYPE_DESC.setPickList(new PickListDescriptor(bcTypeDataSet,
                new String[]{"CODE"}, new String[]{
                "DESCRIPTION"}, new String[]{"BC_TYPE"},
                "DESCRIPTION", true));
        BC_TYPE_DESC.setModel("SYS_CODE_DESC.BC_TYPE_DESC");
        Column BC_PREF = new Column();
        BC_PREF.setHeaderForeground(SystemColor.activeCaption);
        BC_PREF.setModel("BC_RES.BC_PREF");
        Column BRAND_ID = new Column();
        // Hidden because the brand is picked by name; the pick list copies BRAND_ID back.
        BRAND_ID.setVisible(0);
        BRAND_ID.setModel("BC_RES.BRAND_ID");
        Column BRAND_NAME = new Column();
        BRAND_NAME.setPickList(new PickListDescriptor(brandDataSet,
                new String[]{"BRAND_ID"}, new String[]{
                "BRAND_NAME"}, new String[]{"BRAND_ID"},
                "BRAND_NAME", true));
        BRAND_NAME.setModel("BRAND.BRAND_NAME");
        Column LAST_NUM = new Column();
        LAST_NUM.setModel("BC_RES.LAST_NUM");
        Column MAX_LAST_NUM = new Column();
        MAX_LAST_NUM.setVisible(0);
        // Hidden running maximum of LAST_NUM across all rows, as an aggregated column with
        // precision 8 and scale 0.
        MAX_LAST_NUM.setAgg(new AggDescriptor(null,
                "LAST_NUM", new MaxAggOperator()));
        MAX_LAST_NUM.setCalcType(2);
        MAX_LAST_NUM.setScale(0);
        MAX_LAST_NUM.setPrecision(8);
        MAX_LAST_NUM.setDataType(Variant.BIGDECIMAL);
        MAX_LAST_NUM.setColumnName("MAX_LAST_NUM");
        // The array order here sets the column order of the list table.
        dataSet.setColumns(new Column[]{BC_TYPE,
                BC_TYPE_DESC, BC_PREF, BRAND_ID, BRAND_NAME,
                LAST_NUM, MAX_LAST_NUM});

        setTitle(DataModel.getDefault().getCaption("BC_RES"));
        mainPane.setResizeWeight(1);
        // The preferred size scales with row height, so a row height of 20 gives 500 by 240, about
        // twelve visible rows.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 25, listTable.getRowHeight() * 12));
    }

    protected Object prepareData() throws Exception {
        entityClass = BarcodeResource.class;
        // Type and prefix identify a row; brand is not part of the key.
        keyColumns = new String[]{"BC_TYPE", "BC_PREF"};

        return new RecordSet[]{
                SysCodeHelper.getRecordSet("BC_TYPE"),
                BrandHelper.getRecordSet()};
    }

    protected void prepared(Object data) {
        // Indexes follow the order of the record sets returned by prepareData(): 0 is barcode
        // types, 1 is brands.
        RecordSet bcTypeRecordSet = ((RecordSet[]) data)[0];
        RecordSet brandRecordSet = ((RecordSet[]) data)[1];
        DataSetHelper.loadFromRecordSet(bcTypeDataSet, bcTypeRecordSet);
        DataSetHelper.loadFromRecordSet(brandDataSet, brandRecordSet);

        // Adds a row whose BRAND_ID is null so a resource can be set to no brand through the pick
        // list.
        brandDataSet.first();
        // The cursor is on the first row, so inserting before it puts the no-brand choice at the
        // top of the pick list.
        brandDataSet.insertRow(true);
        brandDataSet.setAssignedNull("BRAND_ID");
        brandDataSet.post();
    }

    protected void checkPrivileges() throws Exception {
        // One holder is passed to all four checks, so after the last call it holds only what the
        // delete check left in it; it is not read here.
        VariantHolder reason = new VariantHolder();

        canView = SysUserPaHelper.validate(null,
                "BARCODE_RESOURCE_VIEW", Global.UNKNOWN_ID, reason);
        canInsert = SysUserPaHelper.validate(null,
                "BARCODE_RESOURCE_ADD", Global.UNKNOWN_ID, reason);
        canModify = SysUserPaHelper.validate(null,
                "BARCODE_RESOURCE_MODIFY", Global.UNKNOWN_ID, reason);
        canDelete = SysUserPaHelper.validate(null,
                "BARCODE_RESOURCE_DELETE", Global.UNKNOWN_ID, reason);
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        // The checks run in order and stop at the first failure: a missing type is reported before
        // a missing prefix, and the exception points the list table at that column.
        if (row.getString("BC_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BC_TYPE"),
                    listTable);
        } else if (row.getString("BC_PREF").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BC_PREF"),
                    listTable);
        } else if (row.isNull("LAST_NUM")) {
            // Rather than rejecting a row without a last number, it is stored as zero so LAST_NUM
            // never stays null.
            row.setBigDecimal("LAST_NUM", BigDecimal.ZERO);
        }
    }
}
