/*
 * Unlike the other waiter tests this one commits. Its rows are seeded over a separate connection
 * before the call and deleted in finally. One COMMIT transaction issues two cards: the seeded
 * T99265101 and T99265199, for which no row is seeded. issue must return false, and the first card
 * must leave no EC_ISS_LOG row, showing the failure undid its work.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.EletronicCardIssueHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import static org.junit.Assert.assertFalse;

/**
 * Issuing two electronic cards of which the second cannot be issued fails as a whole: the first
 * card keeps no issue log row.
 */
public class EletronicCardIssueWaiterTest {

    @Test
    public void failedIssueLeavesNoLog() throws Exception {
        // Rows seeded on a separate connection are not inside the issue transaction, so the
        // finally block must delete them.
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO DA (DA_ID, OWNER_ID, DA_STATUS, BALANCE, EGC_BAL, DEP_CNT, PAY_CNT, MAX_DEP_CNT, "
                    + "MAX_PAY_CNT) VALUES (992651, 1, 'A', 0, 0, 0, 0, 0, 0)");
            st.executeUpdate("INSERT INTO CARD (CARD_NUM, CARD_STATUS, DA_ID, OWNER_ID, HOLD_UNIT_ID) "
                    + "VALUES ('T99265101', 'A', 992651, 1, 1)");
        }
        try {
            // The record format is built by hand with a 60-character CARD_NUM and a 1-character
            // CUST_BND, and each card gets CUST_BND 'F'.
            RecordFormat format = new RecordFormat("@");
            format.appendField(new RecordFieldFormat("CARD_NUM", "CARD_NUM", RecordFieldFormat.STRING, 60, 0));
            format.appendField(new RecordFieldFormat("CUST_BND", "CUST_BND", RecordFieldFormat.STRING, 1, 0));
            RecordSet cards = new RecordSet(format);
            for (String card : new String[] {"T99265101", "T99265199"}) {
                Record r = cards.append();
                r.getField("CARD_NUM").setString(card);
                r.getField("CUST_BND").setString("F");
                // post stores the appended row in the record set before the next append.
                r.post();
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("TEMPLET", "");
            VariantHolder<String> message = new VariantHolder<String>();
            // ServerFixture.call returns the callable's result, which is issue's boolean here.
            assertFalse(ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                    TxMode.COMMIT, () -> WaiterFactory.getWaiter(EletronicCardIssueHome.class).issue(Global.HQ_ID,
                            params, cards, message)));
            // A fresh connection after the call sees only what the transaction committed.
            try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT CARD_NUM FROM EC_ISS_LOG WHERE CARD_NUM = 'T99265101'")) {
                assertFalse(rs.next());
            }
        } finally {
            try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
                // The prefix T992651 covers both card numbers used, T99265101 and T99265199.
                st.executeUpdate("DELETE FROM EC_ISS_LOG WHERE CARD_NUM LIKE 'T992651%'");
                st.executeUpdate("DELETE FROM CARD WHERE CARD_NUM LIKE 'T992651%'");
                st.executeUpdate("DELETE FROM DA WHERE DA_ID = 992651");
            }
        }
    }
}
