/*
 * Sets up a small transfer scenario directly in the database and drives the plan and note waiters
 * from WaiterFactory, checking the resulting rows with Sql queries. The scenario has two active
 * warehouses, a stocked product, a note type and a plan with one allocation line. Each test runs
 * its whole body in one ServerFixture.call session, as user Global.SA_ID acting for owner
 * Global.HQ_ID with code HQ. TxUnit.setRollback is reached only after every assertion has passed.
 * The second test adds box rows to the plan and only generates the note, checking its box line
 * instead of delivering it.
 */
package com.jalratro.crosslink.logistics.transfer.waiter;

import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferPlanHome;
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
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A transfer plan generated with progress CK (TransferPlanWaiter.generate, as the plan's screen
 * calls it) makes a checked transfer note whose goods are booked on the delivering warehouse and
 * which waits for its delivery; the delivery then expects them at the receiving warehouse, and a
 * delivered note cannot be abolished. Rolled back.
 */
public class TransferNoteWaiterTest {

    /**
     * Follows one plan line to delivery: generate with progress CK, find the note by its
     * delivering warehouse, start and then perform delivery with the note's own detail lines, and
     * finally try to abolish it.
     */
    @Test
    public void generatedNoteIsCheckedAndDelivered() throws Exception {
        // The lambda runs under TxMode.COMMIT; the explicit setRollback at its end is what keeps
        // the fixture rows out of the database, and its null return is not used.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Warehouse 991301 gets a TRAN delivery mode and 10 units on hand, and 991302 a TRAN
            // receive mode, both with AUTO_EXEC 'F'. Plan T9913 allocates 4 units of product
            // 991301 from 991301 to 991302. TRANSFER_PRICE_SOURCE is deleted before it is
            // inserted, so the insert cannot clash with an existing row and the value is 'TP' for
            // this run.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991301, 'T991301', 'A')",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991302, 'T991302', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES (991301, 1, 1, 'A', 'T')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES (991302, 1, 1, 'A', 'T')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (991301, 'TRAN', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991302, 'TRAN', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED, LST_PRICE) VALUES (991301, 'T991301', 'T', 5)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991301, 'T991301', 991301)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND) VALUES (991301, 991301, 10)",
                    "INSERT INTO TFN_TYPE (TFN_TYPE, DR_DIFF_JGD, BXI_ENABLED, ACTIVE) VALUES ('T9913', 'D', 'F', 'T')",
                    "DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'TRANSFER_PRICE_SOURCE'",
                    "INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE) VALUES ('TRANSFER_PRICE_SOURCE', 'TP')",
                    "INSERT INTO TFP (UNIT_ID, TFP_NUM, TFN_TYPE) VALUES (1, 'T9913', 'T9913')",
                    "INSERT INTO TFP_DTL_ALLOC (UNIT_ID, TFP_NUM, PROD_ID, DELIV_WAREH_ID, RCV_WAREH_ID, QTY) "
                    + "VALUES (1, 'T9913', 991301, 991301, 991302, 4)");
            // m is handed to every waiter call and to DocFixture.ok together with that call's
            // result, so it carries the message text of the latest call.
            VariantHolder<String> m = new VariantHolder<String>();
            HashMap<String, Object> progress = new HashMap<String, Object>();
            // The PROGRESS entry chooses the state the generated note starts in; the first
            // assertion below expects 'CK' on TFN.PROGRESS.
            progress.put("PROGRESS", "CK");
            DocFixture.ok(m, WaiterFactory.getWaiter(TransferPlanHome.class).generate(new Object[] {Global.HQ_ID, "T9913"},
                    progress, m));
            // The note is looked up by delivering warehouse 991301, which only this test's fixture
            // rows use, so record 0 is the generated note; if generate created none, getRecord(0)
            // fails here.
            RecordSet note = Sql.load(null, "SELECT TFN_NUM, PROGRESS, TTL_QTY FROM TFN WHERE DELIV_WAREH_ID = 991301");
            String num = note.getRecord(0).getField("TFN_NUM").getString();
            assertEquals("CK", note.getRecord(0).getField("PROGRESS").getString());
            // 4 is the allocation's QTY, now booked on delivering warehouse 991301 under the
            // note's number, and exactly one delivery task refers to that number.
            assertEquals(4, Sql.number("SELECT QTY FROM WAREH_STK_PG WHERE WAREH_ID = 991301 AND DOC_NUM = :N", "N", num).intValue());
            assertEquals(1, Sql.number("SELECT COUNT(*) FROM WAREH_DELIV_TASK WHERE TASK_DOC_NUM = :N", "N", num).intValue());
            TransferNoteHome notes = WaiterFactory.getWaiter(TransferNoteHome.class);
            // The note key has the same shape as the plan key given to generate: unit id first,
            // document number second.
            Object key = new Object[] {Global.HQ_ID, num};
            // Delivery is started and then performed; deliver receives the note's own TFN_DTL
            // lines (PROD_ID, QTY, VAL) as the delivered quantities, plus an empty second record
            // set.
            DocFixture.ok(m, notes.startDeliver(key, m));
            DocFixture.ok(m, notes.deliver(key, new RecordSet[] {Sql.load(null, "SELECT PROD_ID, QTY, VAL FROM TFN_DTL "
                    + "WHERE TFN_NUM = :N", "N", num), new RecordSet()}, m));
            // After delivery the same 4 units are expected at receiving warehouse 991302, still
            // under the note's number.
            assertEquals(4, Sql.number("SELECT QTY FROM WAREH_STK_PG WHERE WAREH_ID = 991302 AND DOC_NUM = :N", "N", num).intValue());
            // abolish returns false for a delivered note instead of throwing, since the assertion
            // is reached.
            assertFalse(notes.abolish(key, null, m));
            // Placed after all assertions, so it is the last step of a passing run.
            TxUnit.setRollback();
            return null;
        });
    }

    /** A plan's box allocation becomes the generated note's box line (its boxes and sizes). Rolled back. */
    @Test
    public void generatedNoteHoldsPlanBoxes() throws Exception {
        // Uses the same session and rollback pattern as the first test.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // No stock, delivery mode or receive mode rows are inserted because this note is never
            // delivered. BXI_ENABLED 'T' on type T99131, a TFP_BXI row (EGN_STR '1=3', UNIT_QTY 3)
            // and a TFP_BXI_ALLOC row (BOX 2) give the plan its box allocation between 991311 and
            // 991312.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991311, 'T991311', 'A'), "
                    + "(991312, 'T991312', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES "
                    + "(991311, 1, 1, 'A', 'T'), (991312, 1, 1, 'A', 'T')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED, LST_PRICE) VALUES (991311, 'T991311', 'T', 5)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, EDITION) VALUES "
                    + "(991311, 'T991311', 991311, 0, '')",
                    "INSERT INTO TFN_TYPE (TFN_TYPE, DR_DIFF_JGD, BXI_ENABLED, ACTIVE) VALUES ('T99131', 'D', 'T', 'T')",
                    "DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'TRANSFER_PRICE_SOURCE'",
                    "INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE) VALUES ('TRANSFER_PRICE_SOURCE', 'TP')",
                    "INSERT INTO TFP (UNIT_ID, TFP_NUM, TFN_TYPE) VALUES (1, 'T99131', 'T99131')",
                    "INSERT INTO TFP_DTL_ALLOC (UNIT_ID, TFP_NUM, PROD_ID, DELIV_WAREH_ID, RCV_WAREH_ID, QTY) "
                    + "VALUES (1, 'T99131', 991311, 991311, 991312, 6)",
                    "INSERT INTO TFP_BXI (UNIT_ID, TFP_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY) "
                    + "VALUES (1, 'T99131', 991311, 0, '', '1=3', 0, 3)",
                    "INSERT INTO TFP_BXI_ALLOC (UNIT_ID, TFP_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, BOX, "
                    + "DELIV_WAREH_ID, RCV_WAREH_ID) VALUES (1, 'T99131', 991311, 0, '', '1=3', 2, 991311, 991312)");
            VariantHolder<String> m = new VariantHolder<String>();
            HashMap<String, Object> progress = new HashMap<String, Object>();
            // Here the note is generated with progress PG rather than CK.
            progress.put("PROGRESS", "PG");
            DocFixture.ok(m, WaiterFactory.getWaiter(TransferPlanHome.class).generate(new Object[] {Global.HQ_ID, "T99131"},
                    progress, m));
            // The expected string joins EGN_STR, BOX and UNIT_QTY with spaces: '1=3' and 3 from
            // TFP_BXI, and 2 from TFP_BXI_ALLOC. ROUND is applied so the numeric columns compare
            // as whole values.
            assertEquals("1=3 2 3", Sql.value("SELECT CONCAT(B.EGN_STR, ' ', ROUND(B.BOX), ' ', ROUND(B.UNIT_QTY)) FROM TFN A "
                    + "JOIN TFN_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.TFN_NUM = B.TFN_NUM) WHERE A.DELIV_WAREH_ID = 991311"));
            TxUnit.setRollback();
            return null;
        });
    }
}
