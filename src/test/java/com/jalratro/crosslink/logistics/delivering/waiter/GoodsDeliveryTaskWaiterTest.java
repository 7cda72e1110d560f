/*
 * Runs a stock transfer end to end through the server waiters in one session. A transfer plan
 * generates a transfer note, and the delivery task at warehouse 995301 turns it into a delivery
 * note that is confirmed and delivered. The receiving task at warehouse 995302 then turns the same
 * transfer note into a receipt note that is confirmed and received. The transfer note number read
 * after the plan runs links every later step, and the params map is reused with only WAREH_ID
 * changed. The code finally checks the receiving stock and the transfer note's progress, then
 * marks the transaction for rollback.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferPlanHome;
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
 * A checked transfer note's delivery task makes a delivery note (GoodsDeliveryTaskWaiter.generate, as
 * the delivery task screen calls it); delivering it leaves a receiving task at the other warehouse,
 * whose receipt note (GoodsReceivingTaskWaiter.generate) receives the goods. Rolled back.
 */
public class GoodsDeliveryTaskWaiterTest {

    @Test
    public void transferRunsThroughTheTasks() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Warehouse 995301 sends with a TRAN delivery mode and 995302 receives with a TRAN
            // receiving mode. TRANSFER_PRICE_SOURCE is deleted before it is inserted so the insert
            // cannot clash. The plan moves 4 of the 10 units at 995301 to 995302, which gets no
            // WAREH_STK row of its own.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (995301, 'T995301', 'A'), "
                    + "(995302, 'T995302', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES "
                    + "(995301, 1, 1, 'A', 'T'), (995302, 1, 1, 'A', 'T')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (995301, 'TRAN', 'F', 'NN')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (995302, 'TRAN', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED, LST_PRICE) VALUES (995301, 'T995301', 'T', 5)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (995301, 'T995301', 995301)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(995301, 995301, 10, 0, 0, 0, 0)",
                    "INSERT INTO TFN_TYPE (TFN_TYPE, DR_DIFF_JGD, BXI_ENABLED, ACTIVE) VALUES ('T9953', 'D', 'F', 'T')",
                    "DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'TRANSFER_PRICE_SOURCE'",
                    "INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE) VALUES ('TRANSFER_PRICE_SOURCE', 'TP')",
                    "INSERT INTO TFP (UNIT_ID, TFP_NUM, TFN_TYPE) VALUES (1, 'T9953', 'T9953')",
                    "INSERT INTO TFP_DTL_ALLOC (UNIT_ID, TFP_NUM, PROD_ID, DELIV_WAREH_ID, RCV_WAREH_ID, QTY) "
                    + "VALUES (1, 'T9953', 995301, 995301, 995302, 4)");
            // m is shared by every waiter call and holds the latest message.
            VariantHolder<String> m = new VariantHolder<String>();
            HashMap<String, Object> progress = new HashMap<String, Object>();
            // generate receives this map with PROGRESS 'CK'.
            progress.put("PROGRESS", "CK");
            DocFixture.ok(m, WaiterFactory.getWaiter(TransferPlanHome.class).generate(new Object[] {Global.HQ_ID, "T9953"},
                    progress, m));
            // The transfer note is created by generate, so its number is looked up; with one
            // allocation from 995301, one TFN is expected.
            String num = Sql.string("SELECT TFN_NUM FROM TFN WHERE DELIV_WAREH_ID = 995301");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("WAREH_ID", new BigDecimal(995301));
            params.put("GEN_DTL", "T");
            params.put("MERGE", "F");
            // gdn receives the generated delivery note's number.
            VariantHolder<Object> gdn = new VariantHolder<Object>();
            DocFixture.ok(m, WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class).generate(new String[] {"TFN"},
                    new BigDecimal[] {Global.HQ_ID}, new String[] {num}, params, gdn, m));
            GoodsDeliveryNoteHome gdns = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            // Each key pairs the headquarters unit with the note number; confirm must come before
            // deliver.
            DocFixture.ok(m, gdns.confirm(new Object[] {Global.HQ_ID, gdn.value}, null, m));
            DocFixture.ok(m, gdns.deliver(new Object[] {Global.HQ_ID, gdn.value}, null, m));
            // Only the warehouse changes, so GEN_DTL 'T' and MERGE 'F' carry over to the receiving
            // task.
            params.put("WAREH_ID", new BigDecimal(995302));
            VariantHolder<Object> grn = new VariantHolder<Object>();
            // The task document type is read from WAREH_RCV_TASK, which gets no seeded row; the
            // receiving task left by the delivery above is what this reads.
            DocFixture.ok(m, WaiterFactory.getWaiter(GoodsReceivingTaskHome.class).generate(new String[] {
                    Sql.string("SELECT TASK_DOC_TYPE FROM WAREH_RCV_TASK WHERE WAREH_ID = 995302")}, new BigDecimal[] {
                    Global.HQ_ID}, new String[] {num}, params, grn, m));
            GoodsReceiptNoteHome grns = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            // The receipt note is confirmed before it is received, the same order as the delivery
            // note.
            DocFixture.ok(m, grns.confirm(new Object[] {Global.HQ_ID, grn.value}, null, m));
            DocFixture.ok(m, grns.receive(new Object[] {Global.HQ_ID, grn.value}, null, m));
            // 995302 had no seeded stock, so its whole 4 comes from this receipt and equals the
            // planned quantity.
            assertEquals(4, Sql.number("SELECT STK_ON_HAND FROM WAREH_STK WHERE WAREH_ID = 995302 AND PROD_ID = 995301")
                    .intValue());
            // After receipt the transfer note's progress must be 'RD'.
            assertEquals("RD", Sql.string("SELECT PROGRESS FROM TFN WHERE TFN_NUM = :N", "N", num));
            // Rollback discards every row written in this session, as the class comment says.
            TxUnit.setRollback();
            return null;
        });
    }
}
