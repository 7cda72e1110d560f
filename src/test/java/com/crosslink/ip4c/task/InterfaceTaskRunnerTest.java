/*
 * Runs one member sync from end to end against a throwaway HTTP server. It seeds personnel,
 * customer, store link and retail bill rows, points ALISTORE_SETTING at the server, and runs the
 * retail bill wedge in a committed call and then the task runner. The task moves from W to S, and
 * exactly one request, carrying the customer's mobile, points and grade, reaches the server. The
 * finally block removes the rows and restores or deletes the setting, whatever the outcome.
 */
package com.crosslink.ip4c.task;

import com.crosslink.ip4c.task.runner.InterfaceTaskRunner;
import com.jalratro.crosslink.alistore.wedge.RlbExecuteWedge;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.types.Global;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An executed retail bill of a customer known to the Tmall store queues a member sync task
 * (RlbExecuteWedge); the task runner runs it through MbSyncWaiter, which sends the customer's
 * points and grade to the Tmall gateway (here a local one that records the requests).
 */
public class InterfaceTaskRunnerTest {

    @Test
    public void memberSyncTaskOfARetailBillReachesTheTmallGateway() throws Exception {
        // The server's handler threads add entries while the test thread reads them, hence a
        // concurrent list.
        List<String> requests = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            // Query string and body are joined into one entry, so parameters sent either way are
            // found by contains.
            requests.add(exchange.getRequestURI() + "&"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"tmall_mei_crm_member_sync_response\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        // Started before the first query, because the helpers below use the default service's
        // crosslink pool.
        ServerFixture.start();
        // Kept so the earlier value can be restored; null means there was no row, so one is
        // inserted now and deleted at the end.
        String setting = text("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'ALISTORE_SETTING'");
        try {
            // Negative ids and the RTT71 codes keep these rows apart from others, so the finally
            // block deletes exactly them. 13900000071, 250 and 3 are the values the request must
            // carry.
            sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, MOBILE_NUM) VALUES (-71, 'RTT71', 'RTT', '13900000071')");
            sql("INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_GRD, PNT_AVL) VALUES (-71, 1, '3', 250)");
            sql("INSERT INTO EX_SYS_CUST (CUST_ID, CUST_OWNER_ID, EX_SYS_ID, EX_CUST_CODE) VALUES (-71, 1, 'ALISTORE', 'RTT71')");
            sql("INSERT INTO RLB (SHOP_ID, RLB_NUM, CUST_ID, CUST_OWNER_ID, PNT_PS, PNT_ENC) VALUES (-71, 'RTT71', -71, 1, 0, 10)");
            String url = "URL=http://127.0.0.1:" + gateway.getAddress().getPort() + "/router/rest;APP_KEY=k;APP_SECRET=s;SESSION=x";
            sql(setting == null ? "INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE) VALUES ('ALISTORE_SETTING', '" + url + "')"
                : "UPDATE SYS_PARAMETER SET PARM_VALUE = '" + url + "' WHERE PARM_ID = 'ALISTORE_SETTING'");
            ClientSession sa = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
            // Committed so that the task row is visible to the separate connection that text
            // opens.
            ServerFixture.call(sa, TxMode.COMMIT, () -> new RlbExecuteWedge().run(new Object[] {new BigDecimal(-71), "RTT71"}));
            assertEquals("W", text("SELECT STATUS FROM IP4C_TASK WHERE TYPE_CODE = 'MB_SYNC' AND SRC_DOC_NUM = 'RTT71'"));

            // Overriding session and owner lets the runner work here with the SA session and the
            // default service. The assertions below rely on run having handled the task by the
            // time it returns.
            new InterfaceTaskRunner() {
                public ClientSession getSession() {
                    return sa;
                }

                public Service getOwner() {
                    return Service.getDefault();
                }
            }.run();

            assertEquals("S", text("SELECT STATUS FROM IP4C_TASK WHERE TYPE_CODE = 'MB_SYNC' AND SRC_DOC_NUM = 'RTT71'"));
            assertEquals(1, requests.size());
            String request = requests.get(0);
            assertTrue(request, request.contains("method=tmall.mei.crm.member.sync") && request.contains("mobile=13900000071")
                && request.contains("point=250") && request.contains("level=3") && request.contains("session=x"));
        } finally {
            gateway.stop(0);
            sql("DELETE FROM IP4C_TASK WHERE TYPE_CODE = 'MB_SYNC' AND SRC_DOC_NUM = 'RTT71'");
            sql("DELETE FROM RLB WHERE SHOP_ID = -71");
            sql("DELETE FROM EX_SYS_CUST WHERE CUST_ID = -71");
            sql("DELETE FROM CUST WHERE CUST_ID = -71");
            sql("DELETE FROM SYS_PRSNL WHERE PRSNL_ID = -71");
            // Single quotes in the saved value are doubled to keep the SQL literal intact.
            sql(setting == null ? "DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'ALISTORE_SETTING'"
                : "UPDATE SYS_PARAMETER SET PARM_VALUE = '" + setting.replace("'", "''") + "' WHERE PARM_ID = 'ALISTORE_SETTING'");
        }
    }

    /**
     * Each helper opens its own pooled connection outside any server call and closes it together
     * with the statement.
     */
    private static void sql(String sql) throws SQLException {
        try (Connection connection = Service.getDefault().getPool("crosslink").open();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    private static String text(String sql) throws SQLException {
        try (Connection connection = Service.getDefault().getPool("crosslink").open();
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
