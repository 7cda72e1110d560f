/*
 * Builds an editing screen for the RIQ_TYPE table on the SingleDataSetFrame base. buildColumns
 * lays out each flag as a hidden code column paired with a visible description column whose pick
 * list reads codeSet. prepareData sets the entity class and key and fetches the BOOLEAN system
 * codes, and prepared loads them into codeSet, so the pick lists have no entries until that load.
 * checkPrivileges maps four RIQ_TYPE_* permission codes onto the view, insert, modify and delete
 * flags, and validateData rejects a row when any of its eight fields is empty.
 */
package com.jalratro.crosslink.purchase.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.config.intf.RiqType;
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

/**
 * RIQ_TYPE(进仓单类型)表维护界面类.
 */

public class RiqTypeFrame extends SingleDataSetFrame {
    /**
     * Shared by all six pick lists; it is created in buildColumns and filled only in prepared,
     * from the BOOLEAN codes.
     */
    private StorageDataSet codeSet; // SysCode 集


    public RiqTypeFrame() {
        // Runs before pack so the preferred size set on listTablePane is counted when the window
        // is sized.
        buildColumns();
        // 此界面不用高级过滤及因此而被使用的保存视图功能
        advancedFilterModeEnabled = false;
        this.pack();
    }


    private void buildColumns() {
        codeSet = new StorageDataSet();

        // Header colour marks the visible columns the user fills in; the hidden code columns below
        // get none.
        Column riqType = new Column();
        riqType.setHeaderForeground(SystemColor.activeCaption);
        riqType.setModel("RIQ_TYPE.RIQ_TYPE");

        Column description = new Column();
        description.setHeaderForeground(SystemColor.activeCaption);
        description.setModel("RIQ_TYPE.DESCRIPTION");

        // Hidden: holds the stored code, which the user sets only through the description column
        // that follows it.
        Column rcvWarehReqd = new Column();
        rcvWarehReqd.setVisible(0);
        rcvWarehReqd.setModel("RIQ_TYPE.RCV_WAREH_REQD");

        Column rcvWarehReqdDesc = new Column();
        rcvWarehReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        // Looks up codeSet where CODE equals this row's RCV_WAREH_REQD and shows its DESCRIPTION;
        // choosing an entry writes that CODE into RCV_WAREH_REQD. The same pattern repeats for the
        // five flags below.
        rcvWarehReqdDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"RCV_WAREH_REQD"}, "DESCRIPTION", true));
        rcvWarehReqdDesc.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");

        Column effDateReqd = new Column();
        effDateReqd.setVisible(0);
        effDateReqd.setModel("RIQ_TYPE.EFF_DATE_REQD");

        Column effDateReqdDesc = new Column();
        effDateReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        effDateReqdDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EFF_DATE_REQD"}, "DESCRIPTION", true));
        effDateReqdDesc.setModel("SYS_CODE_DESC.EFF_DATE_REQD_DESC");

        Column expdDateReqd = new Column();
        expdDateReqd.setVisible(0);
        expdDateReqd.setModel("RIQ_TYPE.EXPD_DATE_REQD");

        Column expdDateReqdDesc = new Column();
        expdDateReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        expdDateReqdDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EXPD_DATE_REQD"}, "DESCRIPTION", true));
        expdDateReqdDesc.setModel("SYS_CODE_DESC.EXPD_DATE_REQD_DESC");

        Column bxiEnabled = new Column();
        bxiEnabled.setVisible(0);
        bxiEnabled.setModel("RIQ_TYPE.BXI_ENABLED");

        Column bxiEnabledDesc = new Column();
        bxiEnabledDesc.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
        bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column bxiEnabledAlt = new Column();
        bxiEnabledAlt.setVisible(0);
        bxiEnabledAlt.setModel("RIQ_TYPE.BXI_ENABLED_ALT");

        Column bxiEnabledAltDesc = new Column();
        bxiEnabledAltDesc.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledAltDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED_ALT"}, "DESCRIPTION", true));
        bxiEnabledAltDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");

        Column active = new Column();
        active.setModel("RIQ_TYPE.ACTIVE");
        active.setVisible(0);

        Column activeDesc = new Column();
        activeDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"ACTIVE"}, "DESCRIPTION", true));
        activeDesc.setHeaderForeground(SystemColor.activeCaption);
        activeDesc.setModel("SYS_CODE_DESC.ACTIVE_DESC");

        // The array order here is the column order of dataSet; each hidden code column sits just
        // before its description column.
        dataSet.setColumns(new Column[] {riqType, description, rcvWarehReqd,
                           rcvWarehReqdDesc, effDateReqd, effDateReqdDesc,
                           expdDateReqd, expdDateReqdDesc, bxiEnabled,
                           bxiEnabledDesc, bxiEnabledAlt, bxiEnabledAltDesc,
                           active, activeDesc});
        setTitle(DataModel.getDefault().getCaption("RIQ_TYPE"));
        // Sized in row heights so it follows the table's font: with a row height of 20 the pane
        // asks for 600 by 300 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
    }


    protected Object prepareData() throws Exception {
        entityClass = RiqType.class;
        keyColumns = new String[] {"RIQ_TYPE"};
        refreshWhenOpened = true;

        // 准备数据
        RecordSet[] data = new RecordSet[1];

        // 取得 SysCode(布尔值)
        data[0] = SysCodeHelper.getRecordSet("BOOLEAN");

        // Single-slot array; prepared reads slot 0 back, so adding another record set means
        // growing this array and reading the new slot there.
        return data;
    }


    protected void prepared(Object dataObject) {
        // Expects the RecordSet[] returned by prepareData; any other object fails this cast with a
        // ClassCastException.
        RecordSet[] data = (RecordSet[])dataObject;
        DataSetHelper.loadFromRecordSet(codeSet, data[0]);
    }


    protected void checkPrivileges() throws Exception {
        // One holder serves all four checks; each flag comes only from the boolean result for its
        // own permission code, with a null first argument and Global.UNKNOWN_ID.
        VariantHolder actions = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "RIQ_TYPE_VIEW",
                                           Global.UNKNOWN_ID, actions);
        canInsert = SysUserPaHelper.validate(null, "RIQ_TYPE_ADD",
                                             Global.UNKNOWN_ID, actions);
        canModify = SysUserPaHelper.validate(null, "RIQ_TYPE_MODIFY",
                                             Global.UNKNOWN_ID, actions);
        canDelete = SysUserPaHelper.validate(null, "RIQ_TYPE_DELETE",
                                             Global.UNKNOWN_ID, actions);
    }


    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws
            Exception {
        // Checks run in field order and stop at the first empty one, so only one missing field is
        // reported per call.
        if (row.getString("RIQ_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("RIQ_TYPE"),
                    listTable);
        }

        if (row.getString("DESCRIPTION").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
                                              listTable);
        }

        // The hidden code column is tested, but the exception names the visible description
        // column, which is where the user picks the value.
        if (row.getString("RCV_WAREH_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn(
                    "RCV_WAREH_REQD_DESC"), listTable);
        }

        if (row.getString("EFF_DATE_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("EFF_DATE_REQD_DESC"),
                                              listTable);
        }

        if (row.getString("EXPD_DATE_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("EXPD_DATE_REQD_DESC"),
                                              listTable);
        }

        if (row.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_DESC"),
                                              listTable);
        }

        if (row.getString("BXI_ENABLED_ALT").length() == 0) {
            throw new ColumnRequiredException(row.getColumn(
                    "BXI_ENABLED_ALT_DESC"),
                                              listTable);
        }

        // ACTIVE is required here too; unlike the ROA_TYPE screen, an empty value is rejected
        // rather than filled in.
        if (row.getString("ACTIVE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ACTIVE_DESC"),
                                              listTable);
        }
    }
}
