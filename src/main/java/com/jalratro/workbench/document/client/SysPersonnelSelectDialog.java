/*
 * Loads all personnel through SysPersonnel.list, with kinds added as a condition to bound. When
 * asked, it then drops inactive rows on the client and offers the rest by code and full name.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.client.PickDialog;
import com.jalratro.workbench.document.intf.SysPersonnel;

import java.awt.Component;

/**
 * Chooses among all personnel (SYS_PRSNL rows), optionally only those of some kinds ("US" users, "EM" ...);
 * validOnly leaves out personnel that are not active.
 */
public final class SysPersonnelSelectDialog {
    private SysPersonnelSelectDialog() {
    }

    public static RecordSet select(Component parent, Object bound, boolean multiple, boolean validOnly) {
        return select(parent, null, bound, multiple, validOnly);
    }

    public static RecordSet select(Component parent, String personnelTypes, Object bound, boolean multiple,
            boolean validOnly) {
        RecordSet rows = Remote.rows((records, message) -> Remote.stub(SysPersonnel.class).list(
            Remote.condition(bound, "kinds", personnelTypes), records, message));
        rows.setTrace(false);
        // validOnly sits in the loop test, so when it is false no row is visited. Otherwise rows
        // are checked backwards, so deletions do not shift the indexes still to be visited.
        for (int i = rows.recordCount() - 1; validOnly && i >= 0; i--) {
            // Only status "A" counts as active; a row with any other status is removed.
            if (!"A".equals(rows.getRecord(i).getField("PRSNL_STATUS").getString())) {
                rows.delete(i);
            }
        }
        return PickDialog.pick(parent, DataModel.getDefault().getCaption("SYS_PRSNL"), rows,
            new String[] {"PRSNL_CODE", "FULL_NAME"}, multiple);
    }
}
