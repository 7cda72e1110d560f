/*
 * Covers point settlement across owners in three rolled-back tests. The first books points for a
 * customer owned by a hierarchy root, registers them, settles and posts the resulting settle log
 * row. The second posts a ready row whose settle unit has no fiscal unit and expects no voucher
 * number. The third checks that registering adds the booked points to a pending total already on
 * the control row. Register must run before settle, because the settle row only appears after
 * registration.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.point.homeintf.PointTxGatewayHome;
import com.jalratro.crosslink.customer.settle.homeintf.PointSettleHome;
import com.jalratro.crosslink.customer.settle.homeintf.PointSettleJobHome;
import com.jalratro.crosslink.customer.settle.homeintf.PointXuRegisterJobHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Points booked by the head office for a customer of a second owner unit above it in one
 * hierarchy are registered for the head office as settling unit (pointXuRegisterJob), settled
 * into a settle log row of the owner (pointSettleJob) and posted. Rolled back.
 */
public class PointSettlePostTest {

    @Test
    public void crossOwnerPointsAreRegisteredSettledAndPosted() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992684, 'T992684', 'T992684', 'A')");
                st.executeUpdate("INSERT INTO COMPANY (COMPANY_ID, FSCL_UNIT_ID) VALUES (992684, 992684)");
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, ROOT_UNIT_ID) VALUES ('T992684', 'T992684', 992684)");
                // 992684 is the root with an empty path, and unit 1 is owned by it with path
                // '992684|'.
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES "
                        + "('T992684', 992684, NULL, ''), ('T992684', 1, 992684, '992684|')");
                // The customer belongs to the root 992684 and carries the hierarchy id, so its
                // points settle within T992684.
                st.executeUpdate("INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, PNT_AVL, PNT_ADD_UP, UNIT_HIER_ID) VALUES "
                        + "(992684, 992684, 'A', 0, 0, 'T992684')");
            }
            HashMap<String, Object> user = new HashMap<String, Object>();
            user.put("domain", Global.HQ_ID);
            user.put("user", "SA");
            user.put("password", System.getProperty("sa.password", "Sa-12345"));
            BigDecimal one = BigDecimal.ONE, owner = new BigDecimal(992684);
            // Two days back in milliseconds, 2 × 86,400,000, so the booking is older than
            // yesterday's settle cut-off.
            Date txDate = new java.sql.Date(System.currentTimeMillis() - 2 * 86400000L);
            VariantHolder<String> ref = new VariantHolder<String>(), m = new VariantHolder<String>();
            // The customer id and the following argument are both 992684, matching the customer's
            // OWNER_ID, where the gateway test passes 1. It adds 50 points and spends none.
            assertTrue(m.value, WaiterFactory.getWaiter(PointTxGatewayHome.class).updateBalance(user, one, owner, owner, "B1", one,
                    txDate, "C1", "PEB", one, "T992684", new BigDecimal(50), BigDecimal.ZERO, "", ref, m));
            HashMap<String, Object> scope = new HashMap<String, Object>();
            scope.put("GLOBAL", false);
            scope.put("UNIT_HIER_ID", "T992684");
            // Registration runs first, then settlement over the same scope and message holder.
            assertTrue(m.value, WaiterFactory.getWaiter(PointXuRegisterJobHome.class).register(scope, m));
            assertTrue(m.value, WaiterFactory.getWaiter(PointSettleJobHome.class).settle(scope, m));
            Date settled;
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT TX_DATE, PNT_PS FROM PSL WHERE UNIT_HIER_ID = 'T992684' AND UNIT_ID = 992684 "
                         + "AND STL_UNIT_ID = 1")) {
                assertTrue(rs.next());
                settled = rs.getDate(1);
                assertEquals(50, rs.getInt(2));
            }
            // Posts for owner 992684 and settle unit 1 on the date the job produced.
            assertTrue(m.value, WaiterFactory.getWaiter(PointSettleHome.class).post("T992684", owner, one, new Date[] {settled}, m));
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT POSTED FROM PSL WHERE UNIT_HIER_ID = 'T992684'")) {
                assertTrue(rs.next());
                assertEquals("T", rs.getString(1));
            }
            TxUnit.setRollback();
            return null;
        });
    }

    /** A settle unit that keeps no fiscal book is posted without a voucher. */
    @Test
    public void settleUnitWithoutFiscalBookIsPosted() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992685, 'T992685', 'T992685', 'A')");
                // A NULL fiscal unit marks the settle unit as keeping no fiscal book.
                st.executeUpdate("INSERT INTO COMPANY (COMPANY_ID, FSCL_UNIT_ID) VALUES (992685, NULL)");
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, ROOT_UNIT_ID) VALUES ('T992685', 'T992685', 1)");
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES "
                        + "('T992685', 1, NULL, ''), ('T992685', 992685, 1, '1|')");
                // An unposted row of 100 points for unit 1, settled by 992685 two days back,
                // stands in for a job result.
                st.executeUpdate("INSERT INTO PSL (UNIT_HIER_ID, UNIT_ID, TX_DATE, STL_UNIT_ID, PNT_PS, PNT_ENC, POSTED) VALUES "
                        + "('T992685', 1, CURDATE() - INTERVAL 2 DAY, 992685, 100, 0, 'F')");
                st.executeUpdate("INSERT INTO AB_PF (UNIT_ID, AB_STATUS, CUR_FSCL_YEAR, CUR_FSCL_PERD) VALUES (1, 'N', 9926, 1)");
                st.executeUpdate("INSERT INTO FSCL_PERD (FSCL_YEAR, FSCL_PERD, UNIT_ID, FROM_DATE, TO_DATE) VALUES (9926, 1, 0, "
                        + "'2000-01-01', '2999-12-31')");
            }
            // Must equal CURDATE() - INTERVAL 2 DAY in the row above, which holds while the JVM
            // and database agree on the date.
            Date txDate = new java.sql.Date(System.currentTimeMillis() - 2 * 86400000L);
            VariantHolder<String> m = new VariantHolder<String>();
            // HQ_ID is the owner here because the settle row was written for unit 1.
            boolean posted = WaiterFactory.getWaiter(PointSettleHome.class).post("T992685", Global.HQ_ID, new BigDecimal(992685),
                    new Date[] {txDate}, m);
            assertTrue(m.value, posted);
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT POSTED, STL_DOC_NUM FROM PSL WHERE UNIT_HIER_ID = 'T992685'")) {
                assertTrue(rs.next());
                assertEquals("T", rs.getString(1));
                // Posted with no settle document number, meaning no voucher was made.
                assertNull(rs.getString(2));
            }
            TxUnit.setRollback();
            return null;
        });
    }

    /** Registering adds the points to the settling unit's pending total, as an instant registration does. */
    @Test
    public void registeredPointsAreAddedToThePendingTotal() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992686, 'T992686', 'T992686', 'A')");
                st.executeUpdate("INSERT INTO COMPANY (COMPANY_ID, FSCL_UNIT_ID) VALUES (992686, 992686)");
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, ROOT_UNIT_ID) VALUES ('T992686', 'T992686', 992686)");
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES "
                        + "('T992686', 992686, NULL, ''), ('T992686', 1, 992686, '992686|')");
                st.executeUpdate("INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, PNT_AVL, PNT_ADD_UP, UNIT_HIER_ID) VALUES "
                        + "(992686, 992686, 'A', 0, 0, 'T992686')");
                // The control row for unit 1 starts with 20 pending points.
                st.executeUpdate("INSERT INTO PST_CTRL (UNIT_HIER_ID, UNIT_ID, PS_ENABLED, ENC_ENABLED, PG_PNT_PS, PG_PNT_ENC) VALUES "
                        + "('T992686', 1, 'T', 'T', 20, 0)");
            }
            HashMap<String, Object> user = new HashMap<String, Object>();
            user.put("domain", Global.HQ_ID);
            user.put("user", "SA");
            user.put("password", System.getProperty("sa.password", "Sa-12345"));
            BigDecimal one = BigDecimal.ONE, owner = new BigDecimal(992686);
            Date txDate = new java.sql.Date(System.currentTimeMillis() - 2 * 86400000L);
            VariantHolder<String> ref = new VariantHolder<String>(), m = new VariantHolder<String>();
            assertTrue(m.value, WaiterFactory.getWaiter(PointTxGatewayHome.class).updateBalance(user, one, owner, owner, "B1", one,
                    txDate, "C1", "PEB", one, "T992686", new BigDecimal(50), BigDecimal.ZERO, "", ref, m));
            HashMap<String, Object> scope = new HashMap<String, Object>();
            scope.put("GLOBAL", false);
            scope.put("UNIT_HIER_ID", "T992686");
            assertTrue(m.value, WaiterFactory.getWaiter(PointXuRegisterJobHome.class).register(scope, m));
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT PG_PNT_PS FROM PST_CTRL WHERE UNIT_HIER_ID = 'T992686' AND UNIT_ID = 1")) {
                assertTrue(rs.next());
                // 20 already pending + 50 booked = 70.
                assertEquals(70, rs.getInt(1));
            }
            TxUnit.setRollback();
            return null;
        });
    }
}
