package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.DepartmentStoreBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleJobHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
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
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * Department store bill (DepartmentStoreBillWaiter as DepartmentStoreBillFrame calls it): over a
 * shop's executed counter bill and its settlement, the bill lists the sold lines and the settled
 * retail delivery of the period. Rolled back.
 */
public class DepartmentStoreBillWaiterTest {

    @Test
    public void settledShopIsBilled() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "USER_CODE", "SA"),
                TxMode.COMMIT, () -> {
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992471, 'T992471')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992471, 'T992471', 992471)");
            ShopHome shops = WaiterFactory.getWaiter(ShopHome.class);
            RecordSet[] shop = DocFixture.structure(shops, 8);
            DocFixture.row(shop[0], "SHOP_NUM", "T992471", "SHOP_CODE", "T992471", "SHOP_NAME", "Test shop",
                    "SHOP_STATUS", "A", "SHOP_TYPE", "SS");
            VariantHolder<Object> shopKey = new VariantHolder<Object>();
            DocFixture.ok(m, shops.add(null, DocFixture.deltas(shop), shopKey, new VariantHolder<Object>(), m));
            BigDecimal shopId = (BigDecimal) shopKey.value;
            Sql.update("UPDATE SHOP SET FSCL_DATE = CURRENT_DATE - INTERVAL 1 DAY WHERE SHOP_ID = :ID", "ID", shopId);
            RetailBillHome bills = WaiterFactory.getWaiter(RetailBillHome.class);
            RecordSet[] sold = DocFixture.structure(bills, 7);
            DocFixture.row(sold[0], "SHOP_ID", shopId, "RLB_KIND", "S", "PROGRESS", "EX", "TTL_QTY", 2, "TTL_VAL", 20);
            DocFixture.row(sold[1], "LINE_NUM", 1, "PROD_ID", 992471, "QTY", 2, "UNIT_PRICE", 10, "VAL", 20);
            DocFixture.ok(m, bills.add(null, DocFixture.deltas(sold), new VariantHolder<Object>(), null, m));
            DocFixture.ok(m, ((ShopSettleJobHome) WaiterFactory.getWaiter(ShopSettleJobHome.class)).execute(shopId, m));

            DepartmentStoreBillHome dsb = WaiterFactory.getWaiter(DepartmentStoreBillHome.class);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("FROM_DATE", new Date(System.currentTimeMillis() - 2L * 86400000L));
            params.put("TO_DATE", new Date());
            VariantHolder<Object> lists = new VariantHolder<Object>(new RecordSet[] {new RecordSet(), new RecordSet(),
                    new RecordSet()});
            DocFixture.ok(m, dsb.bill(shopId, params, lists, m));
            RecordSet[] listed = (RecordSet[]) lists.value;
            assertEquals(2, listed[0].getRecord(0).getField("QTY").getNumber().intValue());
            assertEquals(2, listed[1].getRecord(0).getField("QTY").getNumber().intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
