/*
 * Drives the retail bill home through two sessions. The first saves an executed booking bill with
 * one ST line and one OD line, then finds the sale bill linked to it by BK_RLB_NUM. It reverses
 * the booking and tries a second reversal, then saves a bill with only a shop and one line and
 * takes it through a failed execute, a confirm and a successful execute. The second session runs
 * as user 992399 and expects add to fail with a message naming COUNTER.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.econnect.DocFixture;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The counter saves a booking bill executed at once (RetailBillWaiter.add with PROGRESS EX, as
 * CounterFrame settles): its spot lines become a sale bill booked against it; the bill is then
 * reversed by a bill of its negated totals, and cannot be reversed twice. A pending bill executes
 * only once confirmed, and a user without the COUNTER privilege cannot save a bill at the counter.
 * Rolled back.
 */
public class RetailBillWaiterTest {

    @Test
    public void counterExecutesAndReverses() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            RetailBillHome bills = WaiterFactory.getWaiter(RetailBillHome.class);
            BigDecimal shop = new BigDecimal(992301);
            RecordSet[] rlb = DocFixture.structure(bills, 7);
            // The header totals 3 and 35 are the sum of both lines: 2 worth 20 plus 1 worth 15.
            DocFixture.row(rlb[0], "SHOP_ID", shop, "RLB_KIND", "B", "PROGRESS", "EX", "TTL_QTY", 3, "TTL_VAL", 35);
            DocFixture.row(rlb[1], "LINE_NUM", 1, "PROD_ID", 992301, "QTY", 2, "VAL", 20, "BKS_MODE", "ST");
            DocFixture.row(rlb[1], "LINE_NUM", 2, "PROD_ID", 992302, "QTY", 1, "VAL", 15, "BKS_MODE", "OD");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, bills.add(null, DocFixture.deltas(rlb), key, null, m));
            // A bill key is an array whose element 1 is the bill number; the reversal key and the
            // pending bill key are read the same way.
            Object num = ((Object[]) key.value)[1];
            // Only the ST line passes into the sale bill, so the expected kind S, executed,
            // quantity 2 and value 20 match the first line alone.
            RecordSet sale = Sql.load(null, "SELECT RLB_KIND, PROGRESS, TTL_QTY, TTL_VAL FROM RLB WHERE SHOP_ID = 992301 "
                    + "AND BK_RLB_NUM = :N", "N", num);
            assertEquals("S EX 2 20", sale.getRecord(0).getField("RLB_KIND").getString() + " "
                    + sale.getRecord(0).getField("PROGRESS").getString() + " "
                    + sale.getRecord(0).getField("TTL_QTY").getNumber().intValue() + " "
                    + sale.getRecord(0).getField("TTL_VAL").getNumber().intValue());
            VariantHolder<Object> reversal = new VariantHolder<Object>();
            DocFixture.ok(m, bills.reverse(key.value, null, reversal, m));
            // The reversal's detail values sum to -35, the negated 35 of both original lines.
            assertEquals(-35, Sql.number("SELECT SUM(VAL) FROM RLB_DTL WHERE SHOP_ID = 992301 AND RLB_NUM = :N", "N",
                    ((Object[]) reversal.value)[1]).intValue());
            // A second reversal of the same key returns false instead of throwing.
            assertFalse(bills.reverse(key.value, null, reversal, m));

            // A fresh structure is needed for the new bill, while key is reused, so from here on
            // it holds the pending bill's key.
            rlb = DocFixture.structure(bills, 7);
            // No PROGRESS is set, so the bill is saved pending, and execute fails until confirm
            // has run.
            DocFixture.row(rlb[0], "SHOP_ID", shop);
            DocFixture.row(rlb[1], "LINE_NUM", 1, "PROD_ID", 992301, "QTY", 1, "VAL", 10);
            DocFixture.ok(m, bills.add(null, DocFixture.deltas(rlb), key, null, m));
            assertFalse(bills.execute(key.value, null, m));
            DocFixture.ok(m, bills.confirm(key.value, null, m));
            DocFixture.ok(m, bills.execute(key.value, null, m));
            assertEquals("T", Sql.string("SELECT EFFECTIVE FROM RLB WHERE SHOP_ID = 992301 AND RLB_NUM = :N", "N",
                    ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
        // This is a separate session under another user id, one without the COUNTER privilege.
        ServerFixture.call(ServerFixture.session("USER_ID", new BigDecimal(992399), "OWNER_ID", Global.HQ_ID), TxMode.COMMIT,
                () -> {
            RetailBillHome bills = WaiterFactory.getWaiter(RetailBillHome.class);
            RecordSet[] rlb = DocFixture.structure(bills, 7);
            DocFixture.row(rlb[0], "SHOP_ID", 992301, "PROGRESS", "EX");
            VariantHolder<String> m = new VariantHolder<String>();
            assertFalse(bills.add(null, DocFixture.deltas(rlb), new VariantHolder<Object>(), null, m));
            // The refusal message names the missing privilege and also serves as the assertion
            // text.
            assertTrue(m.value, m.value.contains("COUNTER"));
            TxUnit.setRollback();
            return null;
        });
    }
}
