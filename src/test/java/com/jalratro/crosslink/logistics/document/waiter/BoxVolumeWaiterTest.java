/*
 * Checks that a box-volume save keeps all of its rows or none. One COMMIT session lists the
 * volumes of warehouse 998101, appends two rows with the same BOX_STD_ID and capacities 5 and 6,
 * and requires flush to report failure. A separate read-only session then counts that warehouse's
 * WAREH_BOX_VOL rows and expects zero. The finally block deletes those rows in its own committed
 * session, so a run whose save did write rows leaves nothing behind.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.BoxVolumeHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Box volumes of a warehouse as their screen saves them (BoxVolumeWaiter.flush): a save that fails
 * on a later row keeps none of the rows before it.
 */
public class BoxVolumeWaiterTest {

    @Test
    public void failedSaveKeepsNoRow() throws Exception {
        BigDecimal wareh = new BigDecimal(998101);
        try {
            // The session commits rather than rolling back, so the later count shows what the
            // failed flush itself left in the table.
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                BoxVolumeHome volumes = WaiterFactory.getWaiter(BoxVolumeHome.class);
                // Seeded with an empty TransientRecordSet; after list the value is cast to
                // RecordSet and the two new rows are added to it.
                VariantHolder<Object> holder = new VariantHolder<Object>(new TransientRecordSet());
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, volumes.list(wareh, null, holder, m));
                RecordSet rs = (RecordSet) holder.value;
                DocFixture.row(rs, "BOX_STD_ID", 998101, "STD_LOC_CAP", 5);
                DocFixture.row(rs, "BOX_STD_ID", 998101, "STD_LOC_CAP", 6);
                // Only the first delta set is passed. The call must return false rather than
                // throw, since an exception would end the test before the count.
                assertFalse(volumes.flush(wareh, DocFixture.deltas(rs)[0], new VariantHolder<Object>(), m));
                return null;
            });
            // Run as a new READ call after the committing call has returned, so only rows that
            // transaction kept are counted.
            assertEquals(0, ServerFixture.call(ServerFixture.session(), TxMode.READ,
                    () -> Sql.number("SELECT COUNT(*) FROM WAREH_BOX_VOL WHERE WAREH_ID = 998101")).intValue());
        } finally {
            ServerFixture.call(ServerFixture.session(), TxMode.COMMIT, () -> Sql.update("DELETE FROM WAREH_BOX_VOL WHERE WAREH_ID = 998101"));
        }
    }
}
