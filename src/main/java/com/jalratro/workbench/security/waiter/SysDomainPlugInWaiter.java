/*
 * Runs inside SysDomainWaiter.confirmCandidate's transaction, so an exception thrown here also
 * rolls back the new SYS_DOMAIN row. Both inserts bind unitId as UNIT_ID and as OWNER_ID.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

/**
 * Hook run when a unit becomes a domain. This base gives the domain its own owner link (number "*")
 * and its "VW" kind; modules replace it (system parameter PLUG_IN.SysDomainPlugInWaiter) to add their
 * own rows as well.
 */
public class SysDomainPlugInWaiter {
    public void added(BigDecimal unitId) throws Exception {
        // NOT EXISTS turns each insert into a no-op when the row is already there, so calling
        // added again for the same unit adds nothing.
        Sql.update("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) SELECT :UNIT_ID, :OWNER_ID, '*', 'F'"
            + " FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYS_UNIT_OWNER WHERE UNIT_ID = :UNIT_ID_1 AND OWNER_ID = :OWNER_ID_1)",
            "UNIT_ID", unitId, "OWNER_ID", unitId, "UNIT_ID_1", unitId, "OWNER_ID_1", unitId);
        Sql.update("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) SELECT :UNIT_ID, :OWNER_ID, 'VW'"
            + " FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYS_UNIT_CLSF WHERE UNIT_ID = :UNIT_ID_1 AND OWNER_ID = :OWNER_ID_1"
            + " AND UNIT_TYPE = 'VW')", "UNIT_ID", unitId, "OWNER_ID", unitId, "UNIT_ID_1", unitId, "OWNER_ID_1", unitId);
    }
}
