/*
 * Exercises the invoice waiter the way its frame does. Each invoice is built as record-set deltas,
 * then taken through add, confirm and check by a shared helper. The tests then check totals or
 * posting with plain SQL reads in the same transaction. Each test runs in one COMMIT-mode
 * transaction under an SA session on the HQ owner and marks it for rollback at the end.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceHome;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * An invoice of delivery notes goes add -> confirm -> check -> post (InvoiceWaiter as its frame
 * calls it): its totals are the sums of its lines, and posting uses up the notes' invoice quota;
 * an invoice beyond what is left of the quota cannot be posted. Rolled back.
 */
public class InvoiceWaiterTest {

    @Test
    public void postingUsesTheInvoiceQuota() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Delivery note T990602 gets a quota of 100 with nothing used. The first invoice, of
            // 60, leaves 100 − 60 = 40, so the second, of 50, is over what remains.
            DocFixture.sql("INSERT INTO INV_QTA (UNIT_ID, STB_UNIT_ID, STB_NUM, INV_QTA, USED_QTA, CLOSED) VALUES "
                    + "(1, 1, 'T990602', 100, 0, 'F')");
            InvoiceHome invoices = WaiterFactory.getWaiter(InvoiceHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            Object key = invoice(invoices, m, 60);
            // The key returned by add is an Object[] whose element 1 is the invoice number used in
            // the queries.
            assertEquals(60, Sql.number("SELECT TTL_INV_VAL FROM INV WHERE UNIT_ID = 1 AND INV_NUM = :N", "N",
                    ((Object[]) key)[1]).intValue());
            DocFixture.ok(m, invoices.post(key, null, m));
            assertEquals(60, Sql.number("SELECT USED_QTA FROM INV_QTA WHERE UNIT_ID = 1 AND STB_NUM = 'T990602'").intValue());
            // An over-quota invoice still passes add, confirm and check inside the helper. Only
            // post refuses it, by returning false rather than throwing.
            assertFalse(invoices.post(invoice(invoices, m, 50), null, m));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void confirmingKeepsTheDeductionsOffTheTotals() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // A product whose class id equals its own id, and a delivery note line of that product
            // with value 100.
            DocFixture.sql("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990603, 'T990603', 990603)",
                    "INSERT INTO STB_DTL (UNIT_ID, STB_NUM, LINE_NUM, PROD_ID, QTY, VAL) VALUES (1, 'T990603', 1, 990603, 1, 100)");
            InvoiceHome invoices = WaiterFactory.getWaiter(InvoiceHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // The waiter takes five record sets. This test fills sets 0, 2 and 4, while the helper
            // below fills 0 and 1.
            RecordSet[] inv = DocFixture.structure(invoices, 5);
            DocFixture.row(inv[0], "VENDEE_ID", 1, "INV_DTL_TYPE", "PC", "INV_TYPE", "N", "TAX_RATE", 0);
            DocFixture.row(inv[2], "LINE_NUM", 1, "DDT_VAL", 10, "BILL_VAL", 10, "ADJ_VAL", 0, "TAX", 1);
            DocFixture.row(inv[4], "STB_UNIT_ID", 1, "STB_NUM", "T990603", "PROD_CLS_ID", 990603, "QTY", 1, "SELL_VAL", 100,
                    "INV_VAL", 90, "BILL_VAL", 90, "ADJ_VAL", 0, "TAX", 0);
            VariantHolder<Object> key = new VariantHolder<Object>();
            DocFixture.ok(m, invoices.add(null, DocFixture.deltas(inv), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, invoices.confirm(key.value, null, m));
            Object num = ((Object[]) key.value)[1];
            // The line bills 90 and the deduction in set 2 has value 10 and tax 1. The bill total
            // stays 90, with no 10 taken off. The tax total is the line's tax 0 minus the
            // deduction's 1, which is −1.
            assertEquals(90, Sql.number("SELECT TTL_BILL_VAL FROM INV WHERE UNIT_ID = 1 AND INV_NUM = :N", "N", num).intValue());
            assertEquals(-1, Sql.number("SELECT TTL_TAX FROM INV WHERE UNIT_ID = 1 AND INV_NUM = :N", "N", num).intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /** A checked invoice of the value on delivery note T990602. */
    private static Object invoice(InvoiceHome invoices, VariantHolder<String> m, int value) throws Exception {
        // Set 0 is the header with detail type SB. Set 1 is one line drawing the given value from
        // note T990602, with sell, invoice and bill values all equal to it.
        RecordSet[] inv = DocFixture.structure(invoices, 5);
        DocFixture.row(inv[0], "VENDEE_ID", 1, "INV_DTL_TYPE", "SB", "INV_TYPE", "N");
        DocFixture.row(inv[1], "STB_UNIT_ID", 1, "STB_NUM", "T990602", "SELL_VAL", value, "INV_VAL", value, "BILL_VAL",
                value, "ADJ_VAL", 0, "TAX", 0);
        VariantHolder<Object> key = new VariantHolder<Object>();
        DocFixture.ok(m, invoices.add(null, DocFixture.deltas(inv), key, new VariantHolder<Object>(), m));
        DocFixture.ok(m, invoices.confirm(key.value, null, m));
        // Each step must succeed, or DocFixture.ok fails the test. The key comes back checked and
        // ready to post.
        DocFixture.ok(m, invoices.check(key.value, null, m));
        return key.value;
    }
}
