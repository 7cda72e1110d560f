/*
 * Maintains the shared system codes of one type in a single-table frame. The frame's hooks read
 * the codes through the SysCode service: prepareData names the entity and its keys, and listEntity
 * fetches the type's shared codes. afterInsert fills the hidden key columns, validateData requires
 * CODE, and afterSave clears SysCodeHelper's lists. codeType must be set by config() before the
 * data is read; maintain() does this after the user picks a type.
 */
package com.jalratro.workbench.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

/**
 * The codes of one code type shared by every unit (config(codeType) before it opens); also used to
 * pick codes with select().
 */
public class SysCodeSingleFrame extends SingleDataSetFrame {
    /**
     * The type that all reads and new rows use; null until config() is called.
     */
    private String codeType;

    public SysCodeSingleFrame() {
        Column type = new Column();
        type.setModel("SYS_CODE_DTL.CODE_TYPE");
        // CODE_TYPE and UNIT_ID are keys the user never edits; afterInsert fills them.
        type.setVisible(0);
        Column unit = new Column();
        unit.setModel("SYS_CODE_DTL.UNIT_ID");
        unit.setVisible(0);
        Column code = new Column();
        code.setModel("SYS_CODE_DTL.CODE");
        Column description = new Column();
        description.setModel("SYS_CODE_DTL.DESCRIPTION");
        Column seqNum = new Column();
        seqNum.setModel("SYS_CODE_DTL.SEQ_NUM");
        dataSet.setColumns(new Column[] {type, unit, code, description, seqNum});
        pack();
    }

    /** Chooses the code type the screen shows. */
    public void config(String codeType) {
        this.codeType = codeType;
        setTitle(DataModel.getDefault().getCaption(codeType));
    }

    /**
     * The maintenance function: the user chooses a code type among those SYS_CODE lists, whose codes the
     * screen then shows; it closes again when none is chosen.
     */
    public void maintain() throws Exception {
        VariantHolder<Object> types = new VariantHolder<Object>();
        VariantHolder<String> message = new VariantHolder<String>();
        // list() fills types with the code types; a false return raises the server's message.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysCode.class).list(null, types, message)) {
            throw new RemoteException(message.value);
        }
        RecordSet type = PickDialog.pick(this, DataModel.getDefault().getCaption("CODE_TYPE"), (RecordSet) types.value,
            new String[] {"CODE_TYPE", "DESCRIPTION"}, false);
        // If no type is chosen (the user cancelled or selected nothing), the frame is disposed and
        // never shown.
        if (type == null) {
            dispose();
            return;
        }
        config(type.getRecord(0).getField("CODE_TYPE").getString());
        // This runs after config(), so the type's description replaces the caption that config()
        // set as the title.
        setTitle(type.getRecord(0).getField("DESCRIPTION").getString());
        setVisible(true);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder<String> message = new VariantHolder<String>();
        // One check grants or withholds inserting, modifying and deleting together, for any unit.
        canInsert = canModify = canDelete = SysUserPaHelper.validate(null, "SYS_CODE_MODIFY", Global.UNKNOWN_ID,
            message);
    }

    protected Object prepareData() throws Exception {
        entityClass = SysCode.class;
        keyColumns = new String[] {"CODE_TYPE", "UNIT_ID", "CODE"};
        // CODE alone must be unique within the list, which holds the shared codes of one type.
        uniqueColumns = new String[] {"CODE"};
        refreshWhenOpened = true;
        return null;
    }

    protected Object listEntity(Object condition) throws Exception {
        VariantHolder<Object> sets = new VariantHolder<Object>(new RecordSet[] {null, new TransientRecordSet()});
        VariantHolder<String> message = new VariantHolder<String>();
        // The condition is not used: the list is always the shared codes of codeType, read from
        // the server rather than from SysCodeHelper's kept lists.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysCode.class).get(new Object[] {codeType, Global.GLOBAL_ID}, sets, message)) {
            throw new RemoteException(message.value);
        }
        return ((RecordSet[]) sets.value)[1];
    }

    protected void afterInsert() {
        dataSet.setString("CODE_TYPE", codeType);
        // New codes are shared ones, with GLOBAL_ID as their unit.
        dataSet.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
    }

    /** The client's code lists are read again, so the screens offer the saved codes. */
    protected void afterSave() {
        SysCodeHelper.clear();
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        // An empty CODE is refused with a required-column error on the list table.
        if (row.getString("CODE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("CODE"), listTable);
        }
    }
}
