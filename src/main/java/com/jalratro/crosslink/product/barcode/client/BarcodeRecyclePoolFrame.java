/*
 * Lists and edits barcode recycle pool rows in one data set, showing the barcode type as a
 * description picked from a separate code data set. The constructor builds the columns;
 * prepareData sets the entity class and key columns and fetches the BC_TYPE codes, and prepared
 * loads the array it returned into the lookup. checkPrivileges sets the view, insert, modify and
 * delete flags. validateData rejects a row that lacks any of the three key values.
 */
package com.jalratro.crosslink.product.barcode.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.barcode.intf.BarcodeRecyclePool;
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

public class BarcodeRecyclePoolFrame extends SingleDataSetFrame {
    /**
     * Lookup of barcode type codes, filled in prepared and used as the picklist source for the
     * description column.
     */
    private StorageDataSet bcTypeDataSet;

    public BarcodeRecyclePoolFrame() {
        try {
            // A failure while building the columns is only printed, so pack still runs on a partly
            // built frame.
            initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();
    }

    private void initUi() throws Exception {
        // Init data sets
        bcTypeDataSet = new StorageDataSet();

        // Init columns
        Column BC_TYPE = new Column();
        BC_TYPE.setVisible(0);
        BC_TYPE.setModel("BC_RCY_POOL.BC_TYPE");
        Column BC_TYPE_DESC = new Column();
        // The three columns with this header color are those whose values validateData requires,
        // and BC_TYPE itself is filled through this picklist.
        BC_TYPE_DESC.setHeaderForeground(SystemColor.activeCaption);
        // Choosing a lookup row copies its CODE into BC_TYPE and shows its DESCRIPTION here; the
        // final true limits entries to codes in bcTypeDataSet.
        BC_TYPE_DESC.setPickList(new PickListDescriptor(bcTypeDataSet,
                new String[]{"CODE"}, new String[]{
                "DESCRIPTION"}, new String[]{"BC_TYPE"},
                "DESCRIPTION", true));
        BC_TYPE_DESC.setModel("SYS_CODE_DESC.BC_TYPE_DESC");
        Column BC_PREF = new Column();
        BC_PREF.setHeaderForeground(SystemColor.activeCaption);
        BC_PREF.setModel("BC_RCY_POOL.BC_PREF");
        Column BARCODE = new Column();
        BARCODE.setHeaderForeground(SystemColor.activeCaption);
        BARCODE.setModel("BC_RCY_POOL.BARCODE");
        dataSet.setColumns(new Column[]{BC_TYPE,
                BC_TYPE_DESC, BC_PREF, BARCODE});

        // The title is the data model caption for BC_RCY_POOL.
        setTitle(DataModel.getDefault().getCaption("BC_RCY_POOL"));
        mainPane.setResizeWeight(1);
        // The size is counted in row heights, so a row height of 16 gives 400 by 192 pixels.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 25, listTable.getRowHeight() * 12));
    }

    protected Object prepareData() throws Exception {
        entityClass = BarcodeRecyclePool.class;
        // These three columns identify a pool row, and validateData rejects a row if any of them
        // is empty.
        keyColumns = new String[]{"BC_TYPE", "BC_PREF", "BARCODE"};

        // A one-element array whose only record set holds the BC_TYPE system codes.
        return new RecordSet[]{SysCodeHelper.getRecordSet(
                "BC_TYPE")};
    }

    protected void prepared(Object data) {
        // The cast and index assume the array built in prepareData, where the type codes sit at
        // index 0.
        RecordSet bcTypeRecordSet = ((RecordSet[]) data)[0];
        DataSetHelper.loadFromRecordSet(bcTypeDataSet, bcTypeRecordSet);
    }

    protected void checkPrivileges() throws Exception {
        // The same holder goes to all four checks, and its content is not read here.
        VariantHolder reason = new VariantHolder();

        canView = SysUserPaHelper.validate(null,
                "BARCODE_RECYCLE_POOL_VIEW", Global.UNKNOWN_ID, reason);
        canInsert = SysUserPaHelper.validate(null,
                "BARCODE_RECYCLE_POOL_ADD", Global.UNKNOWN_ID, reason);
        canModify = SysUserPaHelper.validate(null,
                "BARCODE_RECYCLE_POOL_MODIFY", Global.UNKNOWN_ID, reason);
        canDelete = SysUserPaHelper.validate(null,
                "BARCODE_RECYCLE_POOL_DELETE", Global.UNKNOWN_ID, reason);
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        // Checks run in order and stop at the first empty one, so a row with blank BC_PREF and
        // BARCODE is reported for BC_PREF only.
        if (row.getString("BC_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BC_TYPE"),
                    listTable);
        } else if (row.getString("BC_PREF").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BC_PREF"),
                    listTable);
        } else if (row.getString("BARCODE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BARCODE"),
                    listTable);
        }
    }
}
