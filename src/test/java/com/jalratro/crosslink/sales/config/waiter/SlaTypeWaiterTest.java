/*
 * Saves two rows with the same SLA_TYPE key through the sales agreement type waiter in one
 * committing call and expects flush to report failure. A separate read-only call then counts that
 * key to show that no row was kept. The finally block deletes the key in its own committing call,
 * so a partly kept save cannot leak into later runs.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.SlaTypeHome;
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
 * Sales agreement types as their screen saves them (SlaTypeWaiter.flush): a save that fails on a
 * later row keeps none of the rows before it.
 */
public class SlaTypeWaiterTest {

    @Test
    public void failedSaveKeepsNoRow() throws Exception {
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                SlaTypeHome types = WaiterFactory.getWaiter(SlaTypeHome.class);
                VariantHolder<Object> holder = new VariantHolder<Object>(new TransientRecordSet());
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, types.getStructure(holder, m));
                RecordSet rs = (RecordSet) holder.value;
                DocFixture.row(rs, "SLA_TYPE", "T995101", "DESCRIPTION", "first", "ACTIVE", "T");
                // The second row repeats key T995101 with a different description, so the save
                // must fail on this row after the first row has been handled.
                DocFixture.row(rs, "SLA_TYPE", "T995101", "DESCRIPTION", "again", "ACTIVE", "T");
                assertFalse(types.flush(DocFixture.deltas(rs)[0], null, m));
                return null;
            });
            // The count runs in a fresh read session after the committing call has ended, so it
            // sees what was stored rather than work still inside that call.
            assertEquals(0, ServerFixture.call(ServerFixture.session(), TxMode.READ,
                    () -> Sql.number("SELECT COUNT(*) FROM SLA_TYPE WHERE SLA_TYPE = 'T995101'")).intValue());
        } finally {
            ServerFixture.call(ServerFixture.session(), TxMode.COMMIT, () -> Sql.update("DELETE FROM SLA_TYPE WHERE SLA_TYPE = 'T995101'"));
        }
    }
}
