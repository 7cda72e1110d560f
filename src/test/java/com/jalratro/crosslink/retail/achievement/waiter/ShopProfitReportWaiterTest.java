/*
 * Runs the shop profit report's list call once in a server session as SA at the HQ owner, checks
 * through DocFixture.ok that it succeeded, and asks for a rollback before the session ends, so the
 * run leaves nothing behind.
 */
package com.jalratro.crosslink.retail.achievement.waiter;

import com.jalratro.crosslink.retail.achievement.homeintf.ShopProfitReportHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.util.HashMap;

/**
 * The shop profit report lists by shop with the receipt/payment items expanded and a stock-adopted
 * filter, as ShopProfitReportFrame asks for them. Rolled back.
 */
public class ShopProfitReportWaiterTest {

    @Test
    public void expandedListWithStockAdopted() throws Exception {
        // The call is made in COMMIT mode. The TxUnit.setRollback at the end of the callable is
        // what keeps the run from being saved.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            ShopProfitReportHome report = WaiterFactory.getWaiter(ShopProfitReportHome.class);
            // Both flags are "T": the stock-adopted filter and the expanded receipt/payment items.
            HashMap<String, Object> flags = new HashMap<String, Object>();
            flags.put("STOCK_ADOPTED", "T");
            flags.put("RP_EXPANDED", "T");
            // The context groups by shop with the date check off ("F").
            HashMap<String, Object> context = new HashMap<String, Object>();
            context.put("SHOP", "SHOP");
            context.put("DATE_CHECKED", "F");
            VariantHolder<String> m = new VariantHolder<String>();
            // The record set holder starts with an empty TransientRecordSet for the call to fill.
            // The message holder m goes to DocFixture.ok together with the call's result.
            DocFixture.ok(m, report.list(1, flags, context, null, new VariantHolder<Object>(new TransientRecordSet()), m));
            // This has to run before the callable returns, because the session was opened in
            // COMMIT mode.
            TxUnit.setRollback();
            return null;
        });
    }
}
