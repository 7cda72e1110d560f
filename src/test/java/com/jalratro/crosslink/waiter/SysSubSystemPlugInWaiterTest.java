/*
 * Sets up one shop subsystem in a transaction that is rolled back. SYS_OFFLINE_UNIT links the
 * subsystem to a single shop unit, and SYS_REF_NUM_DTL gives that unit counters of 7 for
 * MKF_SYN_SN and 42 for CSG_SYN_SN. It runs generate for the subsystem and reads the FROM_KEY of
 * the SYS_UCT rows made for each note type. The two values differ, so a match shows each note type
 * read its own counter and not a shared one.
 */
package com.jalratro.crosslink.waiter;

import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The first control rows of a shop subsystem start each shop's notes at that shop's own counter:
 * market feedback notes at MKF_SYN_SN, competitor information notes at CSG_SYN_SN. Rolled back.
 */
public class SysSubSystemPlugInWaiterTest {

    @Test
    public void eachNoteTypeStartsAtItsOwnCounter() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ",
                "USER_CODE", "SA"), TxMode.COMMIT, () -> {
            // SHOP and SYS_UNIT_OWNER give the unit a shop number under owner 1, and
            // SYS_OFFLINE_UNIT ties it to subsystem T993711.
            DocFixture.sql("INSERT INTO SYS_SUBSYS (SUBSYS_ID, SUBSYS_NAME, SUBSYS_TYPE) VALUES ('T993711', 'T993711', 'SHOP')",
                    "INSERT INTO SHOP (SHOP_ID, SHOP_NUM) VALUES (993711, 'T993711')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (993711, 1, 'T993711', 'F')",
                    "INSERT INTO SYS_OFFLINE_UNIT (SUBSYS_ID, UNIT_ID) VALUES ('T993711', 993711)",
                    "INSERT INTO SYS_REF_NUM_DTL (REF_NUM_ID, UNIT_ID, LAST_NUM) VALUES ('MKF_SYN_SN', 993711, 7),"
                    + " ('CSG_SYN_SN', 993711, 42)");
            // Called on a plain new instance rather than through WaiterFactory, with an empty
            // parameter map, so it runs inside the session's open transaction.
            new SysSubSystemPlugInWaiter().generate("T993711", new HashMap<String, Object>());
            // Sql.string returns the value as text, so counter 7 is compared as "7".
            assertEquals("7", Sql.string("SELECT FROM_KEY FROM SYS_UCT WHERE SUBSYS_ID = 'T993711'"
                    + " AND UNIT_ID = 993711 AND OBJ_TYPE = 'MARKET_FEEDBACK_NOTE'"));
            assertEquals("42", Sql.string("SELECT FROM_KEY FROM SYS_UCT WHERE SUBSYS_ID = 'T993711'"
                    + " AND UNIT_ID = 993711 AND OBJ_TYPE = 'COMPETITOR_INFORMATION_NOTE'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
