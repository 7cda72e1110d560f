/*
 * Runs the fixture server with a session whose context names the SA user and HQ owner. It checks
 * that remote calls reach their waiters inside transactions, that the scheduled task advances a
 * due note, and that a wedge runs at its named point. Each test writes marked rows (prefix RTT,
 * number RTT1, ids -7) and removes them in finally or by rolling back. The helpers sql, text and
 * count work through a connection from the server's crosslink pool, not through a waiter.
 */
package com.jalratro.econnect.server;

import com.jalratro.crosslink.product.barcode.intf.BarcodeRecyclePool;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.types.Global;

import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The server started from econnect-test.properties: remote calls reach their waiters in a
 * transaction, a scheduled task runs, a wedge runs at its point.
 */
public class ServiceTest {
    /**
     * Built once in start and shared by all tests.
     */
    private static ClientSession sa;

    @BeforeClass
    public static void start() throws Exception {
        ServerFixture.start();
        sa = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
    }

    @Test
    public void remoteListFillsTheCallersHolder() throws Exception {
        // The row is written straight to the table, so the list call with null criteria should
        // find it.
        sql("INSERT INTO BC_RCY_POOL (BC_TYPE, BC_PREF, BARCODE) VALUES ('EAN', 'RTT', '2990000000001')");
        try {
            BarcodeRecyclePool pool = new RMIProxy(sa).newStub(BarcodeRecyclePool.class);
            RecordSet sent = new TransientRecordSet();
            VariantHolder<Object> rows = new VariantHolder<Object>(sent);
            VariantHolder<String> message = new VariantHolder<String>();
            assertTrue(message.value, pool.list(null, rows, message));
            // The holder comes back holding a new record set decoded from the reply, not the
            // instance that was sent.
            assertNotSame(sent, rows.value);
            assertTrue(((RecordSet) rows.value).locate(0, "BARCODE", "2990000000001", 0) >= 0);
        } finally {
            sql("DELETE FROM BC_RCY_POOL WHERE BC_PREF = 'RTT'");
        }
    }

    @Test
    public void flushCommitsAndAFailedFlushRollsBack() throws Exception {
        BarcodeRecyclePool pool = new RMIProxy(sa).newStub(BarcodeRecyclePool.class);
        VariantHolder<Object> structure = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        assertTrue(message.value, pool.getStructure(structure, message));
        // The format from getStructure shapes the records that adds builds.
        RecordFormat format = ((RecordSet) structure.value).getFormat();
        try {
            assertTrue(message.value, pool.flush(adds(format, "2990000000002"), new VariantHolder<Object>(), message));
            assertEquals(1, count("SELECT COUNT(*) FROM BC_RCY_POOL WHERE BC_PREF = 'RTT'"));
            // the second row repeats the key saved above: its insert fails and the new row is rolled back too
            assertFalse(pool.flush(adds(format, "2990000000003", "2990000000002"), new VariantHolder<Object>(), message));
            // The count is still 1 after the failed flush, so no row with 2990000000003 is left
            // behind.
            assertEquals(1, count("SELECT COUNT(*) FROM BC_RCY_POOL WHERE BC_PREF = 'RTT'"));
        } finally {
            sql("DELETE FROM BC_RCY_POOL WHERE BC_PREF = 'RTT'");
        }
    }

    @Test
    public void scheduledTaskExecutesDuePricingNotes() throws Exception {
        // A note in effect today with PROGRESS 'CK' is left for the running scheduled task to pick
        // up.
        sql("INSERT INTO UTN (UNIT_ID, UTN_NUM, TP_TYPE, PROGRESS, SUSPENDED, CANCELLED, EFF_DATE)"
            + " VALUES (1, 'RTT1', 'PB', 'CK', 'F', 'F', CURRENT_DATE)");
        try {
            String progress = "CK";
            // Polls every 100 ms, up to 100 times (about ten seconds), until PROGRESS leaves 'CK',
            // and then expects 'EX'.
            for (int i = 0; i < 100 && progress.equals("CK"); i++) {
                Thread.sleep(100);
                progress = text("SELECT PROGRESS FROM UTN WHERE UNIT_ID = 1 AND UTN_NUM = 'RTT1'");
            }
            assertEquals("EX", progress);
        } finally {
            sql("DELETE FROM UTN WHERE UNIT_ID = 1 AND UTN_NUM = 'RTT1'");
        }
    }

    @Test
    public void wedgeRunsAtItsPoint() throws Exception {
        // The work runs in a COMMIT transaction, but the finally below marks it for rollback. Its
        // rows and the wedge's rows are read on the same connection before being undone.
        int tasks = ServerFixture.call(sa, TxMode.COMMIT, () -> {
            try (Statement statement = TxUnit.getConnection().createStatement()) {
                statement.executeUpdate("INSERT INTO EX_SYS_CUST (CUST_ID, CUST_OWNER_ID, EX_SYS_ID, EX_CUST_CODE)"
                    + " VALUES (-7, 1, 'ALISTORE', 'RTT')");
                statement.executeUpdate("INSERT INTO RLB (SHOP_ID, RLB_NUM, CUST_ID, CUST_OWNER_ID) VALUES (-7, 'RTT1', -7, 1)");
                // The wedge point is called with shop -7 and bill RTT1, matching the RLB row just
                // inserted. Exactly one MB_SYNC task row for that bill is expected.
                WedgeManager.run("com.jalratro.crosslink.retail.counter.waiter.RetailBillWaiter.execute",
                    new Object[] {new BigDecimal(-7), "RTT1"});
                try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM IP4C_TASK WHERE TYPE_CODE = 'MB_SYNC'"
                    + " AND SRC_DOC_TYPE = 'RLB' AND SRC_DOC_UNIT_ID = -7 AND SRC_DOC_NUM = 'RTT1'")) {
                    rs.next();
                    return rs.getInt(1);
                } finally {
                    // The finally marks the transaction for rollback even when the count query
                    // throws, so the test leaves nothing in the database.
                    TxUnit.setRollback();
                }
            }
        });
        assertEquals(1, tasks);
    }

    /**
     * Each barcode becomes an EAN/RTT record appended to the delta in argument order.
     */
    private static DeltaRecordSet adds(RecordFormat format, String... barcodes) {
        DeltaRecordSet delta = new DeltaRecordSet(format);
        for (int i = 0; i < barcodes.length; i++) {
            Record record = new Record(format);
            record.getField("BC_TYPE").setString("EAN");
            record.getField("BC_PREF").setString("RTT");
            record.getField("BARCODE").setString(barcodes[i]);
            delta.append(i + 1, 1, record, null);
        }
        return delta;
    }

    private static void sql(String sql) throws SQLException {
        // The connection comes from the server's own crosslink pool, so these checks see the
        // database the waiters write to.
        try (Connection connection = Service.getDefault().getPool("crosslink").open();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    private static String text(String sql) throws SQLException {
        try (Connection connection = Service.getDefault().getPool("crosslink").open();
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            // The result is null when the query returns no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static int count(String sql) throws SQLException {
        // A query that returns no row gives null, and Integer.parseInt then throws
        // NumberFormatException.
        return Integer.parseInt(text(sql));
    }
}
