/*
 * Calls the product volume list through the server-side waiter, in a session as SA at
 * headquarters. It checks that a seeded product class appears in the result, then marks the
 * transaction for rollback so the seeded rows never persist.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.ProductVolumeHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Product Volume lists every product class for a warehouse (ProductVolumeWaiter.list): a class with a
 * capacity only in another warehouse is listed too, without capacity. Rolled back.
 */
public class ProductVolumeWaiterTest {

    @Test
    public void classWithCapacityElsewhereIsListed() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The capacity row is for warehouse 996002, while the list below asks for 996001, so
            // the class has capacity only elsewhere.
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_STATUS) VALUES (996201, 'T996201', 'A')",
                    "INSERT INTO WAREH_PROD_VOL (WAREH_ID, PROD_CLS_ID, STD_LOC_CAP) VALUES (996002, 996201, 7)");
            VariantHolder<String> m = new VariantHolder<String>();
            // The waiter writes the list into this holder, which starts as an empty transient
            // record set.
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            DocFixture.ok(m, WaiterFactory.getWaiter(ProductVolumeHome.class).list(new BigDecimal(996001), null, rows, m));
            // locate returns a negative value when no row matches, so any index from 0 up counts
            // as listed.
            assertTrue(((RecordSet) rows.value).locate(0, "PROD_CLS_ID", new BigDecimal(996201), 0) >= 0);
            // The call was opened in commit mode; this marks it to roll back instead.
            TxUnit.setRollback();
            return null;
        });
    }
}
