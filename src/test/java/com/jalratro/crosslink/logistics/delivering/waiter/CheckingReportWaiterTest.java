/*
 * Runs a transfer through the server waiters inside one session. A transfer plan generates a
 * transfer note, and the delivery task makes a delivery note from it. That note is confirmed and
 * its fetch is started with GENERATE_CKR 'T', which creates a checking report. The report is
 * confirmed and the note is then fetched, with PROGRESS on the CKR row checked after each of these
 * two steps. Every waiter call reports into the shared message holder m, and each result is passed
 * with m to DocFixture.ok. The closing TxUnit.setRollback rolls the work back, as the class
 * comment says.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.CheckingReportHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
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
 * A delivery note whose warehouse's delivery mode asks for rechecking gets its checking report when
 * its fetch starts (as the start fetch dialog asks); the report is confirmed, which reads it back
 * with its box lines, and the note is fetched. Rolled back.
 */
public class CheckingReportWaiterTest {

    @Test
    public void checkingReportMadeAtFetchIsConfirmed() throws Exception {
        // The session is the system administrator at the headquarters owner, and Global.HQ_ID is
        // the unit in every document key below.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Warehouse 992231 delivers and 992232 receives. Only 992231 gets a WAREH_DMODE row,
            // and its RCK_REQD 'T' is the rechecking the class comment refers to.
            // TRANSFER_PRICE_SOURCE is deleted before it is inserted so the insert cannot collide
            // with an existing row. The plan allocates 2 of the 10 units in stock from 992231 to
            // 992232.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992231, 'T992231', 'A'), "
                    + "(992232, 'T992232', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES "
                    + "(992231, 1, 1, 'A', 'T'), (992232, 1, 1, 'A', 'T')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL, RCK_REQD) VALUES "
                    + "(992231, 'TRAN', 'F', 'NN', 'T')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED, LST_PRICE) VALUES (992231, 'T992231', 'T', 5)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992231, 'T992231', 992231)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(992231, 992231, 10, 0, 0, 0, 0)",
                    "INSERT INTO TFN_TYPE (TFN_TYPE, DR_DIFF_JGD, BXI_ENABLED, ACTIVE) VALUES ('T99223', 'D', 'F', 'T')",
                    "DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'TRANSFER_PRICE_SOURCE'",
                    "INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE) VALUES ('TRANSFER_PRICE_SOURCE', 'TP')",
                    "INSERT INTO TFP (UNIT_ID, TFP_NUM, TFN_TYPE) VALUES (1, 'T99223', 'T99223')",
                    "INSERT INTO TFP_DTL_ALLOC (UNIT_ID, TFP_NUM, PROD_ID, DELIV_WAREH_ID, RCV_WAREH_ID, QTY) "
                    + "VALUES (1, 'T99223', 992231, 992231, 992232, 2)");
            // m is shared by every call below and holds the message of the latest one.
            VariantHolder<String> m = new VariantHolder<String>();
            HashMap<String, Object> progress = new HashMap<String, Object>();
            // generate receives this map with PROGRESS 'CK'.
            progress.put("PROGRESS", "CK");
            DocFixture.ok(m, WaiterFactory.getWaiter(TransferPlanHome.class).generate(new Object[] {Global.HQ_ID, "T99223"},
                    progress, m));
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Delivery task parameters for the sending warehouse; the generated note number is
            // returned in gdn.
            params.put("WAREH_ID", new BigDecimal(992231));
            params.put("GEN_DTL", "T");
            params.put("MERGE", "F");
            VariantHolder<Object> gdn = new VariantHolder<Object>();
            // The transfer note number is only known after generate, so it is looked up by
            // warehouse. The plan has a single allocation from 992231, so one TFN is expected.
            DocFixture.ok(m, WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class).generate(new String[] {"TFN"},
                    new BigDecimal[] {Global.HQ_ID}, new String[] {Sql.string("SELECT TFN_NUM FROM TFN WHERE DELIV_WAREH_ID = 992231")},
                    params, gdn, m));
            GoodsDeliveryNoteWaiter notes = (GoodsDeliveryNoteWaiter) WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            // This key, the headquarters unit plus the generated note number, is reused for every
            // note call below.
            Object[] key = new Object[] {Global.HQ_ID, gdn.value};
            // The note is confirmed before its fetch is started.
            DocFixture.ok(m, notes.confirm(key, null, m));
            HashMap<String, Object> fetch = new HashMap<String, Object>();
            // The options ask for no boxes and no picking note, but for a checking report
            // defaulting to recheck all, as the start fetch dialog does according to the class
            // comment.
            fetch.put("GENERATE_BOX", "F");
            fetch.put("GENERATE_PKN", "F");
            fetch.put("GENERATE_CKR", "T");
            fetch.put("CKR_DEFAULT_RECHECK_ALL", "T");
            DocFixture.ok(m, notes.startFetch(key, fetch, null, m));
            // startFetch only returns success, so the report created for this note is found
            // through its GDN_NUM.
            String ckr = Sql.string("SELECT CKR_NUM FROM CKR WHERE UNIT_ID = 1 AND GDN_NUM = :N", "N", gdn.value);
            DocFixture.ok(m, WaiterFactory.getWaiter(CheckingReportHome.class).confirm(new Object[] {Global.HQ_ID, ckr},
                    new VariantHolder<Object>(), m));
            // Confirming the report brings it to 'CN'.
            assertEquals("CN", Sql.string("SELECT PROGRESS FROM CKR WHERE UNIT_ID = 1 AND CKR_NUM = :N", "N", ckr));
            // Fetching the note moves the report on to 'EX', so the report's progress follows the
            // note's fetch.
            DocFixture.ok(m, notes.fetch(key, null, m));
            assertEquals("EX", Sql.string("SELECT PROGRESS FROM CKR WHERE UNIT_ID = 1 AND CKR_NUM = :N", "N", ckr));
            TxUnit.setRollback();
            return null;
        });
    }
}
