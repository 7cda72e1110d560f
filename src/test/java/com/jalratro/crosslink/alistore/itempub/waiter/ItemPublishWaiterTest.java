package com.jalratro.crosslink.alistore.itempub.waiter;

import com.jalratro.crosslink.alistore.itempub.homeintf.ItemPublishHome;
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

import java.util.Map;

import standin.taobaotop.TopServer;

import static org.junit.Assert.assertEquals;

/**
 * The rows of ItemPublishFrame published (ItemPublishWaiter.itemPublish, as the frame calls it)
 * reach the TOP stand-in as taobao.item.add, signed with the app secret of ALISTORE_SETTING. Rolled back.
 */
public class ItemPublishWaiterTest {

    @Test
    public void productClassIsPublished() throws Exception {
        // Port 0 picks a free port; the setting written below names that port, app key T991871 and
        // its secret.
        TopServer top = new TopServer(0, "T991871", "secret");
        top.start();
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                DocFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'URL=http://localhost:" + top.getPort()
                        + "/router/rest;APP_KEY=T991871;APP_SECRET=secret;SESSION=s' WHERE PARM_ID = 'ALISTORE_SETTING'",
                        "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME) VALUES (991871, 'T991871', 'Shirt')");
                // Selects the product class and adds the frame's other columns as bound parameters
                // under their column aliases, so CAT_ID 50010, SUB_TITLE, SALE_PRICE 99.50 and
                // OPR_TYPE STORE reach the waiter.
                RecordSet rows = Sql.load(null, "SELECT PROD_CLS_ID, PROD_CLS_CODE, :CAT_ID AS CAT_ID, PROD_NAME AS TITLE, "
                        + ":SUB_TITLE AS SUB_TITLE, PROD_NAME AS DESCRIPTION, :PRICE AS SALE_PRICE, PROD_CLS_CODE AS BARCODE, "
                        + ":OPR_TYPE AS OPR_TYPE FROM PROD_CLS WHERE PROD_CLS_ID = 991871",
                        "CAT_ID", "50010", "SUB_TITLE", "Cotton", "PRICE", new java.math.BigDecimal("99.50"), "OPR_TYPE", "STORE");
                VariantHolder<String> m = new VariantHolder<String>();
                VariantHolder<Object> published = new VariantHolder<Object>();
                DocFixture.ok(m, WaiterFactory.getWaiter(ItemPublishHome.class).itemPublish(null, rows, published, m));
                Map<String, String> item = top.getReceived("taobao.item.add").get(0);
                // TITLE is PROD_NAME Shirt, outer_id is the class code, and OPR_TYPE STORE is
                // expected to arrive as approve_status instock.
                assertEquals("Shirt 99.50 T991871 instock", item.get("title") + " " + item.get("price") + " "
                        + item.get("outer_id") + " " + item.get("approve_status"));
                // Marks the call for rollback after the checks, so nothing it wrote stays.
                TxUnit.setRollback();
                return null;
            });
        } finally {
            top.stop();
        }
    }
}
