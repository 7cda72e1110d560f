/*
 * Seeds a customer order and its delivery order directly in the database. The warehouse is stocked
 * and has delivery mode RETL, and an RCC row links it to the shop. The delivery is generated
 * through the scattered order delivery waiter with progress CN. The courier receipt and the
 * delivery note are found afterwards through CRR_DOC and STB_DOC by the source document CDO
 * 'T99226'. The receipt is confirmed, checked and packed in that order. The order is then expected
 * at HO with 2 delivered, and delivering the note moves it to DD.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.ScatteredOrderDeliverHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A customer delivery order to be sent by courier is delivered from the scattered order delivery
 * screen: its courier receipt is packed, which hands the order over with the quantities its
 * delivery note holds, and the note is delivered. Rolled back.
 */
public class CourierReceiptWaiterTest {

    @Test
    public void packedReceiptHandsTheOrderOver() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Warehouse 992261 has 5 on hand with QTY_CMTD 2, matching the order line's 2 units,
            // and shop 992262 is tied to it through RCC 'T99226' with RT_SITE 'WH'. CUO and CDO
            // share number 'T99226' with totals 2 and 10, from one line of 2 at price 5. Nothing
            // is delivered yet, and the CDO starts at progress CK.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES "
                    + "(992261, 'T992261', 'T992261', 'A'), (992262, 'T992262', 'T992262', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992261, 1, 'T992261', 'F'), "
                    + "(992262, 1, 'T992262', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992261, 1, 'WH'), (992262, 1, 'SH')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (992261, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (992261, 'RETL', 'F', 'NN')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (992262, 1, 'A', 'A')",
                    "INSERT INTO RCC (RCC_ID, RCC_NAME, OWNER_ID, RT_SITE) VALUES ('T99226', 'T99226', 1, 'WH')",
                    "INSERT INTO RCC_SHOP (RCC_ID, SHOP_ID) VALUES ('T99226', 992262)",
                    "INSERT INTO RCC_WAREH (RCC_ID, WAREH_ID, STK_PUBL_RATE) VALUES ('T99226', 992261, 1)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, LST_PRICE) VALUES "
                    + "(992261, 'T992261', 'T992261', 'T', 0, 5)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(992261, 'T992261', 992261, 0, 0, 'E1', 'F')",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(992261, 992261, 5, 0, 0, 2, 0)",
                    "INSERT INTO CUO (CUO_NUM, DOC_DATE, UNIT_ID, SHOP_ID, RCC_ID, ALLOC_INVD, DELIV_WAY, TTL_QTY, TTL_VAL, "
                    + "TTL_DELIV_QTY, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED, CLOSED, AUTO_ADM) VALUES ('T99226', CURRENT_DATE, 1, "
                    + "992262, 'T99226', 'F', 'D', 2, 10, 0, 'AD', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO CUO_DTL (CUO_NUM, PROD_ID, LINE_NUM, UNIT_PRICE, DISC_RATE, FNL_PRICE, QTY, VAL, DELIV_QTY, RPL_QTY) "
                    + "VALUES ('T99226', 992261, 1, 5, 1, 5, 2, 10, 0, 0)",
                    "INSERT INTO CDO (CDO_NUM, CUO_NUM, DOC_DATE, DELIV_UNIT_ID, DELIV_WAREH_ID, DELIV_FSCL_UNIT_ID, DELIV_WAY, "
                    + "TTL_QTY, TTL_VAL, TTL_DELIV_QTY, TTL_DELIV_VAL, TTL_RTN_QTY, TTL_RTN_VAL, PROGRESS, EFFECTIVE, SUSPENDED, "
                    + "CANCELLED, FCH_CNCLD, OPR_ID) VALUES ('T99226', 'T99226', CURRENT_DATE, 1, 992261, 1, 'D', 2, 10, 0, 0, 0, 0, "
                    + "'CK', 'T', 'F', 'F', 'F', 1)",
                    "INSERT INTO CDO_DTL (CDO_NUM, PROD_ID, LINE_NUM, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, VAL) VALUES "
                    + "('T99226', 992261, 1, 2, 5, 1, 5, 10)");
            VariantHolder<String> m = new VariantHolder<String>();
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("WAREH_ID", new BigDecimal(992261));
            // CN is the progress asked for on generation; gdn is filled but never read, because
            // the note is found by its source below.
            options.put("PROGRESS", "CN");
            VariantHolder<Object> gdn = new VariantHolder<Object>();
            DocFixture.ok(m, WaiterFactory.getWaiter(ScatteredOrderDeliverHome.class).generate("CDO", new String[] {"T99226"},
                    options, gdn, m));
            CourierReceiptHome receipts = WaiterFactory.getWaiter(CourierReceiptHome.class);
            // The receipt number is looked up by source type and number rather than taken from the
            // generate output.
            String crr = Sql.string("SELECT CRR_NUM FROM CRR_DOC WHERE SRC_DOC_TYPE = 'CDO' AND SRC_DOC_NUM = 'T99226'");
            // Confirm, check and pack run in this order, and the test checks no state between
            // them.
            DocFixture.ok(m, receipts.confirm(crr, null, m));
            DocFixture.ok(m, receipts.check(crr, null, m));
            DocFixture.ok(m, receipts.pack(crr, null, m));
            // After pack alone, the order is expected at HO with the line's DELIV_QTY equal to the
            // full 2 units; the CAST renders that quantity as an integer for the comparison.
            assertEquals("HO 2", Sql.string("SELECT CONCAT(A.PROGRESS, ' ', CAST(B.DELIV_QTY AS INTEGER)) FROM CDO A INNER JOIN "
                    + "CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM) WHERE A.CDO_NUM = 'T99226'"));
            // The delivery note number is found through STB_DOC by the same source document.
            String note = Sql.string("SELECT STB_NUM FROM STB_DOC WHERE SRC_DOC_TYPE = 'CDO' AND SRC_DOC_NUM = 'T99226'");
            DocFixture.ok(m, WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class).deliver(new Object[] {Global.HQ_ID, note},
                    null, m));
            // Delivering the note moves the order from HO to DD.
            assertEquals("DD", Sql.string("SELECT PROGRESS FROM CDO WHERE CDO_NUM = 'T99226'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
