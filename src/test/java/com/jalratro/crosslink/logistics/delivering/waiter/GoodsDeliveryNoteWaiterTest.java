/*
 * Drives the delivery note waiter on the server in two scenarios, each in its own session with the
 * transaction marked for rollback at the end. The first seeds 10 units in a warehouse without
 * negative stock and uses note to add and confirm notes for 4 and 7 units. Delivering the first
 * leaves 6, delivering it again fails, and delivering 7 against 6 fails with T991202:-1 in the
 * message. The second builds a note by hand, reads it back and edits its remarks. It sends that
 * change as a delta, confirms and delivers the note, then checks the quantity in transit at
 * warehouse 1.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A goods delivery note goes add -> confirm -> deliver (GoodsDeliveryNoteWaiter as the note's
 * frame calls it): delivering takes its quantities off the warehouse's stock on hand, a delivered
 * note cannot be delivered again, and a warehouse without negative stock refuses to deliver more
 * than it holds. Rolled back.
 */
public class GoodsDeliveryNoteWaiterTest {

    @Test
    public void deliveringTakesFromStock() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Unit 991203 gets a COMPANY row so note can use it as the receiving customer. NEG_STK
            // 'F' on warehouse 991202 is what makes the oversized delivery fail, and stock on hand
            // starts at 10.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991202, 'T991202', 'A'), (991203, 'T991203', 'A')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (991203)",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED, NEG_STK) VALUES (991202, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (991202, 'SELL', 'F', 'NN')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991202, 'T991202', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991202, 'T991202', 991202)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(991202, 991202, 10, 0, 0, 0, 0)");
            GoodsDeliveryNoteHome notes = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // note adds and confirms a note for 4 units and returns its key.
            Object key = note(notes, m, 4);
            // Stock on hand drops from 10 by the delivered 4 to 6.
            DocFixture.ok(m, notes.deliver(key, null, m));
            assertEquals(6, Sql.number("SELECT STK_ON_HAND FROM WAREH_STK WHERE WAREH_ID = 991202 AND PROD_ID = 991202")
                    .intValue());
            // A second deliver of the same note must return false; it is not wrapped in ok because
            // failure is expected, and m now holds the refusal.
            assertFalse(notes.deliver(key, null, m));
            // The new note for 7 still passes add and confirm inside note; only deliver fails,
            // since 7 exceeds the 6 left and negative stock is off.
            assertFalse(notes.deliver(note(notes, m, 7), null, m));
            // m also serves as the assertion message; the expected -1 is 6 minus 7.
            assertTrue(m.value, m.value.contains("T991202:-1"));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * A note without a source document (OTHR, to the headquarters, no receiving warehouse) is
     * modified, then delivered: the headquarters' special receipt order holds the goods in transit in
     * the headquarters' own warehouse.
     */
    @Test
    public void sourcelessNoteToHeadquartersIsModifiedAndDelivered() throws Exception {
        // Same session as the first scenario, in a separate transaction that is also rolled back.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Warehouse 991204 has an OTHR delivery mode matching the note built below, with 10
            // units on hand.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991204, 'T991204', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED, NEG_STK) VALUES (991204, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (991204, 'OTHR', 'F', 'NN')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991204, 'T991204', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991204, 'T991204', 991204)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(991204, 991204, 10, 0, 0, 0, 0)");
            GoodsDeliveryNoteHome notes = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // gdn[0] takes the header row and gdn[1] the line row.
            RecordSet[] gdn = DocFixture.structure(notes, 5);
            // The receiver is unit 1 and no receiving warehouse is set, which the method comment
            // describes as a note to the headquarters.
            DocFixture.row(gdn[0], "UNIT_ID", 1, "WAREH_ID", 991204, "DELIV_MODE", "OTHR", "RCV_UNIT_ID", 1);
            // VAL is QTY times FNL_PRICE, 2 × 5 = 10.
            DocFixture.row(gdn[1], "LINE_NUM", 1, "PROD_ID", 991204, "QTY", 2, "FNL_PRICE", 5, "VAL", 10, "TAX", 0);
            VariantHolder<Object> key = new VariantHolder<Object>();
            // add writes the new note's key into key, which every later call uses.
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(gdn), key, new VariantHolder<Object>(), m));
            // read starts with an empty structure, which get fills with the stored note.
            VariantHolder<Object> read = new VariantHolder<Object>(DocFixture.structure(notes, 5));
            DocFixture.ok(m, notes.get(key.value, read, m));
            RecordSet header = ((RecordSet[]) read.value)[0];
            // The remark is edited and posted on the first header record before the header is
            // saved into a delta.
            header.getRecord(0).getField("REMARKS").setString("T991204");
            header.getRecord(0).post();
            // changes[0] takes the header change; changes[1] stays as made from an empty record
            // set, so modify receives only the header change.
            DeltaRecordSet[] changes = DocFixture.deltas(new RecordSet(), new RecordSet());
            RecordSetHelper.saveToDeltaRecordSet(header, changes[0]);
            // Modify, confirm and deliver run in that order on the same key.
            DocFixture.ok(m, notes.modify(key.value, changes, new VariantHolder<Object>(), null, m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            DocFixture.ok(m, notes.deliver(key.value, null, m));
            // The in-transit quantity at warehouse 1 equals the line's 2, matching the method
            // comment's headquarters warehouse that holds the goods in transit.
            assertEquals(2, Sql.number("SELECT QTY_IN_TRAN FROM WAREH_STK WHERE WAREH_ID = 1 AND PROD_ID = 991204").intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /** A confirmed note delivering qty of the product to a customer. */
    private static Object note(GoodsDeliveryNoteHome notes, VariantHolder<String> m, int qty) throws Exception {
        // Every step goes through ok, so a failing add or confirm fails the test here rather than
        // surfacing as a failed deliver; VAL is 5 × qty, for example 20 for qty 4.
        RecordSet[] gdn = DocFixture.structure(notes, 5);
        DocFixture.row(gdn[0], "UNIT_ID", 1, "WAREH_ID", 991202, "DELIV_MODE", "SELL", "RCV_UNIT_ID", 991203);
        DocFixture.row(gdn[1], "LINE_NUM", 1, "PROD_ID", 991202, "QTY", qty, "FNL_PRICE", 5, "VAL", 5 * qty, "TAX", 0);
        VariantHolder<Object> key = new VariantHolder<Object>();
        DocFixture.ok(m, notes.add(null, DocFixture.deltas(gdn), key, new VariantHolder<Object>(), m));
        DocFixture.ok(m, notes.confirm(key.value, null, m));
        return key.value;
    }
}
