/*
 * Posts and then unposts one shop receipt through the waiter from WaiterFactory, inside a session
 * call in commit mode, and checks the two balances that result. The SQL creates the shop, its unit
 * owner row, a cash account HA with balance 100, and the receipt SRP for 10. The receipt's HA_ID
 * points at that account, and its key is HQ and 'T991791'.
 */
package com.jalratro.crosslink.retail.receiptpayment.waiter;

import com.jalratro.crosslink.retail.receiptpayment.homeintf.ShopRpBillHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A shop receipt of 10 booked in the shop cash book that also names a cash account: posting and unposting it leaves
 * the shop cash book at 0 and the account at its 100. Rolled back.
 */
public class ShopRpBillWaiterTest {

    @Test
    public void unpostReversesOnlyWhatPostBooked() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (991791, 1, 'A', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (991791, 1, 'T991791')",
                    "INSERT INTO HA (UNIT_ID, HA_ID, CURR_ID, BALANCE, HA_STATUS) VALUES (1, 991791, 1, 100, 'A')",
                    "INSERT INTO SRP (UNIT_ID, SRP_NUM, SHOP_ID, FSCL_DATE, TTL_RCV_VAL, TTL_PAY_VAL, PROGRESS, SUSPENDED, CANCELLED, "
                    + "EFFECTIVE, SC_INV, CURR_ID, HA_ID) VALUES (1, 'T991791', 991791, CURDATE(), 10, 0, 'CK', 'F', 'F', 'F', 'T', 1, "
                    + "991791)");
            // One message holder is shared by post and unpost, and each call's result is handed to
            // DocFixture.ok together with it.
            VariantHolder<String> m = new VariantHolder<String>();
            Object[] key = new Object[] {Global.HQ_ID, "T991791"};
            // Post must come before unpost, and both use the same key array.
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopRpBillHome.class).post(key, null, m));
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopRpBillHome.class).unpost(key, null, m));
            // ROUND with no digits gives whole numbers, so the text compares as '0 100': the shop
            // cash book is back at 0 and the account is untouched at 100.
            assertEquals("0 100", Sql.string("SELECT CONCAT(ROUND(A.BALANCE), ' ', ROUND(B.BALANCE)) FROM SC A, HA B "
                    + "WHERE A.SHOP_ID = 991791 AND B.HA_ID = 991791"));
            // This line is reached only when the assertion passes, and it is the last step before
            // the lambda returns.
            TxUnit.setRollback();
            return null;
        });
    }
}
