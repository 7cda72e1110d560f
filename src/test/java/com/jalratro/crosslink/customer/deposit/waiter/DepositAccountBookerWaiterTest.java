/*
 * Seeds an empty active deposit account 992641. It then has the deposit account booker record a
 * deposit of 100 for fiscal unit 992642, dated yesterday, and reads back the DA_TX row this
 * creates. Seeding and reading use the transaction's own connection, so the booker sees the
 * account and setRollback removes both the account and the transaction.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A deposit booked for a fiscal unit on a booking date other than today is stored in DA_TX under
 * that fiscal unit and that date. Rolled back.
 */
public class DepositAccountBookerWaiterTest {

    @Test
    public void depositIsStoredUnderItsFiscalUnitAndDate() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO DA (DA_ID, OWNER_ID, DA_STATUS, BALANCE, EGC_BAL, DEP_CNT, PAY_CNT, MAX_DEP_CNT, "
                        + "MAX_PAY_CNT) VALUES (992641, 1, 'A', 0, 0, 0, 0, 0, 0)");
            }
            // getDateSection drops the time of day, so the date compares exactly with the DATE
            // column read back. 24L makes the product a long, like currentTimeMillis.
            Date yesterday = DateUtilities.getDateSection(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
            VariantHolder<String> message = new VariantHolder<String>();
            // If updateBalance returns false, its message becomes the assertion text.
            assertTrue(message.value, WaiterFactory.getWaiter(DepositAccountBookerHome.class).updateBalance(Global.HQ_ID,
                    new BigDecimal(992641), new BigDecimal(992642), yesterday, "T992641", "DPB", Global.HQ_ID, "T992641",
                    new BigDecimal(100), BigDecimal.ZERO, "", message));
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT FSCL_UNIT_ID, FSCL_DATE FROM DA_TX WHERE DA_ID = 992641")) {
                assertTrue(rs.next());
                // The stored fiscal unit and date must be the ones passed, 992642 and yesterday,
                // not the session's unit or today.
                assertEquals(992642, rs.getInt(1));
                assertEquals(yesterday.getTime(), rs.getDate(2).getTime());
            }
            TxUnit.setRollback();
            return null;
        });
    }
}
