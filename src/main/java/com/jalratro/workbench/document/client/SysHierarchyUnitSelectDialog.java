/*
 * Offers units in one PickDialog. The candidates come from the owner's unit list, or from the
 * units recruited under the owner in a hierarchy. The owner's own row may be appended, and rows
 * outside the privilege's allowed units are dropped before the dialog opens. The two shorter
 * overloads only fill in defaults and end in the last select, so all loading and filtering happens
 * there.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.client.PickDialog;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Chooses among the units under an owner in a unit hierarchy (or, without a hierarchy, among the
 * owner's own units): only units of the selectable kinds are offered; privId keeps the units the user
 * holds it for.
 */
public final class SysHierarchyUnitSelectDialog {
    private SysHierarchyUnitSelectDialog() {
    }

    public static RecordSet select(Component parent, BigDecimal ownerId, String unitHierId, String[] unitTypes,
            String[] selectableTypes, boolean multiple) {
        return select(parent, ownerId, unitHierId, unitTypes, selectableTypes, multiple, null);
    }

    /**
     * Keeps the owner out of the list and passes null privilegedTypes, so the privilege test
     * applies whatever the kinds.
     */
    public static RecordSet select(Component parent, BigDecimal ownerId, String unitHierId, String[] unitTypes,
            String[] selectableTypes, boolean multiple, String privId) {
        return select(parent, ownerId, unitHierId, unitTypes, selectableTypes, multiple, privId, false, null);
    }

    /**
     * includeOwner: the owner itself is offered too; privilegedTypes: privId limits the choice only when
     * some selectable kind is among these (null: always).
     */
    public static RecordSet select(Component parent, BigDecimal ownerId, String unitHierId, String[] unitTypes,
            String[] selectableTypes, boolean multiple, String privId, boolean includeOwner,
            String[] privilegedTypes) {
        // unitTypes is used only when selectableTypes is null, both for loading and for the
        // privilege test.
        String[] kinds = selectableTypes != null ? selectableTypes : unitTypes;
        // A null or empty hierarchy id loads the owner's valid units, with the kinds joined by
        // semicolons ({"WH","SS"} gives "WH;SS"). Otherwise the kind array goes to listRecruited
        // as it is.
        RecordSet rows = unitHierId == null || unitHierId.length() == 0
            ? Remote.rows((records, message) -> Remote.stub(SysOwnerUnit.class).list(ownerId,
                kinds == null ? null : String.join(";", kinds), Remote.condition(null, "validOnly", Boolean.TRUE),
                records, message))
            : Remote.rows((records, message) -> Remote.stub(SysUnitHierarchy.class).listRecruited(unitHierId, ownerId,
                kinds, records, message));
        // An owner that locate already finds among the rows is not appended a second time.
        if (includeOwner && rows.locate(0, "UNIT_ID", ownerId, 0) < 0) {
            rows.setTrace(false);
            // The owner is fetched as a unit of itself, with ownerId passed as both owner and
            // unit; only the first record of the answer is used.
            RecordSet owner = Remote.rows((records, message) -> Remote.stub(SysOwnerUnit.class).get(ownerId, ownerId,
                null, records, message));
            Record row = rows.append();
            // Copies by name only the fields that the owner record also has; this loop leaves the
            // other fields of the appended row unset.
            for (int i = 0; i < rows.getFormat().fieldCount(); i++) {
                String name = rows.getFormat().getField(i).getName();
                if (owner.getRecord(0).getField(name) != null) {
                    row.getField(name).setAsObject(owner.getRecord(0).getField(name).getAsObject());
                }
            }
        }
        // Example: kinds {"WH"} and privilegedTypes {"SS","WH"} share "WH", so allowed units are
        // requested. With privilegedTypes {"SM"} nothing is shared, allowed stays null and every
        // row is offered.
        boolean limited = privilegedTypes == null || kinds == null
            || Arrays.asList(kinds).stream().anyMatch(Arrays.asList(privilegedTypes)::contains);
        BigDecimal[] allowed = limited ? PickFilter.allowedUnits(privId) : null;
        if (allowed != null) {
            rows.setTrace(false);
            // Runs backwards, so deleting row i does not shift the rows still to be checked; the
            // appended owner row is filtered like any other.
            for (int i = rows.recordCount() - 1; i >= 0; i--) {
                if (!Arrays.asList(allowed).contains(rows.getRecord(i).getField("UNIT_ID").getNumber())) {
                    rows.delete(i);
                }
            }
        }
        return PickDialog.pick(parent, DataModel.getDefault().getCaption("SYS_UNIT_HIER"), rows,
            new String[] {"UNIT_NUM", "UNIT_NAME", "UNIT_CODE"}, multiple);
    }
}
