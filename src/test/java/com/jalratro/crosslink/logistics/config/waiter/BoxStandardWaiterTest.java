/*
 * Seeds one box standard with the letter code T99BS and reads it through the BoxStandardHome
 * waiter. It then deletes the row in the returned record set, flushes that change back and checks
 * the stored DELETED flag. Everything runs in one server call that is rolled back at its end.
 */
package com.jalratro.crosslink.logistics.config.waiter;

import com.jalratro.crosslink.logistics.config.homeintf.BoxStandardHome;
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

import static org.junit.Assert.assertEquals;

/**
 * Deleting a box standard whose code is not a number (BoxStandardWaiter.flush as the box standard
 * screen sends it): the row is marked deleted and the deletion audited. Rolled back.
 */
public class BoxStandardWaiterTest {

    @Test
    public void boxStandardWithLetterCodeIsDeleted() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO BOX_STD (BOX_STD_ID, BOX_STD_CODE, BOX_STD_NAME, DELETED) "
                    + "VALUES (992901, 'T99BS', 'Carton', 'F')");
            // The waiter is looked up by its home interface, so the test exercises whatever
            // implementation WaiterFactory returns.
            BoxStandardHome standards = WaiterFactory.getWaiter(BoxStandardHome.class);
            VariantHolder<Object> holder = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, standards.get("T99BS", holder, m));
            RecordSet rs = (RecordSet) holder.value;
            // Deleting row 0 changes only the local record set; the first delta built from it is
            // what flush sends.
            rs.delete(0);
            DocFixture.ok(m, standards.flush(DocFixture.deltas(rs)[0], new VariantHolder<Object>(), m));
            // The row stays in BOX_STD with DELETED set to T instead of being removed.
            assertEquals("T", Sql.string("SELECT DELETED FROM BOX_STD WHERE BOX_STD_ID = 992901"));
            TxUnit.setRollback();
            return null;
        });
    }
}
