/*
 * Runs the wedge directly with an [UNIT_ID, BPB_NUM] pair for each of two bills that share one
 * customer mapped under EX_SYS_ID 'ALISTORE' and differ only in REMARKS. It then reads back which
 * bill numbers got an MB_SYNC task for document type BPB. The session commits, so
 * TxUnit.setRollback at the end is what discards the rows.
 */
package com.jalratro.crosslink.alistore.wedge;

import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/**
 * The wedge at a batch point adjustment bill's execution (BpbExecuteWedge.run with the bill's
 * key): a bill of a customer known to ALISTORE queues an MB_SYNC interface task, unless the bill
 * came from there itself (remarks starting "|TAOBAO|"). Rolled back.
 */
public class BpbExecuteWedgeTest {

    @Test
    public void billOfAStoreCustomerIsSynced() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Both bills carry a 5-point line for customer 990301, so the '|TAOBAO|{}|' remark of
            // T990302 is the only difference the wedge can act on.
            DocFixture.sql("INSERT INTO EX_SYS_CUST (CUST_ID, CUST_OWNER_ID, EX_SYS_ID, EX_CUST_CODE) "
                    + "VALUES (990301, 1, 'ALISTORE', 'T990301')",
                    "INSERT INTO BPB (UNIT_ID, BPB_NUM, REMARKS) VALUES (1, 'T990301', 'counter'), (1, 'T990302', '|TAOBAO|{}|')",
                    "INSERT INTO BPB_DTL (UNIT_ID, BPB_NUM, LINE_NUM, CUST_ID, CUST_OWNER_ID, PNT_PS) VALUES "
                    + "(1, 'T990301', 1, 990301, 1, 5), (1, 'T990302', 1, 990301, 1, 5)");
            BpbExecuteWedge wedge = new BpbExecuteWedge();
            wedge.run(new Object[] {BigDecimal.ONE, "T990301"});
            wedge.run(new Object[] {BigDecimal.ONE, "T990302"});
            // GROUP_CONCAT gives exactly 'T990301' only if T990301 got a task and T990302 none; a
            // task for both bills would read 'T990301,T990302'.
            assertEquals("T990301", Sql.string("SELECT GROUP_CONCAT(SRC_DOC_NUM) FROM IP4C_TASK WHERE TYPE_CODE = 'MB_SYNC' "
                    + "AND SRC_DOC_TYPE = 'BPB' AND SRC_DOC_UNIT_ID = 1 AND SRC_DOC_NUM LIKE 'T99030%'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
