/*
 * Adds one shop of type D through the shop home with a null key. It then reads back by SQL the
 * unit code of the warehouse whose id equals the new shop key and expects T992401. The join only
 * yields a row when both the warehouse and its SYS_UNIT row exist under that id.
 */
package com.jalratro.crosslink.retail.document.waiter;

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

import static org.junit.Assert.assertEquals;

/**
 * A new shop (ShopWaiter.add with no key, as the shop screen saves it) gets a new unit and its
 * warehouse under the same id. Rolled back.
 */
public class ShopWaiterTest {

    @Test
    public void newShopGetsItsWarehouse() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "USER_CODE", "SA"),
                TxMode.COMMIT, () -> {
            ShopHome shops = WaiterFactory.getWaiter(ShopHome.class);
            RecordSet[] shop = DocFixture.structure(shops, 8);
            DocFixture.row(shop[0], "SHOP_NUM", "T992401", "SHOP_CODE", "T992401", "SHOP_NAME", "Test shop",
                    "SHOP_STATUS", "A", "SHOP_TYPE", "D");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // The new id comes back in key, and the second holder passed to add is not read.
            DocFixture.ok(m, shops.add(null, DocFixture.deltas(shop), key, new VariantHolder<Object>(), m));
            // The expected unit code is the shop code T992401, which is also the shop number given
            // above.
            assertEquals("T992401", Sql.string("SELECT B.UNIT_CODE FROM WAREH A INNER JOIN SYS_UNIT B "
                    + "ON (A.WAREH_ID = B.UNIT_ID) WHERE A.WAREH_ID = :ID", "ID", (BigDecimal) key.value));
            TxUnit.setRollback();
            return null;
        });
    }
}
