package com.jalratro.crosslink.alistore.ip4ctask.waiter;

import com.crosslink.ip4c.task.runner.InterfaceTaskRunner;
import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Map;

import standin.taobaotop.TopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A batch point adjustment bill of a Tmall store customer executed (BatchPointAdjustmentBillWaiter
 * with its wedge BpbExecuteWedge) queues an MB_SYNC task; the interface task runner sends it
 * through MbSyncWaiter to the TOP stand-in: S with the right app secret (the grade as the level, or
 * the level CUST_GRD_MAP maps it to), F with the stand-in's answer with a wrong one, F naming the
 * exception for a customer without a grade. Its rows are deleted afterwards.
 */
public class MbSyncWaiterTest {

    /**
     * Service parameter that hooks a wedge class onto the bill waiter's execute; it is set for
     * this test only and removed in finally.
     */
    private static final String WEDGE = "wedge.com.jalratro.crosslink.customer.point.waiter.BatchPointAdjustmentBillWaiter.execute";

    @Test
    public void pointAdjustmentReachesTheStore() throws Exception {
        TopServer top = new TopServer(0, "T990501", "right-secret");
        top.start();
        ClientSession sa = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
        Service.getDefault().getParameters().setProperty(WEDGE, "com.jalratro.crosslink.alistore.wedge.BpbExecuteWedge");
        try {
            // Ends in APP_SECRET= so each call appends the secret it tests.
            String url = "URL=http://localhost:" + top.getPort() + "/router/rest;APP_KEY=T990501;SESSION=s;APP_SECRET=";
            assertEquals("S", adjust("T990501", url + "right-secret", sa));
            Map<String, String> sent = top.getReceived("tmall.mei.crm.member.sync").get(0);
            // 100 available points plus the bill's 10 give 110; grade 3 is sent as level 3, and
            // the mobile comes from the personnel row.
            assertEquals("13990000501 110 3", sent.get("mobile") + " " + sent.get("point") + " " + sent.get("level"));
            // a grade that is no number goes as the level CUST_GRD_MAP maps it to
            ServerFixture.call(sa, TxMode.COMMIT, () -> {
                DocFixture.sql("UPDATE CUST SET CUST_GRD = 'T9905GOLD' WHERE CUST_ID = 990501",
                        "INSERT INTO SYS_CODE_DTL (CODE_TYPE, UNIT_ID, CODE, DESCRIPTION) VALUES ('CUST_GRD_MAP', 0, 'T9905GOLD', '5')");
                return null;
            });
            // Each case uses a fresh bill number, since each bill queues its own task and adjust
            // reads the status by bill number.
            assertEquals("S", adjust("T990503", url + "right-secret", sa));
            // getReceived collects requests across calls, so index 1 is the second sync.
            assertEquals("5", top.getReceived("tmall.mei.crm.member.sync").get(1).get("level"));
            assertEquals("F", adjust("T990502", url + "wrong-secret", sa));
            String message = ServerFixture.call(sa, TxMode.READ, () -> Sql.string("SELECT MSG FROM IP4C_TASK WHERE SRC_DOC_NUM = 'T990502'"));
            assertTrue(message, message.contains("Invalid signature"));
            // a customer without a grade: the task names what the waiter threw
            ServerFixture.call(sa, TxMode.COMMIT, () -> {
                DocFixture.sql("UPDATE CUST SET CUST_GRD = NULL WHERE CUST_ID = 990501");
                return null;
            });
            // The grade is now null, and the task's MSG is expected to start with the class name
            // of the exception.
            assertEquals("F", adjust("T990504", url + "right-secret", sa));
            String reason = ServerFixture.call(sa, TxMode.READ, () -> Sql.string("SELECT MSG FROM IP4C_TASK WHERE SRC_DOC_NUM = 'T990504'"));
            assertTrue(reason, reason.startsWith("java.lang.NumberFormatException"));
        } finally {
            Service.getDefault().getParameters().remove(WEDGE);
            top.stop();
            ServerFixture.call(sa, TxMode.COMMIT, () -> {
                DocFixture.sql("DELETE FROM IP4C_TASK WHERE SRC_DOC_TYPE = 'BPB' AND SRC_DOC_NUM LIKE 'T99050%'",
                        "DELETE FROM PA_XU_TX WHERE PA_TX_ID IN (SELECT PA_TX_ID FROM PA_TX WHERE CUST_ID = 990501)", "DELETE FROM PA_TX WHERE CUST_ID = 990501",
                        "DELETE FROM BPB_DTL WHERE BPB_NUM LIKE 'T99050%'", "DELETE FROM BPB WHERE BPB_NUM LIKE 'T99050%'",
                        "DELETE FROM EX_SYS_CUST WHERE CUST_ID = 990501", "DELETE FROM CUST WHERE CUST_ID = 990501",
                        "DELETE FROM SYS_PRSNL WHERE PRSNL_ID = 990501", "DELETE FROM SYS_CODE_DTL WHERE CODE = 'T9905GOLD'",
                        "UPDATE SYS_PARAMETER SET PARM_VALUE = 'URL=http://localhost:8281/router/rest;APP_KEY=12345678;"
                        + "APP_SECRET=standin-top-secret;SESSION=standin-session' WHERE PARM_ID = 'ALISTORE_SETTING'");
                return null;
            });
        }
    }

    /** Executes a checked bill adding 10 points to the customer, runs the task runner and answers the task's status. */
    private static String adjust(String bpbNum, String setting, ClientSession sa) throws Exception {
        // INSERT IGNORE keeps rows already present, with whatever grade or points they now hold,
        // so only the bill rows are new on each call.
        ServerFixture.call(sa, TxMode.COMMIT, () -> {
            DocFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '" + setting + "' WHERE PARM_ID = 'ALISTORE_SETTING'",
                    "INSERT IGNORE INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, MOBILE_NUM) VALUES (990501, 'T990501', 'T990501', '13990000501')",
                    "INSERT IGNORE INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, CUST_GRD, PNT_AVL, RATING_PNT) VALUES (990501, 1, 'A', '3', 100, 0)",
                    "INSERT IGNORE INTO EX_SYS_CUST (CUST_ID, CUST_OWNER_ID, EX_SYS_ID, EX_CUST_CODE) VALUES (990501, 1, 'ALISTORE', 'T990501')",
                    "INSERT INTO BPB (UNIT_ID, BPB_NUM, DOC_DATE, FSCL_DATE, PROGRESS, SUSPENDED, CANCELLED, REMARKS) "
                    + "VALUES (1, '" + bpbNum + "', CURRENT_DATE, CURRENT_DATE, 'CK', 'F', 'F', 'counter')",
                    "INSERT INTO BPB_DTL (UNIT_ID, BPB_NUM, LINE_NUM, CUST_ID, CUST_OWNER_ID, PNT_PS, PNT_ENC) "
                    + "VALUES (1, '" + bpbNum + "', 1, 990501, 1, 10, 0)");
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(BatchPointAdjustmentBillHome.class)
                    .execute(new Object[] {BigDecimal.ONE, bpbNum}, null, m));
            return null;
        });
        // Runs outside the committed call above, so it sees the queued task.
        new InterfaceTaskRunner() {
            public ClientSession getSession() {
                return sa;
            }

            public Service getOwner() {
                return Service.getDefault();
            }
        }.run();
        // Read in a separate READ call after the runner has finished.
        return ServerFixture.call(sa, TxMode.READ, () -> Sql.string("SELECT STATUS FROM IP4C_TASK WHERE SRC_DOC_NUM = '" + bpbNum + "'"));
    }
}
