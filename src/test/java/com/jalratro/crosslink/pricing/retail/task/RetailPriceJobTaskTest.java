/*
 * Sets up two checked retail pricing notes for the same class and shop, one effective today and
 * one tomorrow. It runs the task once and reads the result by SQL. The rows go in through a plain
 * connection rather than a server transaction and nothing rolls them back. The finally block
 * therefore deletes them, child tables first.
 */
package com.jalratro.crosslink.pricing.retail.task;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;

/**
 * The retail price job (RetailPriceJobTask.run through its own service session): a checked retail
 * pricing note that is due gets executed, its price lands in the shop's retail price list; a note
 * effective only tomorrow stays checked. Its rows are deleted afterwards.
 */
public class RetailPriceJobTaskTest {

    @Test
    public void dueNoteIsExecuted() throws Exception {
        // The session the task will return from getSession.
        ClientSession session = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
            try {
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991703, 'T991703')");
                // EFF_DATE separates the two cases: CURRENT_DATE is due now, while CURRENT_DATE
                // plus one day is not.
                st.executeUpdate("INSERT INTO TPN (UNIT_ID, TPN_NUM, TP_TYPE, PRC_SCP, RSV_UNIT, PROGRESS, EFFECTIVE, SUSPENDED, "
                        + "CANCELLED, EFF_DATE) VALUES (1, 'T991703', 'RP', 'S', 'F', 'CK', 'F', 'F', 'F', CURRENT_DATE), "
                        + "(1, 'T991704', 'RP', 'S', 'F', 'CK', 'F', 'F', 'F', CURRENT_DATE + INTERVAL 1 DAY)");
                // Unit price 20 at rates 0.9 and 0.8 gives 18 and 16, so seeing 18 shows the due
                // note was applied.
                st.executeUpdate("INSERT INTO TPN_DTL (UNIT_ID, TPN_NUM, LINE_NUM, PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE) "
                        + "VALUES (1, 'T991703', 1, 991703, 20, 0.9, 18), (1, 'T991704', 1, 991703, 20, 0.8, 16)");
                st.executeUpdate("INSERT INTO TPN_SCP (UNIT_ID, TPN_NUM, RETAILER_ID, SHOP_ID) VALUES (1, 'T991703', 1, 991703), "
                        + "(1, 'T991704', 1, 991703)");
                // Anonymous subclass supplying the session and owning service that run() uses.
                new RetailPriceJobTask() {
                    public ClientSession getSession() {
                        return session;
                    }

                    public Service getOwner() {
                        return Service.getDefault();
                    }
                }.run();
                // One TPL row joined with both notes gives the rounded price, then each note's
                // PROGRESS.
                try (ResultSet rs = st.executeQuery("SELECT CONCAT(ROUND(L.FNL_PRICE), ' ', A.PROGRESS, ' ', B.PROGRESS) FROM TPL L, "
                        + "TPN A, TPN B WHERE L.SHOP_ID = 991703 AND L.PROD_CLS_ID = 991703 AND A.TPN_NUM = 'T991703' AND "
                        + "B.TPN_NUM = 'T991704'")) {
                    // 18 comes from today's note; the first note's PROGRESS has become EX while
                    // tomorrow's stays CK.
                    assertEquals("18 EX CK", rs.next() ? rs.getString(1) : null);
                }
            } finally {
                // TPL_H is cleared along with TPL so that any history rows the job wrote are
                // removed too.
                for (String table : new String[] {"TPL_H", "TPL"}) {
                    st.executeUpdate("DELETE FROM " + table + " WHERE PROD_CLS_ID = 991703");
                }
                for (String table : new String[] {"TPN_SCP", "TPN_DTL", "TPN"}) {
                    st.executeUpdate("DELETE FROM " + table + " WHERE UNIT_ID = 1 AND TPN_NUM IN ('T991703', 'T991704')");
                }
                st.executeUpdate("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 991703");
            }
        }
    }
}
