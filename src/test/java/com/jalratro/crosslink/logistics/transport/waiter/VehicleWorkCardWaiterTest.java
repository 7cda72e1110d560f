/*
 * Seeds a vehicle that is not idle, one confirmed work card sourced from boxes on that vehicle,
 * and one box line for the card. It then calls redo on the card through its waiter as SA for HQ.
 * One query reads the card, the vehicle and the box count back together. The session runs in
 * COMMIT mode, but the work is marked for rollback, so none of the seeded rows persist.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.transport.homeintf.VehicleWorkCardHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Redoing a confirmed work card loaded from boxes frees its vehicle and keeps the boxes the user
 * entered, so the card can be confirmed again. Rolled back.
 */
public class VehicleWorkCardWaiterTest {

    @Test
    public void redoOfBoxCardKeepsItsBoxes() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO VEHICLE (UNIT_ID, VEH_NUM, IDLE, USABLE) VALUES (1, 'T99228', 'F', 'T')",
                    "INSERT INTO VWC (UNIT_ID, VWC_SRC, VWC_NUM, VEH_NUM, PROGRESS, SUSPENDED, CANCELLED) VALUES "
                    + "(1, 'BOX', 'T99228', 'T99228', 'CN', 'F', 'F')",
                    "INSERT INTO VWC_BOX (BOX_CODE, UNIT_ID, VWC_NUM) VALUES ('T99228', 1, 'T99228')");
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(VehicleWorkCardHome.class).redo(new Object[] {Global.HQ_ID, "T99228"},
                    null, m));
            // The expected "PG T 1" means three things: the card's PROGRESS has moved from CN back
            // to PG, the vehicle's IDLE has changed from F to T, and the one box seeded for the
            // card is still counted.
            assertEquals("PG T 1", Sql.string("SELECT CONCAT(A.PROGRESS, ' ', B.IDLE, ' ', (SELECT COUNT(*) FROM VWC_BOX "
                    + "WHERE VWC_NUM = 'T99228')) FROM VWC A INNER JOIN VEHICLE B ON (A.VEH_NUM = B.VEH_NUM) "
                    + "WHERE A.VWC_NUM = 'T99228'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
