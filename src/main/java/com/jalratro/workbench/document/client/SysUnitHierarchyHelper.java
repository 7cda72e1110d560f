/*
 * Lists the hierarchies a unit has joined, through SysUnitHierarchy.listJoined. The no-argument
 * form uses the logged-in owner's id as that unit.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;

import java.math.BigDecimal;

/**
 * The unit hierarchies a unit belongs to (UNIT_HIER_ID, UNIT_HIER_NAME, DESCRIPTION, ROOT_UNIT_ID).
 */
public final class SysUnitHierarchyHelper {
    private SysUnitHierarchyHelper() {
    }

    /** Those of the logged-in owner. */
    public static RecordSet getJoinedRecordSet() {
        // The OWNER_ID environment value is taken as a unit id here.
        return getJoinedRecordSet((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    }

    public static RecordSet getJoinedRecordSet(BigDecimal unitId) {
        return Remote.rows((records, message) -> Remote.stub(SysUnitHierarchy.class).listJoined(unitId, records, message));
    }
}
