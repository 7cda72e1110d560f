/*
 * Inserts two warehouses and two products of one class, then builds an intent that moves them from
 * warehouse 991101 to 991102. The intent goes through add, confirm, check, close and reuse in one
 * SA server call that is rolled back. The state helper reads the totals and progress from IBI,
 * using the number in the key's second element. Each step's effect is therefore checked as one
 * string.
 */
package com.jalratro.crosslink.internalbusiness.intent.waiter;

import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * An internal intent goes add -> confirm -> check -> close -> reuse (InternalIntentWaiter as its
 * frame calls it): its totals are the sums of its lines; a checked intent is closed and reused,
 * but one that is not closed cannot be reused. Rolled back.
 */
public class InternalIntentWaiterTest {

    @Test
    public void intentIsClosedAndReused() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (991101, 1), (991102, 1)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991101, 'T991101')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991101, 'T991101', 991101), "
                    + "(991102, 'T991102', 991101)");
            InternalIntentHome intents = WaiterFactory.getWaiter(InternalIntentHome.class);
            // Set 0 is the head and set 1 holds the lines; four sets are requested.
            RecordSet[] ibi = DocFixture.structure(intents, 4);
            DocFixture.row(ibi[0], "DELIV_WAREH_ID", 991101, "RCV_WAREH_ID", 991102, "BXI_ENABLED", "F");
            // Lines of 3 valued 30 and 2 valued 20 give totals of 5 and 50.
            DocFixture.row(ibi[1], "LINE_NUM", 1, "PROD_ID", 991101, "QTY", 3, "VAL", 30);
            DocFixture.row(ibi[1], "LINE_NUM", 2, "PROD_ID", 991102, "QTY", 2, "VAL", 20);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, intents.add(null, DocFixture.deltas(ibi), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, intents.confirm(key.value, null, m));
            DocFixture.ok(m, intents.check(key.value, null, m));
            // A checked intent that is not closed yet must be refused here.
            assertFalse(intents.reuse(key.value, m));
            DocFixture.ok(m, intents.close(key.value, m));
            // After close the totals are unchanged and PROGRESS is CL.
            assertEquals("5 50 CL", state(key.value));
            DocFixture.ok(m, intents.reuse(key.value, m));
            // Reuse sets PROGRESS back to CK, and the totals stay at 5 and 50.
            assertEquals("5 50 CK", state(key.value));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * ROUND makes the totals print as whole numbers, so they can be compared as text.
     */
    private static String state(Object key) throws Exception {
        return Sql.string("SELECT CONCAT(ROUND(TTL_QTY), ' ', ROUND(TTL_VAL), ' ', PROGRESS) FROM IBI WHERE UNIT_ID = 1 AND "
                + "IBI_NUM = :N", "N", ((Object[]) key)[1]);
    }
}
