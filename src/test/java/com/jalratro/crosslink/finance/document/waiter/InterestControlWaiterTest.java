/*
 * Calls the InterestControlHome waiter's list in a read-only session for the SA user and the HQ
 * owner, and checks that rows come back.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.InterestControlHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The interest control list shows the companies with their control rows. */
public class InterestControlWaiterTest {

    @Test
    public void listShowsTheCompanies() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                TxMode.READ, () -> {
            VariantHolder<Object> result = new VariantHolder<Object>();
            // The holder is preset with an empty RecordSet for list to fill. The test seeds
            // nothing, so the row count relies on companies already in the database.
            result.value = new RecordSet();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(InterestControlHome.class).list(null, result, m));
            assertTrue(((RecordSet) result.value).recordCount() > 0);
            return null;
        });
    }
}
