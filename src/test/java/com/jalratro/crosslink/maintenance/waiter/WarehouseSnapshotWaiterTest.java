/*
 * Runs the snapshot waiter's generate, list and remove in one rolled-back transaction as SA for
 * HQ. The stock row for warehouse 990201 exists only inside this transaction, so its copy in
 * WAREH_STK_X can come only from the snapshot generated here. That lets the test tell copying
 * apart from removal. A second test calls generate as a user id given no rows here and expects
 * false.
 */
package com.jalratro.crosslink.maintenance.waiter;

import com.jalratro.crosslink.maintenance.homeintf.WarehouseSnapshotHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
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
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A warehouse snapshot (WarehouseSnapshotWaiter.generate, list and remove as its frame calls
 * them): it copies the warehouses' stock, is listed, and removing the listed snapshot removes its
 * copies; a user without the privilege cannot take one. Rolled back.
 */
public class WarehouseSnapshotWaiterTest {

    @Test
    public void snapshotCopiesStockAndGoes() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND) VALUES (990201, 990201, 7)");
            WarehouseSnapshotHome snapshots = WaiterFactory.getWaiter(WarehouseSnapshotHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, snapshots.generate(new VariantHolder<Date>(), m));
            // The copy keeps the seeded quantity of 7 for the warehouse.
            assertEquals(7, Sql.number("SELECT MAX(STK_ON_HAND) FROM WAREH_STK_X WHERE WAREH_ID = 990201").intValue());
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            DocFixture.ok(m, snapshots.list(null, rows, m));
            RecordSet list = (RecordSet) rows.value;
            // Picks the latest SNPT_TIME in the listed rows, so the snapshot just generated is the
            // one removed even when older snapshots are listed. If the list were empty, newest
            // would stay null and remove would get null.
            Date newest = null;
            for (int i = 0; i < list.recordCount(); i++) {
                Date time = list.getRecord(i).getField("SNPT_TIME").getTimestamp();
                newest = newest == null || time.after(newest) ? time : newest;
            }
            DocFixture.ok(m, snapshots.remove(newest, m));
            // No copy of warehouse 990201 remains once the newest snapshot is removed, because
            // only that snapshot could have copied it.
            assertEquals(0, Sql.number("SELECT COUNT(*) FROM WAREH_STK_X WHERE WAREH_ID = 990201").intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void takingOneNeedsThePrivilege() throws Exception {
        // User 990209 gets no privilege rows in this test, so generate must return false instead
        // of taking a snapshot.
        ServerFixture.call(ServerFixture.session("USER_ID", new BigDecimal(990209), "OWNER_ID", Global.HQ_ID), TxMode.COMMIT,
                () -> {
            assertFalse(WaiterFactory.getWaiter(WarehouseSnapshotHome.class).generate(new VariantHolder<Date>(),
                    new VariantHolder<String>()));
            TxUnit.setRollback();
            return null;
        });
    }
}
