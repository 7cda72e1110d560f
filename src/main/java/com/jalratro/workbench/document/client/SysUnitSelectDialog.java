/*
 * Loads all units through SysUnit.list, with kinds as a condition on bound. It then deletes on the
 * client the inactive units (when validOnly is set) and those outside the privilege's allowed
 * units, and offers the rest by code and name.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.client.PickDialog;
import com.jalratro.workbench.document.intf.SysUnit;

import java.awt.Component;
import java.util.Arrays;

/**
 * Chooses among all units (SYS_UNIT rows), optionally only those some owner classifies as one of the
 * kinds; validOnly leaves out units that are not active; privId keeps the units the user holds it for.
 */
public final class SysUnitSelectDialog {
    private SysUnitSelectDialog() {
    }

    public static RecordSet select(Component parent, Object bound, boolean multiple, boolean validOnly) {
        return select(parent, null, bound, multiple, validOnly, null);
    }

    public static RecordSet select(Component parent, String unitTypes, Object bound, boolean multiple,
            boolean validOnly) {
        return select(parent, unitTypes, bound, multiple, validOnly, null);
    }

    public static RecordSet select(Component parent, String unitTypes, Object bound, boolean multiple,
            boolean validOnly, String privId) {
        RecordSet rows = Remote.rows((records, message) -> Remote.stub(SysUnit.class).list(
            Remote.condition(bound, "kinds", unitTypes), records, message));
        rows.setTrace(false);
        // A null answer turns the privilege test off; the two shorter overloads always pass a null
        // privId.
        Object[] allowed = PickFilter.allowedUnits(privId);
        // Runs backwards, so each deletion leaves the unvisited indexes in place. A row goes if it
        // fails either test, for example an active unit that is missing from allowed.
        for (int i = rows.recordCount() - 1; i >= 0; i--) {
            if ((validOnly && !"A".equals(rows.getRecord(i).getField("UNIT_STATUS").getString()))
                    || (allowed != null && !Arrays.asList(allowed).contains(rows.getRecord(i).getField("UNIT_ID").getNumber()))) {
                rows.delete(i);
            }
        }
        return PickDialog.pick(parent, DataModel.getDefault().getCaption("SYS_UNIT"), rows,
            new String[] {"UNIT_CODE", "UNIT_NAME"}, multiple);
    }
}
