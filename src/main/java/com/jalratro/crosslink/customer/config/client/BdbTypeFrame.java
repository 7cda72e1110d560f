/*
 * Maintains BDB_TYPE records in a single-table editing frame whose flag and type fields are chosen
 * from code lists. The constructor builds the grid columns. Each stored code column is paired with
 * a description column, and that column's pick list is backed by one of three local code datasets.
 * prepareData fetches the BOOLEAN, DA_TYPE and DEP_TYPE code sets, and prepared loads them into
 * those datasets in the same order. checkPrivileges sets the view, insert, modify and delete flags
 * from four permission codes. validateData rejects a row whose key or any highlighted description
 * is blank.
 */
package com.jalratro.crosslink.customer.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.config.intf.BdbType;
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

public class BdbTypeFrame extends SingleDataSetFrame {
    /**
     * Backs every pick list except DA_TYPE_DESC and DEP_TYPE_DESC, including the DA_TYPE_ALT and
     * DEP_TYPE_ALT ones. It is filled from the BOOLEAN code set in prepared.
     */
    private StorageDataSet booleanCodes;
    /**
     * Sole source for the DA_TYPE_DESC pick list, loaded from the DA_TYPE code set.
     */
    private StorageDataSet daTypeCodes;
    /**
     * Sole source for the DEP_TYPE_DESC pick list, loaded from the DEP_TYPE code set.
     */
    private StorageDataSet depTypeCodes;

    /**
     * Column setup errors are printed rather than thrown, so a failure in initColumns still leaves
     * a frame that is constructed and packed.
     */
    public BdbTypeFrame() {
        try {
            initColumns();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        advancedFilterModeEnabled = false;
        pack();
    }

    /**
     * The code datasets are created empty first so that the pick lists below can reference them at
     * once. Their rows arrive only later, when prepared runs.
     */
    private void initColumns() throws Exception {
        //生成列和相关的模型
        booleanCodes = new StorageDataSet();
        daTypeCodes = new StorageDataSet();
        depTypeCodes = new StorageDataSet();

        // Key column. In this frame the activeCaption header colour marks exactly the fields
        // validateData requires: BDB_TYPE and nine description columns.
        Column column = new Column();
        column.setHeaderForeground(java.awt.SystemColor.activeCaption);
        column.setModel("BDB_TYPE.BDB_TYPE");
        // Free-text description. Its header is not highlighted and validateData does not check it.
        Column column1 = new Column();
        column1.setModel("BDB_TYPE.DESCRIPTION");
        // Each stored code column has its visibility set to 0 and is followed by a SYS_CODE_DESC
        // description column whose pick list writes the code into it.
        Column column2 = new Column();
        column2.setVisible(0);
        column2.setModel("BDB_TYPE.OPEN_CARD");
        Column column3 = new Column();
        column3.setHeaderForeground(java.awt.SystemColor.activeCaption);
        // Picking a booleanCodes row with CODE c and DESCRIPTION d writes c into OPEN_CARD and
        // shows d here. The final true restricts the value to entries of the list.
        column3.setPickList(new PickListDescriptor(
                booleanCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"OPEN_CARD"},
                "DESCRIPTION",
                true));
        column3.setModel("SYS_CODE_DESC.OPEN_CARD_DESC");
        Column column4 = new Column();
        column4.setVisible(0);
        column4.setModel("BDB_TYPE.OPEN_CARD_ALT");
        Column column5 = new Column();
        column5.setHeaderForeground(java.awt.SystemColor.activeCaption);
        column5.setPickList(new PickListDescriptor(
                booleanCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"OPEN_CARD_ALT"},
                "DESCRIPTION",
                true));
        column5.setModel("SYS_CODE_DESC.OPEN_CARD_ALT_DESC");
        Column column6 = new Column();
        column6.setVisible(0);
        column6.setModel("BDB_TYPE.OPEN_DA");
        Column column7 = new Column();
        column7.setHeaderForeground(java.awt.SystemColor.activeCaption);
        column7.setPickList(new PickListDescriptor(
                booleanCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"OPEN_DA"},
                "DESCRIPTION",
                true));
        column7.setModel("SYS_CODE_DESC.OPEN_DA_DESC");
        Column column8 = new Column();
        column8.setVisible(0);
        column8.setModel("BDB_TYPE.OPEN_DA_ALT");
        Column column9 = new Column();
        column9.setHeaderForeground(java.awt.SystemColor.activeCaption);
        column9.setPickList(new PickListDescriptor(
                booleanCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"OPEN_DA_ALT"},
                "DESCRIPTION",
                true));
        column9.setModel("SYS_CODE_DESC.OPEN_DA_ALT_DESC");
        Column column10 = new Column();
        column10.setVisible(0);
        column10.setModel("BDB_TYPE.DA_TYPE");
        // DA_TYPE draws from daTypeCodes, and its header is not highlighted because validateData
        // does not require it.
        Column column11 = new Column();
        column11.setPickList(new PickListDescriptor(
                daTypeCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"DA_TYPE"},
                "DESCRIPTION",
                true));
        column11.setModel("SYS_CODE_DESC.DA_TYPE_DESC");
        Column column12 = new Column();
        column12.setVisible(0);
        column12.setModel("BDB_TYPE.DA_TYPE_ALT");
        Column column13 = new Column();
        column13.setHeaderForeground(java.awt.SystemColor.activeCaption);
        // DA_TYPE_ALT is filled from booleanCodes, not daTypeCodes, so it holds a yes/no code like
        // the other *_ALT columns.
        column13.setPickList(new PickListDescriptor(
                booleanCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"DA_TYPE_ALT"},
                "DESCRIPTION",
                true));
        column13.setModel("SYS_CODE_DESC.DA_TYPE_ALT_DESC");
        Column column14 = new Column();
        column14.setVisible(0);
        column14.setModel("BDB_TYPE.DEP_TYPE");
        Column column15 = new Column();
        // DEP_TYPE draws from depTypeCodes and, like DA_TYPE, is optional and not highlighted.
        column15.setPickList(new PickListDescriptor(
                depTypeCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"DEP_TYPE"},
                "DESCRIPTION",
                true));
        column15.setModel("SYS_CODE_DESC.DEP_TYPE_DESC");
        Column column16 = new Column();
        column16.setVisible(0);
        column16.setModel("BDB_TYPE.DEP_TYPE_ALT");
        Column column17 = new Column();
        column17.setHeaderForeground(java.awt.SystemColor.activeCaption);
        // DEP_TYPE_ALT also takes its code from booleanCodes.
        column17.setPickList(new PickListDescriptor(
                booleanCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"DEP_TYPE_ALT"},
                "DESCRIPTION",
                true));
        column17.setModel("SYS_CODE_DESC.DEP_TYPE_ALT_DESC");
        Column column18 = new Column();
        column18.setVisible(0);
        column18.setModel("BDB_TYPE.UNIV_DTL");
        Column column19 = new Column();
        column19.setHeaderForeground(java.awt.SystemColor.activeCaption);
        column19.setPickList(new PickListDescriptor(
                booleanCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"UNIV_DTL"},
                "DESCRIPTION",
                true));
        column19.setModel("SYS_CODE_DESC.UNIV_DTL_DESC");
        Column column20 = new Column();
        column20.setVisible(0);
        column20.setModel("BDB_TYPE.UNIV_DTL_ALT");
        Column column21 = new Column();
        column21.setHeaderForeground(java.awt.SystemColor.activeCaption);
        column21.setPickList(new PickListDescriptor(
                booleanCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"UNIV_DTL_ALT"},
                "DESCRIPTION",
                true));
        column21.setModel("SYS_CODE_DESC.UNIV_DTL_ALT_DESC");
        Column column22 = new Column();
        column22.setVisible(0);
        column22.setModel("BDB_TYPE.ACTIVE");
        Column column23 = new Column();
        column23.setHeaderForeground(java.awt.SystemColor.activeCaption);
        column23.setPickList(new PickListDescriptor(
                booleanCodes,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"ACTIVE"},
                "DESCRIPTION",
                true));
        column23.setModel("SYS_CODE_DESC.ACTIVE_DESC");

        // The 24 columns go into the dataset in this order, including the code columns that the
        // pick lists write into.
        dataSet.setColumns(new Column[] {
                column, column1, column2, column3, column4, column5, column6, column7, column8, column9, column10,
                column11, column12, column13, column14, column15, column16, column17, column18, column19, column20, column21,
                column22, column23});
        setTitle(DataModel.getDefault().getCaption("BDB_TYPE"));
        // Sizes the list to 35 by 15 row heights, so with a 16-pixel row the pane asks for 560 by
        // 240 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
                                                     listTable.getRowHeight() * 15));
    }

    /**
     * Sets the entity class and key column, then fetches the three code lists. The array order
     * BOOLEAN, DA_TYPE, DEP_TYPE is the index order that prepared relies on.
     */
    protected Object prepareData() throws Exception {
        entityClass = BdbType.class;
        keyColumns = new String[] {"BDB_TYPE"};
        RecordSet booleanRecordSet = SysCodeHelper.getRecordSet("BOOLEAN");
        RecordSet daTypeRecordSet = SysCodeHelper.getRecordSet("DA_TYPE");
        RecordSet depTypeRecordSet = SysCodeHelper.getRecordSet("DEP_TYPE");
        RecordSet[] result = new RecordSet[] {
                booleanRecordSet, daTypeRecordSet, depTypeRecordSet};
        refreshWhenOpened = true;
        return result;
    }

    protected void prepared(Object preparedData) throws Exception {
        // Expects the array built by prepareData and loads indexes 0, 1 and 2 into booleanCodes,
        // daTypeCodes and depTypeCodes. Reordering only one of the two methods would fill the pick
        // lists with the wrong codes.
        RecordSet[] result = (RecordSet[]) preparedData;
        DataSetHelper.loadFromRecordSet(booleanCodes, result[0]);
        DataSetHelper.loadFromRecordSet(daTypeCodes, result[1]);
        DataSetHelper.loadFromRecordSet(depTypeCodes, result[2]);
    }

    protected void checkPrivileges() throws Exception {
        // One holder is shared by all four validate calls, so afterwards it holds whatever the
        // BDB_TYPE_DELETE call left in it.
        VariantHolder valueHolder = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "BDB_TYPE_VIEW", Global.UNKNOWN_ID,
                                           valueHolder);
        canInsert = SysUserPaHelper.validate(null, "BDB_TYPE_ADD", Global.UNKNOWN_ID,
                                             valueHolder);
        canModify = SysUserPaHelper.validate(null, "BDB_TYPE_MODIFY", Global.UNKNOWN_ID,
                                             valueHolder);
        canDelete = SysUserPaHelper.validate(null, "BDB_TYPE_DELETE", Global.UNKNOWN_ID,
                                             valueHolder);
    }

    /**
     * Checks run in a fixed order and stop at the first blank field, so a row with both BDB_TYPE
     * and ACTIVE_DESC blank reports only BDB_TYPE. Because of the trim, a value made only of
     * spaces also counts as blank.
     */
    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        if (row.getString("BDB_TYPE").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BDB_TYPE"), listTable);
        }
        // Required choices are checked through their description columns, not the stored codes.
        // DESCRIPTION, DA_TYPE_DESC and DEP_TYPE_DESC are never checked.
        if (row.getString("OPEN_CARD_DESC").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("OPEN_CARD_DESC"), listTable);
        }
        if (row.getString("OPEN_CARD_ALT_DESC").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("OPEN_CARD_ALT_DESC"), listTable);
        }
        if (row.getString("OPEN_DA_DESC").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("OPEN_DA_DESC"), listTable);
        }
        if (row.getString("OPEN_DA_ALT_DESC").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("OPEN_DA_ALT_DESC"), listTable);
        }
        if (row.getString("DA_TYPE_ALT_DESC").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DA_TYPE_ALT_DESC"), listTable);
        }
        if (row.getString("DEP_TYPE_ALT_DESC").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DEP_TYPE_ALT_DESC"), listTable);
        }
        if (row.getString("UNIV_DTL_DESC").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("UNIV_DTL_DESC"), listTable);
        }
        if (row.getString("UNIV_DTL_ALT_DESC").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("UNIV_DTL_ALT_DESC"), listTable);
        }
        if (row.getString("ACTIVE_DESC").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ACTIVE_DESC"), listTable);
        }
    }
}
