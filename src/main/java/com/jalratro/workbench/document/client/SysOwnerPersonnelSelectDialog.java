/*
 * Loads an owner's personnel of the given kinds through SysOwnerPersonnel.list and hands the rows
 * to PickDialog, which shows number, full name and code. All filtering is done by the list call,
 * and the shorter select passes no bound.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.client.PickDialog;
import com.jalratro.workbench.document.intf.SysOwnerPersonnel;

import java.awt.Component;
import java.math.BigDecimal;

/**
 * Chooses among an owner's personnel of some kinds ("EM", "US", null = any): rows of SysOwnerPersonnel
 * (PRSNL_ID, PRSNL_NUM, PRSNL_CODE, FULL_NAME, ...), or null when cancelled.
 */
public final class SysOwnerPersonnelSelectDialog {
    private SysOwnerPersonnelSelectDialog() {
    }

    public static RecordSet select(Component parent, BigDecimal ownerId, String personnelTypes, boolean multiple,
            boolean validOnly) {
        return select(parent, ownerId, personnelTypes, null, multiple, validOnly);
    }

    public static RecordSet select(Component parent, BigDecimal ownerId, String personnelTypes, Object bound,
            boolean multiple, boolean validOnly) {
        // validOnly travels as a condition added to bound, so the dialog shows exactly the rows
        // the list call returns, with no deletion on the client.
        RecordSet rows = Remote.rows((records, message) -> Remote.stub(SysOwnerPersonnel.class).list(ownerId,
            personnelTypes, Remote.condition(bound, "validOnly", Boolean.valueOf(validOnly)), records, message));
        return PickDialog.pick(parent, DataModel.getDefault().getCaption("SYS_PRSNL"), rows,
            new String[] {"PRSNL_NUM", "FULL_NAME", "PRSNL_CODE"}, multiple);
    }
}
