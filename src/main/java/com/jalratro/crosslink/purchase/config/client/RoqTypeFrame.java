/*
 * Builds an editing screen for the ROQ_TYPE table, laid out like the RIQ_TYPE screen but with
 * DELIV_WAREH_REQD as its first flag. Each of the six flag fields is a hidden code column with a
 * visible description column whose pick list reads codeSet. prepareData sets the entity class and
 * key and fetches the BOOLEAN system codes, which prepared loads into codeSet; checkPrivileges
 * maps ROQ_TYPE_* permission codes onto the view, insert, modify and delete flags; validateData
 * rejects a row whose code, description or any flag is empty.
 */
package com.jalratro.crosslink.purchase.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.config.intf.RoqType;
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
 * ROQ_TYPE(退货申请类型)表维护界面类.
 */

public class RoqTypeFrame extends SingleDataSetFrame {
    /**
     * Backs every flag pick list on this screen, so each flag offers the same BOOLEAN choices.
     */
    private StorageDataSet codeSet; // SysCode 集


    public RoqTypeFrame() {
        // Columns are built and the table pane sized before pack, which lays the window out from
        // those preferred sizes.
        buildColumns();
        // 此界面不用高级过滤及因此而被使用的保存视图功能
        advancedFilterModeEnabled = false;
        this.pack();
    }


    private void buildColumns() {
        codeSet = new StorageDataSet();

        // Header colour is given to every visible column; the six hidden code columns are left
        // without it.
        Column roqType = new Column();
        roqType.setHeaderForeground(SystemColor.activeCaption);
        roqType.setModel("ROQ_TYPE.ROQ_TYPE");

        Column description = new Column();
        description.setHeaderForeground(SystemColor.activeCaption);
        description.setModel("ROQ_TYPE.DESCRIPTION");

        // Stored code only; the user sees and edits it through delivWarehReqdDesc.
        Column delivWarehReqd = new Column();
        delivWarehReqd.setVisible(0);
        delivWarehReqd.setModel("ROQ_TYPE.DELIV_WAREH_REQD");

        Column delivWarehReqdDesc = new Column();
        delivWarehReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        // The pick list matches codeSet.CODE to DELIV_WAREH_REQD for display and writes the chosen
        // CODE back to it; the other five flags repeat this with their own column names.
        delivWarehReqdDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"DELIV_WAREH_REQD"}, "DESCRIPTION", true));
        delivWarehReqdDesc.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");

        Column effDateReqd = new Column();
        effDateReqd.setVisible(0);
        effDateReqd.setModel("ROQ_TYPE.EFF_DATE_REQD");

        Column effDateReqdDesc = new Column();
        effDateReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        effDateReqdDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EFF_DATE_REQD"}, "DESCRIPTION", true));
        effDateReqdDesc.setModel("SYS_CODE_DESC.EFF_DATE_REQD_DESC");

        Column expdDateReqd = new Column();
        expdDateReqd.setVisible(0);
        expdDateReqd.setModel("ROQ_TYPE.EXPD_DATE_REQD");

        Column expdDateReqdDesc = new Column();
        expdDateReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        expdDateReqdDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EXPD_DATE_REQD"}, "DESCRIPTION", true));
        expdDateReqdDesc.setModel("SYS_CODE_DESC.EXPD_DATE_REQD_DESC");

        Column bxiEnabled = new Column();
        bxiEnabled.setVisible(0);
        bxiEnabled.setModel("ROQ_TYPE.BXI_ENABLED");

        Column bxiEnabledDesc = new Column();
        bxiEnabledDesc.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
        bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column bxiEnabledAlt = new Column();
        bxiEnabledAlt.setVisible(0);
        bxiEnabledAlt.setModel("ROQ_TYPE.BXI_ENABLED_ALT");

        Column bxiEnabledAltDesc = new Column();
        bxiEnabledAltDesc.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledAltDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED_ALT"}, "DESCRIPTION", true));
        bxiEnabledAltDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");

        Column active = new Column();
        active.setModel("ROQ_TYPE.ACTIVE");
        active.setVisible(0);

        Column activeDesc = new Column();
        activeDesc.setPickList(new PickListDescriptor(codeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"ACTIVE"}, "DESCRIPTION", true));
        activeDesc.setHeaderForeground(SystemColor.activeCaption);
        activeDesc.setModel("SYS_CODE_DESC.ACTIVE_DESC");

        // Fourteen columns in this order: key, description, then a hidden code and its description
        // for each of the six flags.
        dataSet.setColumns(new Column[] {roqType, description, delivWarehReqd,
                           delivWarehReqdDesc, effDateReqd, effDateReqdDesc,
                           expdDateReqd, expdDateReqdDesc, bxiEnabled,
                           bxiEnabledDesc, bxiEnabledAlt, bxiEnabledAltDesc,
                           active, activeDesc});
        // Title comes from the data model's caption for ROQ_TYPE, not a fixed string.
        setTitle(DataModel.getDefault().getCaption("ROQ_TYPE"));
        // A row height of 18 gives a preferred pane of 540 by 270 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
    }


    protected Object prepareData() throws Exception {
        entityClass = RoqType.class;
        keyColumns = new String[] {"ROQ_TYPE"};
        refreshWhenOpened = true;

        // 准备数据
        RecordSet[] data = new RecordSet[1];

        // 取得 SysCode(布尔值)
        data[0] = SysCodeHelper.getRecordSet("BOOLEAN");

        // prepared expects exactly this one-element array and reads slot 0.
        return data;
    }


    protected void prepared(Object dataObject) {
        // Cast back from the Object that prepareData returned; loading codeSet here fills every
        // flag pick list at once.
        RecordSet[] data = (RecordSet[])dataObject;
        DataSetHelper.loadFromRecordSet(codeSet, data[0]);
    }


    protected void checkPrivileges() throws Exception {
        // All four checks pass a null first argument and Global.UNKNOWN_ID, differing only in the
        // permission code.
        VariantHolder actions = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "ROQ_TYPE_VIEW",
                                           Global.UNKNOWN_ID, actions);
        canInsert = SysUserPaHelper.validate(null, "ROQ_TYPE_ADD",
                                             Global.UNKNOWN_ID, actions);
        canModify = SysUserPaHelper.validate(null, "ROQ_TYPE_MODIFY",
                                             Global.UNKNOWN_ID, actions);
        canDelete = SysUserPaHelper.validate(null, "ROQ_TYPE_DELETE",
                                             Global.UNKNOWN_ID, actions);
    }


    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws
            Exception {
        // The first empty field in this sequence is the one reported, and later fields are not
        // checked on that call.
        if (row.getString("ROQ_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ROQ_TYPE"),
                    listTable);
        }

        if (row.getString("DESCRIPTION").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
                                              listTable);
        }

        // Emptiness is tested on the stored code, while the error names DELIV_WAREH_REQD_DESC so
        // it points at the column the user can edit.
        if (row.getString("DELIV_WAREH_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn(
                    "DELIV_WAREH_REQD_DESC"), listTable);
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

        // A blank ACTIVE is rejected here, so a new row must have a pick made for it before it
        // passes.
        if (row.getString("ACTIVE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ACTIVE_DESC"),
                                              listTable);
        }
    }
}
