package com.jalratro.crosslink.retail.restock.waiter;

import com.jalratro.crosslink.retail.restock.homeintf.ShopRestockHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * Shop restock to the best stock, with the shipped warehouse stock limit category: a shop whose
 * warehouse category has a global limit of 5 on a product it holds 2 of is offered 3. Rolled back.
 */
public class ShopRestockWaiterTest {

    @Test
    public void refreshOffersTheCategoryShortfall() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_PROP, WAREH_STATUS) VALUES (991771, 1, 'T17B', 'A')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (991771, 1, 'A', 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME) VALUES (991771, 'T991771', 'T991771')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(991771, 'T991771', 991771, 0, 0, 'E1', 'F')",
                    "INSERT INTO CAT_STK_LMT (UNIT_ID, CAT_ID, PROD_ID, MIN_STK, MAX_STK, BEST_STK) VALUES (0, 'T17B', 991771, 1, 9, 5)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD, QTY_IN_TRAN) "
                    + "VALUES (991771, 991771, 2, 0, 0, 0, 0, 0)");
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("SHOP_ID", new java.math.BigDecimal(991771));
            criteria.put("MODE", "BEST_STK");
            criteria.put("FROM_DATE", new Date());
            criteria.put("TO_DATE", new Date());
            VariantHolder<Object> preview = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopRestockHome.class).refresh(criteria, null,
                    new VariantHolder<Object>(new HashMap<String, Object>()), preview, m));
            RecordSet rows = (RecordSet) preview.value;
            assertEquals(1, rows.recordCount());
            assertEquals(3, rows.getRecord(0).getField("RST_QTY").getNumber().intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
