/*
 * Checks who may save ballot vote lines with flushDetail, using two committing sessions that are
 * each rolled back through TxUnit.setRollback. As the first user, ballot T992601, whose fair has
 * VENDER_ID 1, takes the line, while T992602, whose fair has VENDER_ID 2, is refused. As user
 * 992699 the same T992601 is refused with a message naming SALES_FAIR_BALLOT_MODIFY. Each case
 * checks the TFB_DTL row count, and line builds the one-row delta that every call sends.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairBallotHome;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The vote lines of an issued sales fair ballot are saved for the fair's vendor holding the modify
 * right, and for no other vendor or user. Rolled back.
 */
public class SalesFairBallotWaiterTest {

    @Test
    public void onlyTheFairsVendorSavesVoteLines() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Both ballots are issued, not voted and not cancelled, with 5 granted and 0 voted, so
            // they differ only in their fair's vender.
            DocFixture.sql("INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID) VALUES ('T992601', 'T992601', 1), ('T992602', 'T992602', 2)",
                    "INSERT INTO TFB (TFR_NUM, TFB_NUM, GNT_QTY, VOTED_QTY, ISSUED, VOTED, CANCELLED) VALUES "
                    + "('T992601', 'T992601', 5, 0, 'T', 'F', 'F'), ('T992602', 'T992602', 5, 0, 'T', 'F', 'F')");
            SalesFairBallotHome ballots = WaiterFactory.getWaiter(SalesFairBallotHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ballots.flushDetail("T992601", line(ballots), new VariantHolder<Object>(), m));
            assertEquals(1, Sql.number("SELECT COUNT(*) FROM TFB_DTL WHERE TFB_NUM = 'T992601'").intValue());
            // The same message holder is reused here; for the refused ballot only the boolean
            // result and the row count are checked.
            assertFalse(ballots.flushDetail("T992602", line(ballots), new VariantHolder<Object>(), m));
            assertEquals(0, Sql.number("SELECT COUNT(*) FROM TFB_DTL WHERE TFB_NUM = 'T992602'").intValue());
            TxUnit.setRollback();
            return null;
        });
        // The second session, under a different user, seeds the rows again because the first
        // session's inserts were rolled back.
        ServerFixture.call(ServerFixture.session("USER_ID", new BigDecimal(992699), "OWNER_ID", Global.HQ_ID), TxMode.COMMIT,
                () -> {
            DocFixture.sql("INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID) VALUES ('T992601', 'T992601', 1)",
                    "INSERT INTO TFB (TFR_NUM, TFB_NUM, GNT_QTY, VOTED_QTY, ISSUED, VOTED, CANCELLED) VALUES "
                    + "('T992601', 'T992601', 5, 0, 'T', 'F', 'F')");
            SalesFairBallotHome ballots = WaiterFactory.getWaiter(SalesFairBallotHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            assertFalse(ballots.flushDetail("T992601", line(ballots), new VariantHolder<Object>(), m));
            assertTrue(m.value, m.value.contains("SALES_FAIR_BALLOT_MODIFY"));
            assertEquals(0, Sql.number("SELECT COUNT(*) FROM TFB_DTL WHERE TFB_NUM = 'T992601'").intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /** One added vote line, as the detail screen sends it. */
    private static Object line(SalesFairBallotHome ballots) throws Exception {
        VariantHolder<Object> lines = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> m = new VariantHolder<String>();
        // listDetail is called with an empty ballot number only to fill the holder before a row is
        // added; its result is checked but its rows are not.
        DocFixture.ok(m, ballots.listDetail("", null, lines, m));
        DocFixture.row((RecordSet) lines.value, "PROD_CLS_ID", 992601, "COLOR_ID", 0, "EDITION", "#", "SPEC_ID", 0,
                "LINE_NUM", 1, "QTY", 1);
        // The record set holds only the one added row, so element 0 of the deltas is the vote line
        // delta to send.
        return DocFixture.deltas((RecordSet) lines.value)[0];
    }
}
