/*
 * Builds an internal fair scenario in one SA server call, checks several fair waiters against it,
 * and then rolls back. The shop is added through the shop waiter, so its generated key can be
 * written in as the participant id. The fair, the participant in wave group W1, a wave in that
 * group and an issued ballot with 5 granted are inserted by SQL. The wave list, the ballot vote,
 * the expectation list and the order list are then called in turn. Each call must return true, and
 * m's message is shown otherwise.
 */
package com.jalratro.crosslink.internalbusiness.fair.waiter;

import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairBallotHome;
import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairExpectionHome;
import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairHome;
import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairOrderListHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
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

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An internal fair with a shop of the owner as participant: its wave is listed for the owner,
 * the owner's issued ballot is voted, the fair's expectations and order list are listed. Rolled back.
 */
public class InternalFairWaiterTest {

    @Test
    public void aShopParticipantSeesWavesAndVotes() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "USER_CODE", "SA"),
                TxMode.COMMIT, () -> {
            ShopHome shops = WaiterFactory.getWaiter(ShopHome.class);
            // Eight record sets make up the shop document; only the head set gets a row.
            RecordSet[] shop = DocFixture.structure(shops, 8);
            DocFixture.row(shop[0], "SHOP_NUM", "T991203", "SHOP_CODE", "T991203", "SHOP_NAME", "Fair shop",
                    "SHOP_STATUS", "A", "SHOP_TYPE", "D");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // key.value goes into the TFR_PTP insert by plain string concatenation, as PTP_ID.
            DocFixture.ok(m, shops.add(null, DocFixture.deltas(shop), key, new VariantHolder<Object>(), m));
            // The participant's WAVE_PGP_NUM W1 matches the wave's group, which puts the shop in
            // wave 1. The ballot is ISSUED 'T' and VOTED 'F', with 5 granted and 0 voted.
            DocFixture.sql("INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID, CHECKED, CLOSED, DELETED) VALUES ('T991203', 'Fair', 1, 'T', 'F', 'F')",
                    "INSERT INTO TFR_PTP (TFR_NUM, PTP_TYPE, PTP_ID, WAVE_PGP_NUM) VALUES ('T991203', 'SH', " + key.value + ", 'W1')",
                    "INSERT INTO TFR_WAVE (TFR_NUM, WAVE_NUM, WAVE_PGP_NUM, SW_NUM) VALUES ('T991203', '1', 'W1', '1')",
                    "INSERT INTO TFB (TFR_NUM, TFB_NUM, GNT_QTY, VOTED_QTY, ISSUED, VOTED, CANCELLED) VALUES ('T991203', 'T991203', 5, 0, 'T', 'F', 'F')");
            // The holder starts with an empty TransientRecordSet, and the count below is read from
            // the holder after the call.
            VariantHolder<Object> waves = new VariantHolder<Object>(new TransientRecordSet());
            assertTrue(m.value, WaiterFactory.getWaiter(InternalFairHome.class).listWave("T991203", null, waves, m));
            // One row, for the single TFR_WAVE row in group W1.
            assertEquals(1, ((RecordSet) waves.value).recordCount());
            // vote gets the fair number, T991203, which is also the ballot number here.
            assertTrue(m.value, WaiterFactory.getWaiter(InternalFairBallotHome.class).vote("T991203", new VariantHolder<Object>(new TransientRecordSet()), m));
            // VOTED 'T' shows the issued ballot was marked as voted.
            assertEquals("T", Sql.string("SELECT VOTED FROM TFB WHERE TFB_NUM = 'T991203'"));
            assertTrue(m.value, WaiterFactory.getWaiter(InternalFairExpectionHome.class).list("T991203", null,
                    new VariantHolder<Object>(new TransientRecordSet()), m));
            // The order list takes an options map with BXI_ENABLED set to F and a groups map whose
            // DOC and PRODUCT keys map to their own names. Only its true return is checked.
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("BXI_ENABLED", "F");
            HashMap<String, Object> groups = new HashMap<String, Object>();
            groups.put("DOC", "DOC");
            groups.put("PRODUCT", "PRODUCT");
            assertTrue(m.value, WaiterFactory.getWaiter(InternalFairOrderListHome.class).list("T991203", options, groups, null,
                    new VariantHolder<Object>(new TransientRecordSet()), m));
            TxUnit.setRollback();
            return null;
        });
    }
}
