/*
 * Edits SYS_OTA rows through the SysOtaApply entity. The constructor builds the columns, and
 * prepareData and prepared load the OTA_STATUS codes as the status pick list. apply sets otaType
 * so that afterRefresh appends a new application once the list is read. afterInsert fills the
 * defaults for every new row and then clears otaType, so only the first refresh after apply adds a
 * row.
 */
package com.jalratro.workbench.security.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.intf.SysOtaApply;

import java.sql.Timestamp;

/**
 * One-time authorizations of the logged-in owner: a user applies for one (method apply with the kind,
 * e.g. "RLB"), another user approves an open one by setting its status to approved and saving.
 */
public class SysOtaFrame extends SingleDataSetFrame {
    /** How long an application stays valid by default (hours). */
    private static final int VALID_HOURS = 8;

    private final StorageDataSet statuses = new StorageDataSet();
    private String otaType;

    public SysOtaFrame() {
        String[] names = {"OTA_ID", "OTA_TYPE", "OTA_STATUS", "APPL_NUM", "APPL_NAME", "APVR_NAME", "EXPD_TIME", "REMARKS"};
        Column[] columns = new Column[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = new Column();
            // The applicant and approver columns take the SYS_PRSNL_OWNER.PRSNL_NUM model but keep
            // their own names and captions.
            columns[i].setModel(names[i].startsWith("APPL_") || names[i].equals("APVR_NAME") ? "SYS_PRSNL_OWNER.PRSNL_NUM"
                : "SYS_OTA." + names[i]);
            columns[i].setColumnName(names[i]);
            columns[i].setCaption(DataModel.getDefault().getCaption(names[i]));
        }
        columns[0].setReadOnly(true);
        // OTA_STATUS picks from statuses by CODE and shows DESCRIPTION; statuses stays empty until
        // prepared fills it.
        columns[2].setPickList(new PickListDescriptor(statuses, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
            new String[] {"OTA_STATUS"}, "DESCRIPTION", true));
        // Makes APPL_NUM, APPL_NAME and APVR_NAME (indexes 3 to 5) read-only.
        for (int i = 3; i < 6; i++) {
            columns[i].setReadOnly(true);
        }
        dataSet.setColumns(columns);
        setTitle(DataModel.getDefault().getCaption("SYS_OTA"));
        pack();
    }

    /** Shows the screen, which adds an application of the kind once its list is read (the launch method). */
    public void apply(String otaType) {
        this.otaType = otaType;
        setVisible(true);
    }

    protected void checkPrivileges() throws Exception {
        // Every user may insert, modify and delete here; no privilege is checked.
        canInsert = canModify = canDelete = true;
    }

    protected Object prepareData() throws Exception {
        entityClass = SysOtaApply.class;
        keyColumns = new String[] {"OTA_ID"};
        refreshWhenOpened = true;
        return SysCodeHelper.getRecordSet("OTA_STATUS");
    }

    protected void prepared(Object data) {
        // Copies the OTA_STATUS code records into statuses, the pick-list source of the OTA_STATUS
        // column; data must be a RecordSet.
        DataSetHelper.loadFromRecordSet(statuses, (com.jalratro.econnect.dataformat.RecordSet) data);
    }

    protected void afterRefresh() {
        if (otaType != null) {
            // Moves to the last row and inserts a new one, then calls afterInsert itself to set
            // that row's defaults.
            dataSet.last();
            dataSet.insertRow(false);
            afterInsert();
        }
    }

    protected void afterInsert() {
        // A row added without apply gets an empty kind, which validateData then rejects.
        dataSet.setString("OTA_TYPE", otaType == null ? "" : otaType);
        dataSet.setString("OTA_STATUS", "AP");
        // The expiry is now plus VALID_HOURS: 8 × 3,600,000 ms = 28,800,000 ms, computed as a
        // long.
        dataSet.setTimestamp("EXPD_TIME", new Timestamp(System.currentTimeMillis() + VALID_HOURS * 3600000L));
        otaType = null;
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        if (row.getString("OTA_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("OTA_TYPE"), listTable);
        }
    }
}
