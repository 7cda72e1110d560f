/*
 * Sets up a single-table editor for PRC_TYPE rows with six hidden code columns: RTC_TYPE,
 * PR_BRDG_MODE, PR_BRDG_MODE_ALT, AC_REQD, AC_REQD_ALT and ACTIVE. Each code column is followed by
 * a visible description column whose pick list writes the code back. buildColumns creates three
 * empty lookup sets: RTC_TYPE rows, BOOLEAN codes and BRDG_MODE codes. prepareData fetches them
 * into a three-slot RecordSet array in that order, and prepared loads them by index.
 * checkPrivileges derives the four access flags, and validateData rejects rows with empty required
 * columns.
 */
package com.jalratro.crosslink.purchase.config.client;

/**
 *  PRC_TYPE 配置面板。
 *
 */
public class PrcTypeFrame extends com.jalratro.workbench.framebase.SingleDataSetFrame {
    public PrcTypeFrame() {
        // Columns and the list pane's preferred size must be set before pack, because pack sizes
        // the frame from them.
        this.buildColumns();
        this.advancedFilterModeEnabled = false;
        this.pack();
    }

    private void buildColumns() {
        // All three lookup sets start empty; the pick lists hold references to them and show
        // choices only after prepared fills them.
        com.borland.dx.dataset.StorageDataSet rtcTypeDataSet = this
                .rtcTypeDataSet = new com.borland.dx.dataset.StorageDataSet();

        com.borland.dx.dataset.StorageDataSet booleanDataSet = this.booleanDataSet = new com.borland.dx.dataset.StorageDataSet();

        // bridgeModeDataSet feeds only the PR_BRDG_MODE pick list. booleanDataSet is shared by
        // four pick lists: PR_BRDG_MODE_ALT, AC_REQD, AC_REQD_ALT and ACTIVE.
        com.borland.dx.dataset.StorageDataSet bridgeModeDataSet = this.bridgeModeDataSet = new com.borland.dx.dataset.StorageDataSet();

        com.borland.dx.dataset.Column c1 = new com.borland.dx.dataset.Column();

        c1.setHeaderForeground(java.awt.SystemColor.activeCaption);
        c1.setModel("PRC_TYPE.PRC_TYPE");

        com.borland.dx.dataset.Column c2 = new com.borland.dx.dataset.Column();

        c2.setHeaderForeground(java.awt.SystemColor.activeCaption);
        c2.setModel("PRC_TYPE.DESCRIPTION");

        com.borland.dx.dataset.Column c3 = new com.borland.dx.dataset.Column();

        // This hidden column stores the RTC_TYPE code; the user edits it through the description
        // column c4.
        c3.setVisible(0);
        c3.setModel("PRC_TYPE.RTC_TYPE");

        com.borland.dx.dataset.Column c4 = new com.borland.dx.dataset.Column();

        c4.setHeaderForeground(java.awt.SystemColor.activeCaption);

        // Looks up rtcTypeDataSet rows by RTC_TYPE, displays their DESCRIPTION, and copies the
        // chosen RTC_TYPE into this row's RTC_TYPE column.
        com.borland.dx.dataset.PickListDescriptor rtcTypePickDesc = new com.borland.dx.dataset.PickListDescriptor(
                rtcTypeDataSet, new String[] { "RTC_TYPE" },
                new String[] { "DESCRIPTION" }, new String[] { "RTC_TYPE" },
                "DESCRIPTION", true);

        c4.setPickList(rtcTypePickDesc);
        c4.setModel("RTC_TYPE.RTC_TYPE_DESC");

        com.borland.dx.dataset.Column c5 = new com.borland.dx.dataset.Column();

        c5.setVisible(0);
        c5.setModel("PRC_TYPE.PR_BRDG_MODE");

        com.borland.dx.dataset.Column c6 = new com.borland.dx.dataset.Column();

        c6.setHeaderForeground(java.awt.SystemColor.activeCaption);

        // PR_BRDG_MODE takes its choices from the BRDG_MODE system codes, matched on their CODE
        // column and written into PR_BRDG_MODE.
        com.borland.dx.dataset.PickListDescriptor prBrdgModePickDesc = new com.borland.dx.dataset.PickListDescriptor(
                bridgeModeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PR_BRDG_MODE" },
                "DESCRIPTION", true);

        c6.setPickList(prBrdgModePickDesc);
        c6.setModel("SYS_CODE_DESC.PR_BRDG_MODE_DESC");

        com.borland.dx.dataset.Column c7 = new com.borland.dx.dataset.Column();

        c7.setVisible(0);
        c7.setModel("PRC_TYPE.PR_BRDG_MODE_ALT");

        com.borland.dx.dataset.Column c8 = new com.borland.dx.dataset.Column();

        c8.setHeaderForeground(java.awt.SystemColor.activeCaption);

        // PR_BRDG_MODE_ALT draws from the BOOLEAN codes, not the BRDG_MODE codes, so its choices
        // are the same as those for the AC_REQD columns and ACTIVE.
        com.borland.dx.dataset.PickListDescriptor prBrdgModeAltPickDesc = new com.borland.dx.dataset.PickListDescriptor(
                booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "PR_BRDG_MODE_ALT" }, "DESCRIPTION", true);

        c8.setPickList(prBrdgModeAltPickDesc);
        c8.setModel("SYS_CODE_DESC.PR_BRDG_MODE_ALT_DESC");

        com.borland.dx.dataset.Column c9 = new com.borland.dx.dataset.Column();

        c9.setVisible(0);
        c9.setModel("PRC_TYPE.AC_REQD");

        com.borland.dx.dataset.Column c10 = new com.borland.dx.dataset.Column();

        c10.setHeaderForeground(java.awt.SystemColor.activeCaption);

        // AC_REQD is picked from the BOOLEAN codes and copied into the hidden AC_REQD column c9.
        com.borland.dx.dataset.PickListDescriptor acRequiredPickDesc = new com.borland.dx.dataset.PickListDescriptor(
                booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "AC_REQD" },
                "DESCRIPTION", true);

        c10.setPickList(acRequiredPickDesc);
        c10.setModel("SYS_CODE_DESC.AC_REQD_DESC");

        com.borland.dx.dataset.Column c11 = new com.borland.dx.dataset.Column();

        c11.setVisible(0);
        c11.setModel("PRC_TYPE.AC_REQD_ALT");

        com.borland.dx.dataset.Column c12 = new com.borland.dx.dataset.Column();

        c12.setHeaderForeground(java.awt.SystemColor.activeCaption);

        // AC_REQD_ALT follows the same BOOLEAN pattern and is written into the hidden column c11.
        com.borland.dx.dataset.PickListDescriptor acRequiredAltPickDesc = new com.borland.dx.dataset.PickListDescriptor(
                booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "AC_REQD_ALT" },
                "DESCRIPTION", true);

        c12.setPickList(acRequiredAltPickDesc);
        c12.setModel("SYS_CODE_DESC.AC_REQD_ALT_DESC");

        com.borland.dx.dataset.Column c13 = new com.borland.dx.dataset.Column();

        c13.setVisible(0);
        c13.setModel("PRC_TYPE.ACTIVE");

        com.borland.dx.dataset.Column c14 = new com.borland.dx.dataset.Column();

        c14.setHeaderForeground(java.awt.SystemColor.activeCaption);

        // ACTIVE also uses the shared BOOLEAN set, written into the hidden column c13.
        com.borland.dx.dataset.PickListDescriptor activePickDesc = new com.borland.dx.dataset.PickListDescriptor(
                booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ACTIVE" },
                "DESCRIPTION", true);

        c14.setPickList(activePickDesc);
        c14.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        // Fourteen columns in pairs after the two plain ones, with each hidden code column placed
        // directly before the description column that edits it.
        this.dataSet
                .setColumns(new com.borland.dx.dataset.Column[] { c1, c2, c3,
                        c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14 });
        // The preferred size is 30 by 15 row-heights; a row height of 18 gives 540 by 270 pixels.
        this.listTablePane
                .setPreferredSize(new java.awt.Dimension(listTable.getRowHeight()*30,
                        listTable.getRowHeight()*15));
        this
                .setTitle(com.jalratro.econnect.DataModel.getDefault()
                        .getCaption("PRC_TYPE"));
    }

    protected Object prepareData() throws Exception {
        this.entityClass = com.jalratro.crosslink.purchase.config.intf.PrcType.class;
        // PRC_TYPE is the key column, and RTC_TYPE is listed separately as the unique column.
        this.keyColumns = new String[] { "PRC_TYPE" };
        this.uniqueColumns = new String[] { "RTC_TYPE" };
        this.refreshWhenOpened = true;

        // Slot 0 receives the RTC_TYPE rows, slot 1 the BOOLEAN codes and slot 2 the BRDG_MODE
        // codes; prepared relies on exactly these indexes.
        com.jalratro.econnect.dataformat.RecordSet[] rrs = new com.jalratro.econnect.dataformat.RecordSet[3];

        // Get rtcType record set.
        com.jalratro.econnect.dataformat.VariantHolder rs = new com.jalratro.econnect.dataformat.VariantHolder();
        com.jalratro.econnect.dataformat.VariantHolder serror = new com.jalratro.econnect.dataformat.VariantHolder();
        com.jalratro.crosslink.partner.config.intf.RtcType rtcType = new com.jalratro.econnect.rmi.RMIProxy(
                com.jalratro.econnect.client.Consumer.getDefaultConsumer()
                        .getSession()).newStub(
                com.jalratro.crosslink.partner.config.intf.RtcType.class);

        // The holder starts with an empty TransientRecordSet, and rs.value is read back afterwards
        // as the RTC_TYPE rows.
        rs.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

        // Passes null as the first record set. A false return throws a RemoteException carrying
        // the serror text, so the system-code lookups below are never reached.
        if (!rtcType.list(
                (com.jalratro.econnect.dataformat.RecordSet) null,
                rs,
                serror)) {
            throw new com.jalratro.econnect.session.RemoteException(
                    (String) serror.value);
        }

        rrs[0] = (com.jalratro.econnect.dataformat.RecordSet) rs.value;

        // Get booleanDataSet record set.
        rrs[1] = com.jalratro.workbench.config.client.SysCodeHelper
                .getRecordSet("BOOLEAN");

        // Get bridgeModeDataSet record set.
        rrs[2] = com.jalratro.workbench.config.client.SysCodeHelper
                .getRecordSet("BRDG_MODE");

        return rrs;
    }

    protected void prepared(Object data) {
        // The cast expects the three-slot array from prepareData. Slot 0 fills rtcTypeDataSet,
        // slot 1 booleanDataSet and slot 2 bridgeModeDataSet.
        com.jalratro.econnect.dataformat.RecordSet[] rrs = (com.jalratro.econnect.dataformat.RecordSet[]) data;

        com.jalratro.workbench.clientdataset.DataSetHelper
                .loadFromRecordSet(this.rtcTypeDataSet, rrs[0]);
        com.jalratro.workbench.clientdataset.DataSetHelper
                .loadFromRecordSet(this.booleanDataSet, rrs[1]);
        com.jalratro.workbench.clientdataset.DataSetHelper
                .loadFromRecordSet(this.bridgeModeDataSet, rrs[2]);
    }

    /**
     * Each flag is the boolean result for one PRC_TYPE privilege code, checked with a null first
     * argument and Global.UNKNOWN_ID; the four calls share one serror holder.
     */
    protected void checkPrivileges() throws Exception {
        com.jalratro.econnect.dataformat.VariantHolder serror = new com.jalratro.econnect.dataformat.VariantHolder();

        this.canView = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "PRC_TYPE_VIEW",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
        this.canInsert = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "PRC_TYPE_ADD",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
        this.canModify = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "PRC_TYPE_MODIFY",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
        this.canDelete = com.jalratro.workbench.security.client.SysUserPaHelper
                .validate(null, "PRC_TYPE_DELETE",
                        com.jalratro.crosslink.types.Global.UNKNOWN_ID,
                        serror);
    }

    protected void validateData(com.borland.dx.dataset.ReadWriteRow rowData,
            com.borland.dx.dataset.ReadRow oldData) throws Exception {

        // The checks run top to bottom, and the first empty column throws, so only one missing
        // field is reported per attempt.
        if (rowData.getString("PRC_TYPE").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("PRC_TYPE"), this.listTable);
        }
        // The two bridge-mode checks name the hidden code columns themselves, while the AC_REQD,
        // AC_REQD_ALT, RTC_TYPE and ACTIVE checks below name their visible description columns.
        if (rowData.getString("PR_BRDG_MODE").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("PR_BRDG_MODE"), this.listTable);
        }
        if (rowData.getString("PR_BRDG_MODE_ALT").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("PR_BRDG_MODE_ALT"), this.listTable);
        }
        // DESCRIPTION is checked only after both bridge-mode codes pass.
        if (rowData.getString("DESCRIPTION").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("DESCRIPTION"), this.listTable);
        }
        // AC_REQD is hidden, so the error points at AC_REQD_DESC, the column that carries the
        // BOOLEAN pick list.
        if (rowData.getString("AC_REQD").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("AC_REQD_DESC"), this.listTable);
        }
        if (rowData.getString("AC_REQD_ALT").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("AC_REQD_ALT_DESC"), this.listTable);
        }
        if (rowData.getString("DESCRIPTION").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("DESCRIPTION"), this.listTable);
        }
        // An empty RTC_TYPE is reported on RTC_TYPE_DESC, the column whose pick list sets it.
        if (rowData.getString("RTC_TYPE").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("RTC_TYPE_DESC"), this.listTable);
        }
        // An empty ACTIVE rejects the row rather than receiving a default.
        if (rowData.getString("ACTIVE").length() == 0) {
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    rowData.getColumn("ACTIVE_DESC"), this.listTable);
        }

    }

    /**
     * Pick-list source for RTC_TYPE_DESC, loaded from slot 0.
     */
    private com.borland.dx.dataset.StorageDataSet rtcTypeDataSet;

    /**
     * Shared BOOLEAN pick-list source for four description columns, loaded from slot 1.
     */
    private com.borland.dx.dataset.StorageDataSet booleanDataSet;

    /**
     * BRDG_MODE pick-list source for PR_BRDG_MODE_DESC, loaded from slot 2.
     */
    private com.borland.dx.dataset.StorageDataSet bridgeModeDataSet;
}
