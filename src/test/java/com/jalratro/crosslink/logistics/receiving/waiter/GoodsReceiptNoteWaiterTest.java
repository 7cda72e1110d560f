/*
 * Runs goods receipt notes through the waiter as a server session would. Each test inserts its own
 * units, warehouses, receipt modes, products and stock rows, and builds a note as record sets. It
 * then calls add, confirm and receive in that order, handing the key that add fills to every later
 * call. Stock figures are read back by SQL after the steps that change them. Every test runs
 * inside ServerFixture.call with TxMode.COMMIT and calls TxUnit.setRollback before returning, so
 * none of the seeded or booked rows remain. The transfer test first delivers goods through the
 * delivery note waiter and ties the receipt to that delivery.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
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
 * A goods receipt note goes add -> confirm -> receive (GoodsReceiptNoteWaiter as the note's frame
 * calls it): receiving puts its quantities on the warehouse's stock on hand, a received note
 * cannot be received again, and reversing the receipt takes them off again. Rolled back.
 */
public class GoodsReceiptNoteWaiterTest {

    @Test
    public void receivingAddsToStock() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // The warehouse gets the PURC receipt mode that the note below names. WAREH_STK starts
            // at 2, so the receipt shows as a change from a non-zero figure.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991201, 'T991201', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991201, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991201, 'PURC', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991201, 'T991201', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991201, 'T991201', 991201)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND) VALUES (991201, 991201, 2)");
            GoodsReceiptNoteHome notes = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            // structure gives the note's record sets; grn[0] takes the header fields and grn[1]
            // the lines.
            RecordSet[] grn = DocFixture.structure(notes, 5);
            DocFixture.row(grn[0], "WAREH_ID", 991201, "RCV_MODE", "PURC", "DELIV_UNIT_ID", 1);
            // One line of 4 pieces at 5, so VAL 20 = 4 × 5, with no tax.
            DocFixture.row(grn[1], "LINE_NUM", 1, "PROD_ID", 991201, "QTY", 4, "FNL_PRICE", 5, "VAL", 20, "TAX", 0);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // add fills key with the new note's key, an array holding the unit id and the note
            // number. That same value identifies the note to confirm, receive and reverseReceive.
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(grn), key, null, m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            DocFixture.ok(m, notes.receive(key.value, null, m));
            // 2 on hand plus the 4 received gives 6.
            assertEquals(6, Sql.number("SELECT STK_ON_HAND FROM WAREH_STK WHERE WAREH_ID = 991201 AND PROD_ID = 991201")
                    .intValue());
            // Called without ok because failure is expected here: a second receive of the already
            // received note must return false.
            assertFalse(notes.receive(key.value, null, m));
            DocFixture.ok(m, notes.reverseReceive(key.value, null, m));
            // Reversing takes the 4 off again: 6 − 4 = 2.
            assertEquals(2, Sql.number("SELECT STK_ON_HAND FROM WAREH_STK WHERE WAREH_ID = 991201 AND PROD_ID = 991201")
                    .intValue());
            // Marks the transaction for rollback, so the COMMIT run keeps none of the rows.
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * A transfer delivered with TRANSFER_STOCK_HOLDER "D" holds its goods on the delivering
     * warehouse; receiving it at the other warehouse releases them, reversing the receipt holds
     * them again.
     */
    @Test
    public void receivingATransferReleasesHeldStock() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The delivering warehouse 991221 has the TRAN delivery mode and 10 on hand with
            // nothing held. The receiving warehouse 991222 has the TRAN and OTHR receipt modes.
            // TRANSFER_STOCK_HOLDER is set to D before any note is made.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991221, 'T991221', 'A'), "
                    + "(991222, 'T991222', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED, NEG_STK) VALUES (991221, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F'), "
                    + "(991222, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (991221, 'TRAN', 'F', 'NN')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991222, 'TRAN', 'F'), (991222, 'OTHR', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991221, 'T991221', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991221, 'T991221', 991221)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(991221, 991221, 10, 0, 0, 0, 0)",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = 'D' WHERE PARM_ID = 'TRANSFER_STOCK_HOLDER'");
            VariantHolder<String> m = new VariantHolder<String>();
            GoodsDeliveryNoteHome gdns = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            RecordSet[] gdn = DocFixture.structure(gdns, 5);
            DocFixture.row(gdn[0], "UNIT_ID", 1, "WAREH_ID", 991221, "DELIV_MODE", "TRAN", "RCV_UNIT_ID", 1,
                    "RCV_WAREH_ID", 991222);
            DocFixture.row(gdn[1], "LINE_NUM", 1, "PROD_ID", 991221, "QTY", 4, "FNL_PRICE", 5, "VAL", 20, "TAX", 0);
            VariantHolder<Object> gdnKey = new VariantHolder<Object>();
            // Unlike the receipt's add, the delivery's add is given a fresh holder instead of null
            // as its fourth argument.
            DocFixture.ok(m, gdns.add(null, DocFixture.deltas(gdn), gdnKey, new VariantHolder<Object>(), m));
            DocFixture.ok(m, gdns.confirm(gdnKey.value, null, m));
            DocFixture.ok(m, gdns.deliver(gdnKey.value, null, m));
            String held = "SELECT QTY_HLDN FROM WAREH_STK WHERE WAREH_ID = 991221 AND PROD_ID = 991221";
            // After delivering 4, the delivering warehouse holds all 4 in QTY_HLDN.
            assertEquals(4, Sql.number(held).intValue());
            GoodsReceiptNoteHome notes = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            RecordSet[] grn = DocFixture.structure(notes, 5);
            // SRC_DOC_NUM is the delivery's number, element 1 of the key its add filled. Together
            // with SRC_DOC_TYPE GDN and unit 1 it ties this receipt to that delivery, and
            // DELIV_WAREH_ID names the warehouse holding the goods.
            DocFixture.row(grn[0], "WAREH_ID", 991222, "RCV_MODE", "TRAN", "DELIV_UNIT_ID", 1, "DELIV_WAREH_ID", 991221,
                    "SRC_DOC_TYPE", "GDN", "SRC_DOC_UNIT_ID", 1, "SRC_DOC_NUM", ((Object[]) gdnKey.value)[1]);
            DocFixture.row(grn[1], "LINE_NUM", 1, "PROD_ID", 991221, "QTY", 4, "FNL_PRICE", 5, "VAL", 20, "TAX", 0);
            VariantHolder<Object> key = new VariantHolder<Object>();
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(grn), key, null, m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            DocFixture.ok(m, notes.receive(key.value, null, m));
            // Summed with COALESCE so the check reads 0 whether the held quantity is zeroed or no
            // row is left.
            assertEquals(0, Sql.number("SELECT COALESCE(SUM(QTY_HLDN), 0) FROM WAREH_STK WHERE WAREH_ID = 991221 "
                    + "AND PROD_ID = 991221").intValue());
            DocFixture.ok(m, notes.reverseReceive(key.value, null, m));
            // Reversing the receipt holds the 4 again on the delivering warehouse.
            assertEquals(4, Sql.number(held).intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /** Stock transactions are numbered per warehouse: a second warehouse's first receipt books too. */
    @Test
    public void secondWarehouseReceives() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Two warehouses with the PURC mode and one product, and no WAREH_STK rows at all, so
            // each receipt books onto a warehouse that starts without a stock row.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991731, 'T991731', 'A'), "
                    + "(991732, 'T991732', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991731, 1, 1, 'A', 'T', 'F', 'F', 'F'), (991732, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991731, 'PURC', 'F'), (991732, 'PURC', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991731, 'T991731', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991731, 'T991731', 991731)");
            GoodsReceiptNoteHome notes = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // The same note of 3 pieces is added, confirmed and received once per warehouse. The
            // second pass is the first receipt of warehouse 991732.
            for (int wareh = 991731; wareh <= 991732; wareh++) {
                RecordSet[] grn = DocFixture.structure(notes, 5);
                DocFixture.row(grn[0], "WAREH_ID", wareh, "RCV_MODE", "PURC", "DELIV_UNIT_ID", 1);
                DocFixture.row(grn[1], "LINE_NUM", 1, "PROD_ID", 991731, "QTY", 3, "FNL_PRICE", 5, "VAL", 15, "TAX", 0);
                VariantHolder<Object> key = new VariantHolder<Object>();
                DocFixture.ok(m, notes.add(null, DocFixture.deltas(grn), key, null, m));
                DocFixture.ok(m, notes.confirm(key.value, null, m));
                DocFixture.ok(m, notes.receive(key.value, null, m));
            }
            // Each warehouse ends with 3, so the sum over both is 3 + 3 = 6.
            assertEquals(6, Sql.number("SELECT SUM(STK_ON_HAND) FROM WAREH_STK WHERE WAREH_ID IN (991731, 991732) "
                    + "AND PROD_ID = 991731").intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
