/*
 * Drives one stock adjustment note through the server-side waiter inside a single session call and
 * checks how it changes WAREH_STK. The seed rows give one warehouse two stock-kept products, each
 * with 5 on hand. The note is built as a four-set record structure and added, then confirmed,
 * checked and posted, each step using the key that add fills in. Every step's result goes through
 * DocFixture.ok with the shared message holder. The call runs in commit mode, but
 * TxUnit.setRollback at the end marks it for rollback.
 */
package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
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
 * A stock adjustment note goes add -> confirm -> check -> post (StockAdjustmentNoteWaiter as its
 * frame calls it): posting corrects the warehouse's stock on hand by its lines, a surplus up and a
 * shortage down, and a posted note cannot be posted again. Rolled back.
 */
public class StockAdjustmentNoteWaiterTest {

    @Test
    public void postingCorrectsTheStock() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991211, 'T991211', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED, NEG_STK) VALUES (991211, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991211, 'T991211', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991211, 'T991211A', 991211), "
                    + "(991212, 'T991211B', 991211)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(991211, 991211, 5, 0, 0, 0, 0), (991211, 991212, 5, 0, 0, 0, 0)",
                    "INSERT INTO TPL (RETAILER_ID, SHOP_ID, TP_TYPE, PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE) VALUES "
                    + "(1, 0, 'PB', 991211, 10, 1, 10)");
            StockAdjustmentNoteHome notes = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
            RecordSet[] san = DocFixture.structure(notes, 4);
            DocFixture.row(san[0], "WAREH_ID", 991211, "STK_FORM", "BN", "LOC_ADOPTED", "F");
            DocFixture.row(san[1], "LINE_NUM", 1, "PROD_ID", 991211, "QTY", 3);
            DocFixture.row(san[1], "LINE_NUM", 2, "PROD_ID", 991212, "QTY", -2);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // add writes the new note's key into key. Confirm, check and post all take key.value,
            // so add must run first and the steps must keep this order.
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(san), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            DocFixture.ok(m, notes.check(key.value, null, m));
            DocFixture.ok(m, notes.post(key.value, null, m));
            // Worked: 5 + 3 = 8 for the first product and 5 - 2 = 3 for the second. ROUND drops
            // the decimal scale, so the concatenation reads exactly 8/3.
            assertEquals("8/3", Sql.string("SELECT CONCAT(ROUND(A.STK_ON_HAND), '/', ROUND(B.STK_ON_HAND)) FROM WAREH_STK A, "
                    + "WAREH_STK B WHERE A.WAREH_ID = 991211 AND A.PROD_ID = 991211 AND B.WAREH_ID = 991211 AND B.PROD_ID = 991212"));
            // A second post of the same, already posted note must return false, and any message
            // goes into m.
            assertFalse(notes.post(key.value, null, m));
            // Marks the transaction for rollback, so the COMMIT mode passed above leaves no seed
            // or note rows behind.
            TxUnit.setRollback();
            return null;
        });
    }
}
