/*
 * Builds a department-store shop end to end in one session. Raw SQL seeds a product, seeds unit
 * 992672 as company, partner and vendee, and switches on quota control. The shop home adds the
 * shop, the retail bill home saves an executed sale, and the settle job runs. The department store
 * bill home then bills a date window and issues an invoice from the listed quota row. The invoice
 * home confirms, checks and posts it in that order, and one SQL query asserts vendee, total and
 * used quota.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceHome;
import com.jalratro.crosslink.retail.counter.homeintf.DepartmentStoreBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleJobHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * Department store bill (DepartmentStoreBillWaiter as DepartmentStoreBillFrame calls it) of a shop
 * in a department store (IS_CMS, CMS_UNIT_ID), invoice quotas kept (INVOICE_QUOTA_CONTROL): over the
 * shop's executed counter bill and its settlement (a sale to the store), the bill lists the sold
 * lines and the settlement's quota; the invoice generated from it goes to the store and, posted,
 * uses the quota. Rolled back.
 */
public class DepartmentStoreBillWaiterTest {

    @Test
    public void settledShopIsBilled() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "USER_CODE", "SA"),
                TxMode.COMMIT, () -> {
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992671, 'T992671')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992671, 'T992671', 992671)",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992672, 'T992672', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992672, 1, 'T992672')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992672)",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992672, 1, 'A')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992672, 1, 'A')",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'INVOICE_QUOTA_CONTROL'");
            ShopHome shops = WaiterFactory.getWaiter(ShopHome.class);
            // DocFixture.structure builds the shop document's record sets, and only shop[0], the
            // header, gets a row.
            RecordSet[] shop = DocFixture.structure(shops, 8);
            // CMS_UNIT_ID points the shop at unit 992672, so the SQL seeding above must run before
            // this add.
            DocFixture.row(shop[0], "SHOP_NUM", "T992671", "SHOP_CODE", "T992671", "SHOP_NAME", "Test shop",
                    "SHOP_STATUS", "A", "SHOP_TYPE", "SS", "IS_CMS", "T", "CMS_UNIT_ID", 992672);
            VariantHolder<Object> shopKey = new VariantHolder<Object>();
            DocFixture.ok(m, shops.add(null, DocFixture.deltas(shop), shopKey, new VariantHolder<Object>(), m));
            // The add hands the new shop's id back in shopKey as a BigDecimal, and every later
            // call uses it.
            BigDecimal shopId = (BigDecimal) shopKey.value;
            // Moving the fiscal date back one day gives the settle job a past day to settle.
            Sql.update("UPDATE SHOP SET FSCL_DATE = CURRENT_DATE - INTERVAL 1 DAY WHERE SHOP_ID = :ID", "ID", shopId);
            RetailBillHome bills = WaiterFactory.getWaiter(RetailBillHome.class);
            RecordSet[] sold = DocFixture.structure(bills, 7);
            // This sale bill is already executed, and its header totals of 2 and 20 agree with its
            // one line: 2 at 10 makes 20.
            DocFixture.row(sold[0], "SHOP_ID", shopId, "RLB_KIND", "S", "PROGRESS", "EX", "TTL_QTY", 2, "TTL_VAL", 20);
            DocFixture.row(sold[1], "LINE_NUM", 1, "PROD_ID", 992671, "QTY", 2, "UNIT_PRICE", 10, "VAL", 20);
            DocFixture.ok(m, bills.add(null, DocFixture.deltas(sold), new VariantHolder<Object>(), null, m));
            // The settle job must run before billing, because the bill is drawn over the shop's
            // settlement.
            DocFixture.ok(m, ((ShopSettleJobHome) WaiterFactory.getWaiter(ShopSettleJobHome.class)).execute(shopId, m));

            DepartmentStoreBillHome dsb = WaiterFactory.getWaiter(DepartmentStoreBillHome.class);
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The window starts two days back (2 × 86400000 ms) and ends now, so it covers
            // yesterday's fiscal date.
            params.put("FROM_DATE", new Date(System.currentTimeMillis() - 2L * 86400000L));
            params.put("TO_DATE", new Date());
            // bill fills the three supplied record sets in place; the test reads the first (sold
            // lines) and the third (quota), and leaves the second unread.
            VariantHolder<Object> lists = new VariantHolder<Object>(new RecordSet[] {new RecordSet(), new RecordSet(),
                    new RecordSet()});
            DocFixture.ok(m, dsb.bill(shopId, params, lists, m));
            RecordSet[] listed = (RecordSet[]) lists.value;
            // The first listed line carries the quantity 2 sold above.
            assertEquals(2, listed[0].getRecord(0).getField("QTY").getNumber().intValue());
            assertEquals(1, listed[2].recordCount());
            RecordSet quota = listed[2];
            RecordSet selected = new RecordSet();
            // The selection gets a fresh format whose fields carry the INV_STB. prefix. Its row
            // copies the quota's unit and number and states 20 sold at rate 1 with no tax.
            for (String c : new String[] {"STB_UNIT_ID", "STB_NUM", "SELL_VAL", "DISC_RATE", "INV_VAL", "TAX"}) {
                selected.getFormat().appendField(new RecordFieldFormat("INV_STB." + c));
            }
            DocFixture.row(selected, "STB_UNIT_ID", quota.getRecord(0).getField("STB_UNIT_ID").getNumber(), "STB_NUM",
                    quota.getRecord(0).getField("STB_NUM").getString(), "SELL_VAL", 20, "DISC_RATE", 1, "INV_VAL", 20, "TAX", 0);
            // issue reads the store unit and a zero tax rate from the same params map that already
            // holds the dates.
            params.put("CMS_UNIT_ID", new BigDecimal(992672));
            params.put("TAX_RATE", BigDecimal.ZERO);
            VariantHolder<Object> invoice = new VariantHolder<Object>();
            DocFixture.ok(m, dsb.issue(shopId, params, new RecordSet[] {selected, new RecordSet()}, invoice, m));
            InvoiceHome invoices = WaiterFactory.getWaiter(InvoiceHome.class);
            // Confirm, check and post run in this order on the key that issue returned, and the
            // quota counts as used only once the post is done.
            DocFixture.ok(m, invoices.confirm(invoice.value, null, m));
            DocFixture.ok(m, invoices.check(invoice.value, null, m));
            DocFixture.ok(m, invoices.post(invoice.value, null, m));
            // One string checks three facts: vendee 992672, invoice total 20 and used quota 20.
            // The invoice number is element 1 of the invoice key.
            assertEquals("992672 20 20", Sql.string("SELECT CONCAT(A.VENDEE_ID, ' ', ROUND(A.TTL_INV_VAL), ' ', ROUND(B.USED_QTA)) "
                    + "FROM INV A, INV_QTA B WHERE A.UNIT_ID = 1 AND A.INV_NUM = :N AND B.STB_NUM = :S", "N",
                    ((Object[]) invoice.value)[1], "S", quota.getRecord(0).getField("STB_NUM").getString()));
            TxUnit.setRollback();
            return null;
        });
    }
}
