/*
 * Seeds a note with one line and reads it through the waiter's get. It changes the line's QTY from
 * 2 to 5 and sends only the deltas to modify. The header is unchanged, so this shows modify saving
 * the line and recomputing TTL_QTY from line deltas alone. Everything is rolled back at the end of
 * the server call.
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.victor.api.in.homeintf.ExtGdnHome;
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

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/** External goods delivery notes kept by ExtGdnWaiter. Rolled back. */
public class ExtGdnWaiterTest {

    /** A modify whose header is unchanged (no header record) saves its changed lines and the total. */
    @Test
    public void linesOnlyModifySaves() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO EXT_GDN (WAREH_CODE, GDN_NUM, TTL_QTY) VALUES ('T993001', 'G1', 2)",
                    "INSERT INTO EXT_GDN_DTL (WAREH_CODE, GDN_NUM, LINE_NUM, PROD_CODE, QTY) VALUES ('T993001', 'G1', 1, 'P1', 2)");
            ExtGdnHome gdns = WaiterFactory.getWaiter(ExtGdnHome.class);
            // The key is warehouse code, then note number; get and modify both take it in this
            // order.
            Object key = new Object[] {"T993001", "G1"};
            // The holder is preset with a structure of two record sets for get to fill; index 1
            // below is the line set.
            VariantHolder<Object> gdn = new VariantHolder<Object>(DocFixture.structure(gdns, 2));
            VariantHolder<String> m = new VariantHolder<String>();
            gdns.get(key, gdn, m);
            RecordSet[] sets = (RecordSet[]) gdn.value;
            sets[1].getRecord(0).getField("QTY").setNumber(new BigDecimal(5));
            // post stores the field change in the record before the deltas are taken from the
            // sets.
            sets[1].getRecord(0).post();
            DocFixture.ok(m, gdns.modify(key, DocFixture.deltas(sets), new VariantHolder<Object>(), null, m));
            // compareTo ignores scale, so a total stored as 5.00 still matches; TTL_QTY must move
            // from the seeded 2 to the line's new 5.
            assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) Sql.value(
                    "SELECT TTL_QTY FROM EXT_GDN WHERE WAREH_CODE = 'T993001' AND GDN_NUM = 'G1'")));
            TxUnit.setRollback();
            return null;
        });
    }
}
