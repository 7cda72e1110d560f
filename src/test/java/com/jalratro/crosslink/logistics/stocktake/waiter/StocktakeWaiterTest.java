/*
 * Three cases share one shape. Each seeds a stock-keeping warehouse, a class, products and their
 * WAREH_STK rows, then fills the header set (the first of six from DocFixture.structure) with area
 * and product scope 'A' and IS_FRML 'T'. Each then adds the list and confirms it with the key that
 * add returned. The first checks the STT_STK line count and expected total, the second reads the
 * lines back through listStock, and the third back-dates the list before confirming. Each runs in
 * a COMMIT session that requests rollback at the end.
 */
package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A stocktake list goes add -> confirm (StocktakeWaiter as its frame calls it): confirming takes a
 * snapshot of the warehouse's stock, one list line per product. Rolled back.
 */
public class StocktakeWaiterTest {

    @Test
    public void confirmedListHoldsALinePerProduct() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Two products of one class with 5 and 7 on hand, nothing packed or reserved under
            // QTY_AST.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991721, 'T991721', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991721, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991721, 'T991721', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991721, 'T991721A', 991721), "
                    + "(991722, 'T991721B', 991721)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_PCKD, QTY_AST) VALUES "
                    + "(991721, 991721, 5, 0, 0), (991721, 991722, 7, 0, 0)");
            StocktakeHome lists = WaiterFactory.getWaiter(StocktakeHome.class);
            RecordSet[] stt = DocFixture.structure(lists, 6);
            // Every adoption flag on the header is 'F'; the warehouse row itself has STK_ADOPTED
            // 'T'.
            DocFixture.row(stt[0], "WAREH_ID", 991721, "LOC_ADOPTED", "F", "AST_ADOPTED", "F", "BST_ADOPTED", "F",
                    "STT_AREA_SCP", "A", "STT_PROD_SCP", "A", "IS_FRML", "T");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // On success the key holder holds an Object[] whose second element is the list number
            // used below.
            DocFixture.ok(m, lists.add(null, DocFixture.deltas(stt), key, new VariantHolder<Object>(), m));
            // Confirm must follow add and take add's key; it is this step that fills STT_STK.
            DocFixture.ok(m, lists.confirm(key.value, null, m));
            // Expected "2 12": one line for each product, and 5 + 7 = 12 in expected quantity.
            assertEquals("2 12", Sql.string("SELECT CONCAT(COUNT(*), ' ', ROUND(SUM(EXPD_QTY))) FROM STT_STK WHERE UNIT_ID = 1 "
                    + "AND STT_NUM = :N", "N", ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void stockListWithoutOptionsListsTheLines() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Same seed as the first case with separate IDs, so the two cases never share rows.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991731, 'T991731', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991731, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991731, 'T991731', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991731, 'T991731A', 991731), "
                    + "(991732, 'T991731B', 991731)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_PCKD, QTY_AST) VALUES "
                    + "(991731, 991731, 5, 0, 0), (991731, 991732, 7, 0, 0)");
            StocktakeHome lists = WaiterFactory.getWaiter(StocktakeHome.class);
            RecordSet[] stt = DocFixture.structure(lists, 6);
            DocFixture.row(stt[0], "WAREH_ID", 991731, "LOC_ADOPTED", "F", "AST_ADOPTED", "F", "BST_ADOPTED", "F",
                    "STT_AREA_SCP", "A", "STT_PROD_SCP", "A", "IS_FRML", "T");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, lists.add(null, DocFixture.deltas(stt), key, new VariantHolder<Object>(), m));
            // Confirmed before listing, so listStock reads a list whose stock lines already exist.
            DocFixture.ok(m, lists.confirm(key.value, null, m));
            VariantHolder<Object> stock = new VariantHolder<Object>(new TransientRecordSet());
            // Called with null as the second argument, the options the test name refers to.
            DocFixture.ok(m, lists.listStock(key.value, null, stock, m));
            // Two rows, one per seeded product.
            assertEquals(2, ((RecordSet) stock.value).recordCount());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void backDatedListOfAllProductsSkipsLaterBoxMoves() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // One product with 5 on hand and 4 packed, a box holding 4 of it, and a box
            // transaction of quantity 1 dated today.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991104, 'T991104', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991104, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991104, 'T991104', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991104, 'T991104', 991104)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_PCKD, QTY_AST) VALUES (991104, 991104, 5, 4, 0)",
                    "INSERT INTO BOX (BOX_CODE, BXI_ENABLED) VALUES ('T991104', 'F')",
                    "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, PROD_ID, QTY) VALUES ('T991104', 1, 991104, 4)",
                    "INSERT INTO WAREH_BST_TX (WAREH_ID, WAREH_BST_TX_ID, BOX_CODE, FSCL_DATE, TX_QTY) "
                    + "VALUES (991104, 991104, 'T991104', CURDATE(), 1)");
            StocktakeHome lists = WaiterFactory.getWaiter(StocktakeHome.class);
            RecordSet[] stt = DocFixture.structure(lists, 6);
            DocFixture.row(stt[0], "WAREH_ID", 991104, "LOC_ADOPTED", "F", "AST_ADOPTED", "F", "BST_ADOPTED", "F",
                    "STT_AREA_SCP", "A", "STT_PROD_SCP", "A", "IS_FRML", "T");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, lists.add(null, DocFixture.deltas(stt), key, new VariantHolder<Object>(), m));
            // The list number, the second element of the key.
            Object num = ((Object[]) key.value)[1];
            // Must come after add, which creates the STT row, and before confirm. It dates the
            // list yesterday, so the box transaction dated today is later than the list.
            Sql.update("UPDATE STT SET FSCL_DATE = CURDATE() - INTERVAL 1 DAY WHERE UNIT_ID = 1 AND STT_NUM = :N", "N", num);
            DocFixture.ok(m, lists.confirm(key.value, null, m));
            // 5 equals the seeded on-hand quantity, so neither the packed 4 nor the box
            // transaction dated today changes the expected quantity.
            assertEquals("5", Sql.string("SELECT ROUND(EXPD_QTY) FROM STT_STK WHERE UNIT_ID = 1 AND STT_NUM = :N", "N", num));
            TxUnit.setRollback();
            return null;
        });
    }
}
