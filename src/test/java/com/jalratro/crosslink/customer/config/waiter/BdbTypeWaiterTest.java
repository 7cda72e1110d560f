/*
 * Builds two rows with the same type code in a record set shaped by the waiter's own structure and
 * hands their delta to flush inside a committing transaction, expecting false. A separate
 * read-only transaction then counts the rows with that code. A finally block deletes any that
 * remain, so a failing run leaves nothing behind for the next one.
 */
package com.jalratro.crosslink.customer.config.waiter;

import com.jalratro.crosslink.customer.config.homeintf.BdbTypeHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Batch deposit bill types as their screen saves them (BdbTypeWaiter.flush): a save that fails on a
 * later row keeps none of the rows before it.
 */
public class BdbTypeWaiterTest {

    @Test
    public void failedSaveKeepsNoRow() throws Exception {
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                BdbTypeHome types = WaiterFactory.getWaiter(BdbTypeHome.class);
                VariantHolder<Object> holder = new VariantHolder<Object>(new TransientRecordSet());
                VariantHolder<String> m = new VariantHolder<String>();
                // getStructure fills the empty transient set with the waiter's columns, so the
                // rows added below match the format flush expects.
                DocFixture.ok(m, types.getStructure(holder, m));
                RecordSet rs = (RecordSet) holder.value;
                DocFixture.row(rs, "BDB_TYPE", "T995102", "DESCRIPTION", "first", "ACTIVE", "T");
                // The second row repeats the first row's code, which makes it the later row that
                // the save is expected to fail on.
                DocFixture.row(rs, "BDB_TYPE", "T995102", "DESCRIPTION", "again", "ACTIVE", "T");
                assertFalse(types.flush(DocFixture.deltas(rs)[0], null, m));
                return null;
            });
            // The count runs in its own session after the first transaction has ended, so it only
            // sees what that transaction committed.
            assertEquals(0, ServerFixture.call(ServerFixture.session(), TxMode.READ,
                    () -> Sql.number("SELECT COUNT(*) FROM BDB_TYPE WHERE BDB_TYPE = 'T995102'")).intValue());
        } finally {
            ServerFixture.call(ServerFixture.session(), TxMode.COMMIT, () -> Sql.update("DELETE FROM BDB_TYPE WHERE BDB_TYPE = 'T995102'"));
        }
    }
}
