/*
 * Seeds a shop, a shared class priced 1 with two products holding 2 each, and quantity and value
 * limits keyed on the class code. It then runs both warning homes' examine over the two products
 * and requires each call to succeed.
 */
package com.jalratro.crosslink.retail.monitor.waiter;

import com.jalratro.crosslink.retail.monitor.homeintf.ShopStockQuantityWarningHome;
import com.jalratro.crosslink.retail.monitor.homeintf.ShopStockValueWarningHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;

/**
 * Shop stock warnings with product properties configured: two source products of one class, each 2 on hand, make
 * 4 of the class (worth 4) under the limits of 5, so neither examine warns. Rolled back.
 */
public class ShopStockWarningWaiterTest {

    @Test
    public void classStockIsCountedOnce() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // LST_PRICE 1 makes value equal quantity: 2 + 2 = 4 units worth 4, both under the
            // maximum of 5. Counting the class stock once per product would give 8 and exceed it.
            // The parameter update maps PROD_PROP_1 to the class code, which the control rows give
            // as T991781.
            DocFixture.sql("INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (991781, 1, 'A', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (991781, 1, 'T991781')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED, LST_PRICE) VALUES (991781, "
                    + "'T991781', 'T991781', 'A', 'T', 1)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(991781, 'T991781', 991781, 0, 0, 'E1', 'F'), (991782, 'T991782', 991781, 0, 0, 'E2', 'F')",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD, QTY_IN_TRAN) "
                    + "VALUES (991781, 991781, 2, 0, 0, 0, 0, 0), (991781, 991782, 2, 0, 0, 0, 0, 0)",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = 'PROD_PROP_1=PROD_CLS_CODE' WHERE PARM_ID IN "
                    + "('SHOP_STOCK_QUANTITY_CONTROL_FIELDS', 'SHOP_STOCK_VALUE_CONTROL_FIELDS')",
                    "INSERT INTO SHOP_STK_Q_CTRL (UNIT_ID, SHOP_PROP_1, SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3, MAX_QTY, "
                    + "MIN_QTY) VALUES (1, '*', '*', 'T991781', '*', '*', 5, 0)",
                    "INSERT INTO SHOP_STK_V_CTRL (UNIT_ID, SHOP_PROP_1, SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3, MAX_VAL, "
                    + "MIN_VAL) VALUES (1, '*', '*', 'T991781', '*', '*', 5, 0)");
            // examine takes the source as SQL text that selects the two product ids.
            String source = "SELECT PROD_ID FROM PRODUCT WHERE PROD_ID IN (991781, 991782)";
            VariantHolder<String> m = new VariantHolder<String>();
            // Both calls get the same arguments, each with a fresh empty transient record set as
            // its result holder.
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopStockQuantityWarningHome.class).examine(new BigDecimal(991781),
                    source, "UP", "", new VariantHolder<Object>(new TransientRecordSet()), m));
            // The value check runs over the same products and limits as the quantity check above.
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopStockValueWarningHome.class).examine(new BigDecimal(991781),
                    source, "UP", "", new VariantHolder<Object>(new TransientRecordSet()), m));
            TxUnit.setRollback();
            return null;
        });
    }
}
