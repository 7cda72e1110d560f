/*
 * Defines a single-table editor for SYS_MACHINE. The constructor binds the id, name and remarks
 * columns, checkPrivileges sets what the user may do, prepareData names the entity and its keys,
 * and validateData rejects rows without an id.
 */
package com.jalratro.workbench.security.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.intf.SysMachine;
import com.jalratro.workbench.types.Global;

/**
 * The client machines (SYS_MACHINE): their ids are what the clients' settings name as MACHINE_ID.
 */
public class SysMachineFrame extends SingleDataSetFrame {
    public SysMachineFrame() {
        Column machId = new Column();
        machId.setModel("SYS_MACHINE.MACH_ID");
        Column machName = new Column();
        machName.setModel("SYS_MACHINE.MACH_NAME");
        Column remarks = new Column();
        remarks.setModel("SYS_MACHINE.REMARKS");
        dataSet.setColumns(new Column[] {machId, machName, remarks});
        setTitle(DataModel.getDefault().getCaption("SYS_MACHINE"));
        pack();
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder<String> message = new VariantHolder<String>();
        // Viewing and editing are checked separately. The single SYS_MACHINE_MODIFY right grants
        // insert, modify and delete together, and message is filled but never read here.
        canView = SysUserPaHelper.validate(null, "SYS_MACHINE_VIEW", Global.UNKNOWN_ID, message);
        canInsert = canModify = canDelete = SysUserPaHelper.validate(null, "SYS_MACHINE_MODIFY", Global.UNKNOWN_ID,
            message);
    }

    protected Object prepareData() throws Exception {
        entityClass = SysMachine.class;
        // MACH_ID serves as both the key and the unique column, and the list is reread whenever
        // the frame opens. Returning null means no extra data is prepared.
        keyColumns = new String[] {"MACH_ID"};
        uniqueColumns = keyColumns;
        refreshWhenOpened = true;
        return null;
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        // An empty machine id is reported as a required-column error against the list table.
        if (row.getString("MACH_ID").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MACH_ID"), listTable);
        }
    }
}
