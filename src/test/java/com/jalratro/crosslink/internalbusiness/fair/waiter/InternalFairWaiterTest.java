package com.jalratro.crosslink.internalbusiness.fair.waiter;

import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairBallotHome;
import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairExpectionHome;
import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairHome;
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
import static org.junit.Assert.assertTrue;

/**
 * An internal fair with a shop of the owner as participant: its wave is listed for the owner,
 * the owner's issued ballot is voted, and the fair's expectations are listed. Rolled back.
 */
public class InternalFairWaiterTest {

    @Test
    public void aShopParticipantSeesWavesAndVotes() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID, CHECKED, CLOSED, DELETED) VALUES ('T991203', 'Fair', 1, 'T', 'F', 'F')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID) VALUES (991203, 1)",
                    "INSERT INTO TFR_PTP (TFR_NUM, PTP_TYPE, PTP_ID, WAVE_PGP_NUM) VALUES ('T991203', 'SH', 991203, 'W1')",
                    "INSERT INTO TFR_WAVE (TFR_NUM, WAVE_NUM, WAVE_PGP_NUM, SW_NUM) VALUES ('T991203', '1', 'W1', '1')",
                    "INSERT INTO TFB (TFR_NUM, TFB_NUM, GNT_QTY, VOTED_QTY, ISSUED, VOTED, CANCELLED) VALUES ('T991203', 'T991203', 5, 0, 'T', 'F', 'F')");
            VariantHolder<String> m = new VariantHolder<String>();
            VariantHolder<Object> waves = new VariantHolder<Object>(new TransientRecordSet());
            assertTrue(m.value, WaiterFactory.getWaiter(InternalFairHome.class).listWave("T991203", null, waves, m));
            assertEquals(1, ((RecordSet) waves.value).recordCount());
            assertTrue(m.value, WaiterFactory.getWaiter(InternalFairBallotHome.class).vote("T991203", new VariantHolder<Object>(new TransientRecordSet()), m));
            assertEquals("T", Sql.string("SELECT VOTED FROM TFB WHERE TFB_NUM = 'T991203'"));
            assertTrue(m.value, WaiterFactory.getWaiter(InternalFairExpectionHome.class).list("T991203", null,
                    new VariantHolder<Object>(new TransientRecordSet()), m));
            TxUnit.setRollback();
            return null;
        });
    }
}
