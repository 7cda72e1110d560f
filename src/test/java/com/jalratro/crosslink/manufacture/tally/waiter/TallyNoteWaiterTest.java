/*
 * Runs a tally note through add, confirm and check on the server side within one session, then
 * reads the saved head row back with SQL. All calls share one key holder, which add fills, and one
 * message holder that each call may fill. The steps must run in this order, since check is
 * expected to fail until confirm has run. The transaction is marked for rollback at the end, so
 * the note never persists.
 */
package com.jalratro.crosslink.manufacture.tally.waiter;

import com.jalratro.crosslink.manufacture.tally.homeintf.TallyNoteHome;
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
 * A tally note of the workers' piece work goes add -> confirm -> check (TallyNoteWaiter as its
 * frame calls it): its totals are the sums of its lines and checking makes it effective; it cannot
 * be checked before it is confirmed. Rolled back.
 */
public class TallyNoteWaiterTest {

    @Test
    public void tallyNoteIsChecked() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            TallyNoteHome notes = WaiterFactory.getWaiter(TallyNoteHome.class);
            // Two record sets: the first holds the head row, the second the lines.
            RecordSet[] tln = DocFixture.structure(notes, 2);
            DocFixture.row(tln[0], "REMARKS", "T991301");
            // The two lines give totals 3 + 2 = 5 and 30 + 20 = 50, which the query below expects
            // as "5 50".
            DocFixture.row(tln[1], "WORKER_ID", 991301, "SWP_ID", 1, "QTY", 3, "VAL", 30);
            DocFixture.row(tln[1], "WORKER_ID", 991302, "SWP_ID", 1, "QTY", 2, "VAL", 20);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(tln), key, new VariantHolder<Object>(), m));
            // Check before confirm returns false, so the progress the query reads comes from the
            // later check.
            assertFalse(notes.check(key.value, null, m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            DocFixture.ok(m, notes.check(key.value, null, m));
            // The key is an array whose second element is the note number; the head row is looked
            // up under unit 1.
            assertEquals("5 50 CK T", Sql.string("SELECT CONCAT(ROUND(TTL_QTY), ' ', ROUND(TTL_VAL), ' ', PROGRESS, ' ', "
                    + "EFFECTIVE) FROM TLN WHERE UNIT_ID = 1 AND TLN_NUM = :N", "N", ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }
}
