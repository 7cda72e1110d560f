/*
 * Sets up a single-table editor for CPE_TYPE rows in which the CPN_TYPE and ACTIVE codes are
 * chosen through pick lists that show descriptions. buildColumns defines the columns and creates
 * two empty lookup data sets. prepareData fetches their contents, CPN_TYPE rows through a remote
 * stub and BOOLEAN codes through SysCodeHelper, and returns them in a RecordSet array. prepared
 * loads that array into the lookup sets by index. checkPrivileges turns four privilege codes into
 * the view, insert, modify and delete flags, and validateData rejects a row that leaves any
 * required code empty.
 */
package com.jalratro.crosslink.purchase.config.client;

/**
 *  CPE_TYPE 配置面板
 *
 */
public class CpeTypeFrame extends com.jalratro.workbench.framebase.SingleDataSetFrame {
    public CpeTypeFrame() {
        // buildColumns runs before pack so that pack lays the frame out using the preferred size
        // that buildColumns gives the list pane.
        this.buildColumns();
        this.advancedFilterModeEnabled = false;
        this.pack();
    }

    private void buildColumns() {
        // The lookup data sets are created empty and kept in fields. The pick lists below hold
        // references to them, so they offer no choices until prepared loads rows into them.
        com.borland.dx.dataset.StorageDataSet cpnTypeDataSet = this
                .cpnTypeDataSet = new com.borland.dx.dataset.StorageDataSet();

        com.borland.dx.dataset.StorageDataSet booleanDataSet = this.booleanDataSet = new com.borland.dx.dataset.StorageDataSet();

        com.borland.dx.dataset.Column c1 = new com.borland.dx.dataset.Column();

        c1.setVisible(1);
        c1.setModel("CPE_TYPE.CPE_TYPE");

        com.borland.dx.dataset.Column c2 = new com.borland.dx.dataset.Column();

        c2.setHeaderForeground(java.awt.SystemColor.activeCaption);
        c2.setModel("CPE_TYPE.DESCRIPTION");

        com.borland.dx.dataset.Column c3 = new com.borland.dx.dataset.Column();

        // This hidden column stores the CPN_TYPE code; the user sets it through the description
        // column c4, whose pick list writes back into CPN_TYPE.
        c3.setVisible(0);
        c3.setModel("CPE_TYPE.CPN_TYPE");

        com.borland.dx.dataset.Column c4 = new com.borland.dx.dataset.Column();

        c4.setHeaderForeground(java.awt.SystemColor.activeCaption);
        // Looks up rows of cpnTypeDataSet by their CPN_TYPE, displays their DESCRIPTION, and
        // copies the chosen CPN_TYPE into this row's CPN_TYPE column.
        com.borland.dx.dataset.PickListDescriptor cpnTypePickDesc = new com.borland.dx.dataset.PickListDescriptor(
                cpnTypeDataSet, new String[] { "CPN_TYPE" },
                new String[] { "DESCRIPTION" }, new String[] { "CPN_TYPE" },
                "DESCRIPTION", true);

        c4.setPickList(cpnTypePickDesc);
        c4.setModel("CPN_TYPE.CPN_TYPE_DESC");

        com.borland.dx.dataset.Column c5 = new com.borland.dx.dataset.Column();

        c5.setVisible(0);
        c5.setModel("CPE_TYPE.ACTIVE");

        com.borland.dx.dataset.Column c6 = new com.borland.dx.dataset.Column();

        c6.setHeaderForeground(java.awt.SystemColor.activeCaption);

        // Uses the same pattern for ACTIVE: the choices are the BOOLEAN system codes, matched on
        // CODE and copied into the hidden ACTIVE column c5.
        com.borland.dx.dataset.PickListDescriptor activePickDesc = new com.borland.dx.dataset.PickListDescriptor(
                booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ACTIVE" },
                "DESCRIPTION", true);

        c6.setPickList(activePickDesc);
        c6.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        // The order of this array is the column order of the edited data set, so each hidden code
        // column sits just before its description column.
        this.dataSet.setColumns(new com.borland.dx.dataset.Column[] { c1, c2,
                c3, c4, c5, c6 });
        // Sizes the list 30 row-heights wide by 15 row-heights tall; with a row height of 16 this
        // is 480 by 240 pixels.
        this.listTablePane
                .setPreferredSize(new java.awt.Dimension(listTable.getRowHeight()*30,
                        listTable.getRowHeight()*15));
        this
                .setTitle(com.jalratro.econnect.DataModel.getDefault()
                        .getCaption("CPE_TYPE"));
    }

    protected Object prepareData() throws Exception {
        this.entityClass = com.jalratro.crosslink.purchase.config.intf.CpeType.class;
        this.keyColumns = new String[] { "CPE_TYPE" };
        this.uniqueColumns = new String[] { "CPN_TYPE" };
        this.refreshWhenOpened = true;

        // Slot 0 receives the CPN_TYPE rows and slot 1 the BOOLEAN codes; prepared reads the slots
        // by these same indexes.
        com.jalratro.econnect.dataformat.RecordSet[] rrs = new com.jalratro.econnect.dataformat.RecordSet[2];

        // Get cpnType record set.
        com.jalratro.econnect.dataformat.VariantHolder rs = new com.jalratro.econnect.dataformat.VariantHolder();
        com.jalratro.econnect.dataformat.VariantHolder serror = new com.jalratro.econnect.dataformat.VariantHolder();
        com.jalratro.crosslink.partner.config.intf.CpnType cpnType = new com.jalratro.econnect.rmi.RMIProxy(
                com.jalratro.econnect.client.Consumer.getDefaultConsumer()
                        .getSession()).newStub(
                com.jalratro.crosslink.partner.config.intf.CpnType.class);

        // The holder starts with an empty TransientRecordSet, and rs.value is read back as the
        // result after the call. On a false return, the text left in serror becomes the
        // RemoteException message, and no array is returned.
        rs.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

        if (!cpnType.list((com.jalratro.econnect.dataformat.RecordSet) null,
                rs,
                serror)) {
            throw new com.jalratro.econnect.session.RemoteException(
                    (String) serror.value);
        }

        rrs[0] = (com.jalratro.econnect.dataformat.RecordSet) rs.value;

        // Get booleanDataSet record set.
        rrs[1] = com.jalratro.workbench.config.client.SysCodeHelper
                .getRecordSet("BOOLEAN");

        return rrs;
    }

    protected void prepared(Object data) {
        // The cast expects the two-slot array built by prepareData. Slot 0 fills cpnTypeDataSet
        // and slot 1 fills booleanDataSet, so reordering either method requires reordering the
        // other.
        com.jalratro.econnect.dataformat.RecordSet[] rrs = (com.jalratro.econnect.dataformat.RecordSet[]) data;

        com.jalratro.workbench.clientdataset.DataSetHelper
                .loadFromRecordSet(this.cpnTypeDataSet, rrs[0]);
        com.jalratro.workbench.clientdataset.DataSetHelper
                .loadFromRecordSet(this.booleanDataSet, rrs[1]);
    }

    /**
     * Each flag is the boolean result of validating one privilege code, passing a null first
     * argument and Global.UNKNOWN_ID; one serror holder is shared by all four calls.
     */
    protected void checkPrivileges() throws Exception {
        com.jalratro.econnect.dataformat.VariantHolder serror = new com.jalratro.econnect.dataformat.VariantHolder();

        this.canView = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "CPE_TYPE_VIEW",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
        this.canInsert = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "CPE_TYPE_ADD",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
        this.canModify = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "CPE_TYPE_MODIFY",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
        this.canDelete = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "CPE_TYPE_DELETE",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
    }

    protected void validateData(com.borland.dx.dataset.ReadWriteRow rowData,
            com.borland.dx.dataset.ReadRow oldData) throws Exception {
        // The checks run in order, and the first empty column throws, so a single save reports at
        // most one missing field.
        if (rowData.getString("CPE_TYPE").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("CPE_TYPE"), this.listTable);
        }
        if (rowData.getString("DESCRIPTION").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("DESCRIPTION"), this.listTable);
        }
        // CPN_TYPE and ACTIVE are hidden columns, so the exception names the visible description
        // column that the user edits instead.
        if (rowData.getString("CPN_TYPE").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("CPN_TYPE_DESC"), this.listTable);
        }
        if (rowData.getString("ACTIVE").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("ACTIVE_DESC"), this.listTable);
        }

    }

    /**
     * Pick-list source for the CPN_TYPE description column; it is loaded from slot 0 in prepared.
     */
    private com.borland.dx.dataset.StorageDataSet cpnTypeDataSet;

    /**
     * Pick-list source for the ACTIVE description column; it is loaded from slot 1 in prepared.
     */
    private com.borland.dx.dataset.StorageDataSet booleanDataSet;
}
