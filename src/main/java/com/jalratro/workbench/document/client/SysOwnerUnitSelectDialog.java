/*
 * Loads an owner's units through one SysOwnerUnit.list call and offers them in PickDialog by
 * number, name and code. The three shorter overloads pass null for whatever they lack (ER name,
 * criteria, bound, privilege) and end in the nine-argument select. That select sends every
 * narrowing option as a condition rather than filtering rows on the client.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.client.PickDialog;
import com.jalratro.workbench.document.intf.SysOwnerUnit;

import java.awt.Component;
import java.math.BigDecimal;

/**
 * Chooses among an owner's units of some kinds ("WH", "SS;SM", null = any): rows of SysOwnerUnit
 * (UNIT_ID, UNIT_NUM, UNIT_CODE, UNIT_NAME, ...), or null when cancelled. validOnly leaves out units the
 * owner has deleted; privId keeps the units the user holds that privilege for; an ER name and its
 * criteria narrow the units further.
 */
public final class SysOwnerUnitSelectDialog {
    private SysOwnerUnitSelectDialog() {
    }

    public static RecordSet select(Component parent, BigDecimal ownerId, String unitTypes, boolean multiple,
            boolean validOnly) {
        // Keeps bound null, so the condition carries only the named options.
        return select(parent, ownerId, unitTypes, null, null, null, multiple, validOnly, null);
    }

    public static RecordSet select(Component parent, BigDecimal ownerId, String unitTypes, Object bound,
            boolean multiple, boolean validOnly) {
        return select(parent, ownerId, unitTypes, null, null, bound, multiple, validOnly, null);
    }

    public static RecordSet select(Component parent, BigDecimal ownerId, String unitTypes, Object bound,
            boolean multiple, boolean validOnly, String privId) {
        return select(parent, ownerId, unitTypes, null, null, bound, multiple, validOnly, privId);
    }

    public static RecordSet select(Component parent, BigDecimal ownerId, String unitTypes, String erName,
            Object erCriteria, Object bound, boolean multiple, boolean validOnly, String privId) {
        // All options ride on one condition built from bound: erName, erCriteria, validOnly and
        // privilege. The privilege narrowing here is therefore done by the list call, unlike the
        // PickFilter deletion in SysUnitSelectDialog.
        RecordSet rows = Remote.rows((records, message) -> Remote.stub(SysOwnerUnit.class).list(ownerId, unitTypes,
            Remote.condition(bound, "erName", erName, "erCriteria", erCriteria, "validOnly", Boolean.valueOf(validOnly),
            "privilege", privId), records, message));
        return PickDialog.pick(parent, DataModel.getDefault().getCaption("SYS_UNIT"), rows,
            new String[] {"UNIT_NUM", "UNIT_NAME", "UNIT_CODE"}, multiple);
    }
}
