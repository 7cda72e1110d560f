/*
 * Seeds a deposit account whose gift certificate balance of 50 is made up of two certificates: 20
 * that expired yesterday and 30 that expire a year from now. It runs the purge scoped to the
 * session's owner and checks the balance and both certificates in one joined query, and
 * setRollback discards all of it.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.EgcPurgeHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The EGC purge of EgcPurgeFrame consumes the expired gift certificates of the owner's deposit
 * accounts through the deposit account booker (document EGP); live ones stay. Rolled back.
 */
public class EgcPurgeWaiterTest {

    @Test
    public void purgeConsumesExpiredCertificates() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO DA (DA_ID, OWNER_ID, DA_STATUS, BALANCE, EGC_BAL, DEP_CNT, PAY_CNT, MAX_DEP_CNT, "
                        + "MAX_PAY_CNT) VALUES (990601, 1, 'A', 0, 50, 0, 0, 0, 0)");
                st.executeUpdate("INSERT INTO EGC (DA_ID, EGC_SN, PAR_VAL, EXPD_DATE, USABLE) VALUES "
                        + "(990601, 1, 20, CURDATE() - INTERVAL 1 DAY, 'T'), (990601, 2, 30, CURDATE() + INTERVAL 1 YEAR, 'T')");
            }
            // The scope map sets GLOBAL to false and passes an empty CUST_NUM.
            HashMap<String, Object> scope = new HashMap<String, Object>();
            scope.put("GLOBAL", false);
            scope.put("CUST_NUM", "");
            VariantHolder<String> message = new VariantHolder<String>();
            assertTrue(message.value, WaiterFactory.getWaiter(EgcPurgeHome.class).purge(scope, message));
            // Joins the account to certificate 1 and to certificate 2, so a single row carries all
            // four values checked.
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT A.EGC_BAL, B.USABLE, B.CS_DOC_TYPE, C.USABLE FROM DA A INNER JOIN EGC B "
                         + "ON (A.DA_ID = B.DA_ID AND B.EGC_SN = 1) INNER JOIN EGC C ON (A.DA_ID = C.DA_ID AND C.EGC_SN = 2) "
                         + "WHERE A.DA_ID = 990601")) {
                assertTrue(rs.next());
                // Only the expired 20 is consumed: 50 − 20 = 30.
                assertEquals(30, rs.getInt(1));
                // The expired certificate becomes unusable and records EGP as its document type,
                // while certificate 2 stays usable.
                assertEquals("F", rs.getString(2));
                assertEquals("EGP", rs.getString(3));
                assertEquals("T", rs.getString(4));
            }
            TxUnit.setRollback();
            return null;
        });
    }
}
