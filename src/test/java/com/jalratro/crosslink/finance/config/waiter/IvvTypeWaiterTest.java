/*
 * Calls IvvTypeHome directly inside ServerFixture sessions and checks the stored rows with SQL.
 * The first test seeds type T992131 as SA and builds a one-row change delta from what get returns.
 * It flushes that delta as SA, then switches the session's USER_ID and flushes again, reading
 * DESCRIPTION after each flush, and marks the transaction for rollback. The second test fills two
 * new rows with the same key into the empty structure from getStructure and expects flush to fail.
 * It then counts that key in a separate read session after the first session has ended.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.IvvTypeHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Invoice verification types as their screen saves them (IvvTypeWaiter.flush): a changed type is
 * saved for SA and refused to a user without the modify right (rolled back); a save that fails on a
 * later row keeps none of the rows before it.
 */
public class IvvTypeWaiterTest {

    @Test
    public void changedTypeNeedsTheModifyRight() throws Exception {
        // Both flushes share this one COMMIT session, so the rollback set at the end is what keeps
        // the seeded row and its SA description out of the database.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO IVV_TYPE (IVV_TYPE, DESCRIPTION, IVV_DTL_TYPE, IVV_DTL_TYPE_ALT, TAX_RATE, ACTIVE) "
                    + "VALUES ('T992131', 'T992131', 'SB', 'F', 0, 'T')");
            IvvTypeHome types = WaiterFactory.getWaiter(IvvTypeHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, types.flush(changed(types, "SA"), null, m));
            assertEquals("SA", Sql.string("SELECT DESCRIPTION FROM IVV_TYPE WHERE IVV_TYPE = 'T992131'"));
            // Replacing USER_ID on the live session context makes the next flush run as user
            // 992139, in the same transaction as the SA flush before it.
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", new BigDecimal(992139));
            assertFalse(types.flush(changed(types, "user"), null, m));
            // The assertion message is the returned text itself, so a failure shows what was said
            // instead of the expected IVV_TYPE_MODIFY.
            assertTrue(m.value, m.value.contains("IVV_TYPE_MODIFY"));
            // Still "SA" after the refused flush shows that the second description was not
            // written.
            assertEquals("SA", Sql.string("SELECT DESCRIPTION FROM IVV_TYPE WHERE IVV_TYPE = 'T992131'"));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void failedSaveKeepsNoRow() throws Exception {
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                IvvTypeHome types = WaiterFactory.getWaiter(IvvTypeHome.class);
                VariantHolder<Object> holder = new VariantHolder<Object>(new TransientRecordSet());
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, types.getStructure(holder, m));
                RecordSet rs = (RecordSet) holder.value;
                DocFixture.row(rs, "IVV_TYPE", "T994101", "DESCRIPTION", "first", "ACTIVE", "T");
                // Both rows carry key T994101, so the second row collides with the first and the
                // flush has to fail after the first row was already sent.
                DocFixture.row(rs, "IVV_TYPE", "T994101", "DESCRIPTION", "again", "ACTIVE", "T");
                assertFalse(types.flush(DocFixture.deltas(rs)[0], null, m));
                return null;
            });
            // The count runs in a new READ session after the COMMIT session has returned, so it
            // sees only what was committed; 0 means the first row did not survive either.
            assertEquals(0, ServerFixture.call(ServerFixture.session(), TxMode.READ,
                    () -> Sql.number("SELECT COUNT(*) FROM IVV_TYPE WHERE IVV_TYPE = 'T994101'")).intValue());
        } finally {
            // Removes T994101 in its own committed session, for the case where an assertion failed
            // while a row was kept.
            ServerFixture.call(ServerFixture.session(), TxMode.COMMIT, () -> Sql.update("DELETE FROM IVV_TYPE WHERE IVV_TYPE = 'T994101'"));
        }
    }

    /** Type T992131 as read, with its description changed, as the screen sends it. */
    private static DeltaRecordSet changed(IvvTypeHome types, String description) throws Exception {
        VariantHolder<Object> holder = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> m = new VariantHolder<String>();
        // get loads the stored T992131 into the holder's record set; ok fails the test with the
        // message if it returns false.
        DocFixture.ok(m, types.get(new Object[] {"T992131"}, holder, m));
        Record old = ((RecordSet) holder.value).getRecord(0);
        // The clone becomes the new value while the record as read stays the old one, so the delta
        // carries both the stored and the changed row.
        Record changed = (Record) old.clone();
        changed.getField("DESCRIPTION").setString(description);
        DeltaRecordSet delta = new DeltaRecordSet(old.getFormat());
        delta.append(0, 2, changed, old);
        return delta;
    }
}
