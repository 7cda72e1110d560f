/*
 * Books points for a customer through the point gateway inside one server transaction and checks
 * the balances it leaves. The customer row is inserted on the transaction's own connection, so the
 * gateway sees it without a commit. The first call adds and spends points and returns a reference.
 * A join over customer, brand balance, point transaction and offline link checks every table moved
 * together. A second call that spends more than remains must fail, and the whole transaction is
 * rolled back at the end.
 */
package com.jalratro.crosslink.customer.point.waiter;

import com.jalratro.crosslink.customer.point.homeintf.PointTxGatewayHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Another system books a customer's points through the point gateway (PointTxGatewayWaiter),
 * which books them with the point account booker as an offline transaction: the customer's and
 * the brand's available points move, and spending more than is left is refused. Rolled back.
 */
public class PointAccountBookerWaiterTest {

    @Test
    public void gatewayBooksPointsOffline() throws Exception {
        // TxMode.COMMIT opens the transaction, but setRollback at the end of the lambda keeps
        // anything from persisting.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                // Starts at zero available and zero accumulated points, so every later value comes
                // from the gateway calls alone.
                st.executeUpdate("INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, PNT_AVL, PNT_ADD_UP) VALUES (990501, 1, 'A', 0, 0)");
            }
            HashMap<String, Object> user = new HashMap<String, Object>();
            user.put("domain", Global.HQ_ID);
            user.put("user", "SA");
            user.put("password", System.getProperty("sa.password", "Sa-12345"));
            PointTxGatewayHome gateway = WaiterFactory.getWaiter(PointTxGatewayHome.class);
            BigDecimal one = BigDecimal.ONE, cust = new BigDecimal(990501);
            Date today = DateUtilities.getDateSection(new Date());
            VariantHolder<String> ref = new VariantHolder<String>(), message = new VariantHolder<String>();
            // Adds 50 and spends 20 under document T990501. The query below expects 0 + 50 - 20 =
            // 30 available and 50 accumulated.
            assertTrue(message.value, gateway.updateBalance(user, one, cust, one, "B1", one, today, "C1", "PEB", one,
                    "T990501", new BigDecimal(50), new BigDecimal(20), "", ref, message));
            // The reference must be filled and start with SA; it is later matched against the
            // offline transaction row.
            assertTrue(ref.value, ref.value != null && ref.value.startsWith("SA"));
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT A.PNT_AVL, A.PNT_ADD_UP, B.PNT_AVL, C.PNT_AVL, D.REF_NUM FROM CUST A "
                         + "INNER JOIN CUST_BRAND B ON (A.CUST_ID = B.CUST_ID AND A.OWNER_ID = B.OWNER_ID) INNER JOIN PA_TX C "
                         + "ON (C.CUST_ID = A.CUST_ID) INNER JOIN PA_OF_TX D ON (C.UNIT_ID = D.UNIT_ID AND C.PA_TX_ID = "
                         + "D.PA_TX_ID) WHERE A.CUST_ID = 990501 AND B.BRAND_ID = 'B1'")) {
                assertTrue(rs.next());
                // compareTo ignores BigDecimal scale, so 30 and 30.00 both pass.
                assertEquals(0, rs.getBigDecimal(1).compareTo(new BigDecimal(30)));
                assertEquals(0, rs.getBigDecimal(2).compareTo(new BigDecimal(50)));
                assertEquals(0, rs.getBigDecimal(3).compareTo(new BigDecimal(30)));
                assertEquals(0, rs.getBigDecimal(4).compareTo(new BigDecimal(30)));
                assertEquals(ref.value, rs.getString(5));
            }
            // Spending 31 with nothing added, when 30 remain, must be refused. ref and message are
            // reused from the first call.
            assertFalse(gateway.updateBalance(user, one, cust, one, "B1", one, today, "C1", "PEB", one, "T990502",
                    BigDecimal.ZERO, new BigDecimal(31), "", ref, message));
            TxUnit.setRollback();
            return null;
        });
    }
}
