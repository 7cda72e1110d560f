/*
 * Runs each test inside ServerFixture.call, in a session for user SA under the HQ owner. Each body
 * calls seed, which inserts, in that transaction, a customer order and a delivery order with one
 * line of 2 delivered units worth 20, plus an invoice that both point to. The body then calls the
 * return waiters obtained from WaiterFactory, checks the resulting rows with SQL on the same
 * connection, and calls TxUnit.setRollback before returning.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderReturnHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerReturnOrderHome;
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
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A return against a delivered customer order (CustomerOrderReturnWaiter.submitByCdo) adds, confirms,
 * checks and submits a customer return order; submitting books the return on the delivery order and
 * the customer order, and the delivery order's invoice is abolished; a second return against the
 * same delivery order adds only its own quantity there. An acceptance taken back from an order
 * registered at another warehouse leaves it registered (RR). Rolled back.
 */
public class CustomerReturnOrderWaiterTest {

    @Test
    public void returnByDeliveryOrderBooksTheReturn() throws Exception {
        // TxMode.COMMIT is asked for, but setRollback near the end of the body keeps the seeded
        // rows from being committed.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            seed();
            HashMap<String, Object> header = new HashMap<String, Object>();
            header.put("RTN_KIND", "Q");
            // Takes every CDO_DTL line of T990701 and returns 1 unit worth 10 of it, half of the 2
            // units delivered.
            RecordSet lines = Sql.load(null, "SELECT PROD_ID, 1.0000 AS QTY, 10.0000 AS VAL FROM CDO_DTL WHERE CDO_NUM = "
                    + "'T990701'");
            VariantHolder<String> key = new VariantHolder<String>(), message = new VariantHolder<String>();
            CustomerOrderReturnHome returns = WaiterFactory.getWaiter(CustomerOrderReturnHome.class);
            // The array holds the lines, the product uids, and a third, empty, record set; message
            // carries the waiter's text, which is printed if the call fails.
            assertTrue(message.value, returns.submitByCdo("T990701", header,
                    new RecordSet[] {lines, new RecordSet(), new RecordSet()}, key, message));
            // One joined row ties the new CRO to the delivery line, the order line, invoice
            // T990701 and the delivery order.
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT A.PROGRESS, A.TTL_QTY, B.RTN_QTY, C.RTN_QTY, D.CANCELLED, E.CIV_NUM "
                         + "FROM CRO A INNER JOIN CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM) INNER JOIN CUO_DTL C ON (A.CUO_NUM "
                         + "= C.CUO_NUM) INNER JOIN CIV D ON (D.CIV_NUM = 'T990701') INNER JOIN CDO E ON (A.CDO_NUM = "
                         + "E.CDO_NUM) WHERE A.CDO_NUM = 'T990701'")) {
                assertTrue(rs.next());
                // PROGRESS SB is the state a submitted return is expected to reach.
                assertEquals("SB", rs.getString(1));
                assertEquals(1, rs.getInt(2));
                // Delivery and order lines both go from RTN_QTY 0 to 1.
                assertEquals(1, rs.getInt(3));
                assertEquals(1, rs.getInt(4));
                // CANCELLED changes from the seeded F to T, and the delivery order's CIV_NUM,
                // seeded as T990701, is cleared to null.
                assertEquals("T", rs.getString(5));
                assertEquals(null, rs.getString(6));
            }
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void returnByDeliveryOrderKeepsTheProductUids() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            seed();
            HashMap<String, Object> header = new HashMap<String, Object>();
            header.put("RTN_KIND", "Q");
            RecordSet lines = Sql.load(null, "SELECT PROD_ID, 1.0000 AS QTY, 10.0000 AS VAL FROM CDO_DTL WHERE CDO_NUM = "
                    + "'T990701'");
            // One uid row for product 990701, quantity 1, matching the one unit returned.
            RecordSet uids = Sql.load(null, "SELECT 'U990701' AS PROD_UID, 990701 AS PROD_ID, 1.0000 AS QTY");
            VariantHolder<String> key = new VariantHolder<String>(), message = new VariantHolder<String>();
            assertTrue(message.value, WaiterFactory.getWaiter(CustomerOrderReturnHome.class).submitByCdo("T990701",
                    header, new RecordSet[] {lines, uids, new RecordSet()}, key, message));
            // The uid must show up in CRO_UID for the CRO made from this delivery order.
            assertEquals("U990701", Sql.value("SELECT A.PROD_UID FROM CRO_UID A INNER JOIN CRO B ON (A.CRO_NUM = "
                    + "B.CRO_NUM) WHERE B.CDO_NUM = 'T990701'"));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void secondReturnByDeliveryOrderAddsItsQuantityOnce() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            seed();
            HashMap<String, Object> header = new HashMap<String, Object>();
            header.put("RTN_KIND", "Q");
            VariantHolder<String> key = new VariantHolder<String>(), message = new VariantHolder<String>();
            // Two returns of 1 unit each, reusing the same header, key and message holders.
            for (int i = 0; i < 2; i++) {
                RecordSet lines = Sql.load(null, "SELECT PROD_ID, 1.0000 AS QTY, 10.0000 AS VAL FROM CDO_DTL WHERE "
                        + "CDO_NUM = 'T990701'");
                boolean done = WaiterFactory.getWaiter(CustomerOrderReturnHome.class).submitByCdo("T990701", header,
                        new RecordSet[] {lines, new RecordSet(), new RecordSet()}, key, message);
                assertTrue(message.value, done);
            }
            // compareTo ignores scale, so 2 equals 2.0000; 0 plus 1 plus 1 gives RTN_QTY 2.
            assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) Sql.value("SELECT RTN_QTY FROM CDO_DTL WHERE "
                    + "CDO_NUM = 'T990701'")));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void acceptanceTakenBackReturnsToRegistered() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            seed();
            try (Statement st = TxUnit.getConnection().createStatement()) {
                // A CRO already at RR, whose receiving warehouse 990701 differs from its
                // registering warehouse 1, with one line of 1 unit worth 10.
                st.executeUpdate("INSERT INTO CRO (CRO_NUM, CUO_NUM, CDO_NUM, RCV_WAREH_ID, REG_WAREH_ID, RTN_WAY, "
                        + "EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED) VALUES ('T990702', 'T990701', 'T990701', 990701, "
                        + "1, 'R', 'T', 'RR', 'F', 'F')");
                st.executeUpdate("INSERT INTO CRO_DTL (CRO_NUM, LINE_NUM, PROD_ID, QTY, VAL, RPL_MARK) VALUES "
                        + "('T990702', 1, 990701, 1, 10, 'F')");
            }
            CustomerReturnOrderHome returns = WaiterFactory.getWaiter(CustomerReturnOrderHome.class);
            VariantHolder<String> message = new VariantHolder<String>();
            assertTrue(message.value, returns.giveBack("T990702", new RecordSet[] {Sql.load(null, "SELECT PROD_ID, QTY, "
                    + "VAL FROM CRO_DTL WHERE CRO_NUM = 'T990702'"), new RecordSet()}, message));
            // The reversal passes the same line with QTY and VAL negated, -1 and -10.
            assertTrue(message.value, returns.reverseGiveBack("T990702", new RecordSet[] {Sql.load(null, "SELECT "
                    + "PROD_ID, -QTY AS QTY, -VAL AS VAL FROM CRO_DTL WHERE CRO_NUM = 'T990702'"), new RecordSet()}, message));
            // After giveBack and then reverseGiveBack, PROGRESS is back at its seeded RR.
            assertEquals("RR", Sql.value("SELECT PROGRESS FROM CRO WHERE CRO_NUM = 'T990702'"));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * Every insert uses the test's own connection, so the rows are visible to the waiters in the
     * same transaction and vanish with the rollback.
     */
    private static void seed() throws Exception {
        try (Statement st = TxUnit.getConnection().createStatement()) {
            st.executeUpdate("INSERT INTO WAREH (WAREH_ID, FSCL_UNIT_ID, OWNER_ID) VALUES (990701, 1, 1)");
            st.executeUpdate("INSERT INTO CUO (CUO_NUM, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED) VALUES "
                    + "('T990701', 'SO', 'T', 'F', 'F')");
            st.executeUpdate("INSERT INTO CUO_DTL (CUO_NUM, LINE_NUM, PROD_ID, QTY, DELIV_QTY, RTN_QTY) VALUES "
                    + "('T990701', 1, 990701, 2, 2, 0)");
            // The delivery order points to CUO T990701 and to invoice T990701, and the invoice
            // points back to it.
            st.executeUpdate("INSERT INTO CDO (CDO_NUM, CUO_NUM, DELIV_UNIT_ID, DELIV_WAREH_ID, DELIV_WAY, PROGRESS, "
                    + "EFFECTIVE, SUSPENDED, CANCELLED, CIV_NUM) VALUES ('T990701', 'T990701', 1, 990701, 'D', 'SO', "
                    + "'T', 'F', 'F', 'T990701')");
            st.executeUpdate("INSERT INTO CDO_DTL (CDO_NUM, LINE_NUM, PROD_ID, QTY, DELIV_QTY, DELIV_VAL, RTN_QTY, "
                    + "RTN_VAL) VALUES ('T990701', 1, 990701, 2, 2, 20, 0, 0)");
            // The invoice starts with CANCELLED F, which the first test expects to become T.
            st.executeUpdate("INSERT INTO CIV (CIV_NUM, CDO_NUM, UNIT_ID, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED) "
                    + "VALUES ('T990701', 'T990701', 1, 'CN', 'F', 'F', 'F')");
        }
    }
}
