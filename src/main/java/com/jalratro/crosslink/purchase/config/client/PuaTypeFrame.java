/*
 * Sets up a single-table editor for PUA_TYPE rows in which the PSX_TYPE and ACTIVE codes are
 * picked by description. buildColumns creates two empty lookup sets. prepareData returns BOOLEAN
 * codes in slot 0 and PSX_TYPE rows, fetched through a remote stub, in slot 1. prepared loads them
 * by those indexes. checkPrivileges sets the four access flags. validateData rejects a row with an
 * empty PUA_TYPE, DESCRIPTION or PSX_TYPE, but fills an empty ACTIVE with "T" instead of rejecting
 * it.
 */
package com.jalratro.crosslink.purchase.config.client;

/**
 *  PUA_TYPE 配置面板。
 *
 */
public class PuaTypeFrame extends com.jalratro.workbench.framebase.SingleDataSetFrame {
    public PuaTypeFrame() {
        // buildColumns must come before pack so that the preferred list size it sets is in place
        // when pack sizes the frame.
        this.buildColumns();
        this.advancedFilterModeEnabled = false;
        this.pack();
    }

    private void buildColumns() {
        // Both lookup sets are created empty and are referenced by the pick lists below, which
        // therefore offer choices only after prepared loads them.
        com.borland.dx.dataset.StorageDataSet booleanDataSet = this.booleanDataSet = new com.borland.dx.dataset.StorageDataSet();

        com.borland.dx.dataset.StorageDataSet psxTypeDataSet = this.psxTypeDataSet = new com.borland.dx.dataset.StorageDataSet();

        com.borland.dx.dataset.Column c1 = new com.borland.dx.dataset.Column();

        c1.setHeaderForeground(java.awt.SystemColor.activeCaption);
        c1.setModel("PUA_TYPE.PUA_TYPE");

        com.borland.dx.dataset.Column c2 = new com.borland.dx.dataset.Column();

        c2.setHeaderForeground(java.awt.SystemColor.activeCaption);
        c2.setModel("PUA_TYPE.DESCRIPTION");

        com.borland.dx.dataset.Column c3 = new com.borland.dx.dataset.Column();

        // This hidden column stores the PSX_TYPE code, which the user sets through description
        // column c4.
        c3.setVisible(0);
        c3.setModel("PUA_TYPE.PSX_TYPE");

        com.borland.dx.dataset.Column c4 = new com.borland.dx.dataset.Column();

        // Looks up psxTypeDataSet rows by PSX_TYPE, displays their DESCRIPTION, and copies the
        // chosen PSX_TYPE into this row's PSX_TYPE column.
        c4.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                psxTypeDataSet, new String[] { "PSX_TYPE" },
                new String[] { "DESCRIPTION" }, new String[] { "PSX_TYPE" },
                "DESCRIPTION", true));
        c4.setHeaderForeground(java.awt.SystemColor.activeCaption);
        c4.setModel("PSX_TYPE.PSX_TYPE_DESC");

        com.borland.dx.dataset.Column c5 = new com.borland.dx.dataset.Column();

        c5.setModel("PUA_TYPE.ACTIVE");
        c5.setVisible(0);

        com.borland.dx.dataset.Column c6 = new com.borland.dx.dataset.Column();

        // ACTIVE is picked from the BOOLEAN codes, matched on CODE and written into the hidden
        // column c5.
        c6.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ACTIVE" },
                "DESCRIPTION", true));
        c6.setHeaderForeground(java.awt.SystemColor.activeCaption);
        c6.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        this.dataSet
                .setColumns(new com.borland.dx.dataset.Column[] { c1, c2, c3,
                        c4, c5, c6 });
        // The preferred size is 30 by 15 row-heights, for example 480 by 240 pixels at a row
        // height of 16.
        this.listTablePane
                .setPreferredSize(new java.awt.Dimension(listTable.getRowHeight()*30,
                        listTable.getRowHeight()*15));
        this
                .setTitle(com.jalratro.econnect.DataModel.getDefault()
                        .getCaption("PUA_TYPE"));
    }

    protected Object prepareData() throws Exception {

        this.entityClass = com.jalratro.crosslink.purchase.config.intf.PuaType.class;
        this.keyColumns = new String[] { "PUA_TYPE" };
        // The same PUA_TYPE column is named as both key and unique column.
        this.uniqueColumns = new String[] { "PUA_TYPE" };
        this.refreshWhenOpened = true;

        com.jalratro.econnect.dataformat.VariantHolder varHolder = new com.jalratro.econnect.dataformat.VariantHolder();
        com.jalratro.econnect.dataformat.TransientRecordSet[] trrs = new com.jalratro.econnect.dataformat.TransientRecordSet[2];

        trrs[1] = new com.jalratro.econnect.dataformat.TransientRecordSet();
        varHolder.value = trrs;

        com.jalratro.econnect.dataformat.VariantHolder serror = new com.jalratro.econnect.dataformat.VariantHolder();
        // Slot 0 holds the BOOLEAN codes and slot 1 the PSX_TYPE rows, the reverse of the lookup
        // order in the sibling frames; prepared follows this order.
        com.jalratro.econnect.dataformat.RecordSet[] rrs = new com.jalratro.econnect.dataformat.RecordSet[2];

        // Get booleanDataSet record set.
        rrs[0] = com.jalratro.workbench.config.client.SysCodeHelper
                .getRecordSet("BOOLEAN");

        // Get psxTypeDataSet record set.
        com.jalratro.crosslink.partner.config.intf.PsxType psxType = new com.jalratro.econnect.rmi.RMIProxy(
                com.jalratro.econnect.client.Consumer.getDefaultConsumer()
                        .getSession()).newStub(
                com.jalratro.crosslink.partner.config.intf.PsxType.class);

        // Replaces the array assigned to the holder above, so the list call receives only this
        // empty TransientRecordSet, and the same holder is read back for slot 1.
        varHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

        // A false return throws a RemoteException with the serror text, and no array reaches
        // prepared.
        if (!psxType.list((com.jalratro.econnect.dataformat.RecordSet) null,
                varHolder,
                serror)) {
            throw new com.jalratro.econnect.session.RemoteException(
                    (String) serror.value);
        }

        rrs[1] = (com.jalratro.econnect.dataformat.RecordSet) varHolder.value;

        return rrs;
    }

    protected void prepared(Object data) {
        // Assumes the two-slot array from prepareData: slot 0 fills booleanDataSet and slot 1
        // fills psxTypeDataSet.
        com.jalratro.econnect.dataformat.RecordSet[] rrs = (com.jalratro.econnect.dataformat.RecordSet[]) data;

        com.jalratro.workbench.clientdataset.DataSetHelper
                .loadFromRecordSet(this.booleanDataSet, rrs[0]);
        com.jalratro.workbench.clientdataset.DataSetHelper
                .loadFromRecordSet(this.psxTypeDataSet, rrs[1]);

    }

    protected void checkPrivileges() throws Exception {
        com.jalratro.econnect.dataformat.VariantHolder serror = new com.jalratro.econnect.dataformat.VariantHolder();

        // Each flag is the boolean result for one PUA_TYPE privilege code, checked with a null
        // first argument and Global.UNKNOWN_ID.
        this.canView = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "PUA_TYPE_VIEW",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
        this.canInsert = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "PUA_TYPE_ADD",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
        this.canModify = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "PUA_TYPE_MODIFY",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
        this.canDelete = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "PUA_TYPE_DELETE",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
    }

    protected void validateData(com.borland.dx.dataset.ReadWriteRow rowData,
            com.borland.dx.dataset.ReadRow oldData) throws Exception {

        // The checks run in order, and the first empty required column throws.
        if (rowData.getString("PUA_TYPE").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("PUA_TYPE"), this.listTable);
        }
        if (rowData.getString("DESCRIPTION").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("DESCRIPTION"), this.listTable);
        }
        // PSX_TYPE is hidden, so the error names PSX_TYPE_DESC, the column that holds the pick
        // list.
        if (rowData.getString("PSX_TYPE").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("PSX_TYPE_DESC"), this.listTable);
        }

        // Runs only after the three required checks pass, and changes the row rather than
        // throwing: an empty ACTIVE becomes "T" before the row is accepted.
        if (rowData.getString("ACTIVE").length() == 0) {
            rowData.setString("ACTIVE", "T");
        }

    }

    /**
     * Pick-list source for PSX_TYPE_DESC, loaded from slot 1 in prepared.
     */
    private com.borland.dx.dataset.StorageDataSet psxTypeDataSet;

    /**
     * Pick-list source for ACTIVE_DESC, loaded from slot 0 in prepared.
     */
    private com.borland.dx.dataset.StorageDataSet booleanDataSet;
}
