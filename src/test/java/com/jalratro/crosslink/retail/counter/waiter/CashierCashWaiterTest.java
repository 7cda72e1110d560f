/*
 * Seeds one CC row keyed 1, 1, 1, 1 with balance 10 inside a server session. It looks the row up
 * through the cashier cash home from WaiterFactory and asserts that the lookup succeeds. It then
 * marks the transaction for rollback, so the seeded row does not stay.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.CashierCashHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertTrue;

/**
 * CashierCashWaiter.get finds a cashier's cash row by shop, cashier, pay mode and currency. Rolled back.
 */
public class CashierCashWaiterTest {

    @Test
    public void getFindsTheRow() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO CC (SHOP_ID, CASHIER_ID, PAY_MODE_ID, CURR_ID, BALANCE) VALUES (1, 1, 1, 1, 10)");
            CashierCashHome cash = WaiterFactory.getWaiter(CashierCashHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            BigDecimal one = BigDecimal.ONE;
            // The key array follows the insert's column order (shop, cashier, pay mode, currency),
            // all 1 here. When get returns false, the message holder's text becomes the assertion
            // message.
            assertTrue(m.value, cash.get(new Object[] {one, one, one, one}, null, m));
            TxUnit.setRollback();
            return null;
        });
    }
}
