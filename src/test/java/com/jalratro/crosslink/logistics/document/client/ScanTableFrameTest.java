/*
 * Drives the scan table screen end to end against a running server. It seeds a machine row, logs
 * in, binds the screen to an in-memory warehouse row, fires the screen's New and Save actions
 * through their private fields, then counts the stored rows over a direct connection. Every screen
 * call runs on the event thread through onEdt. idle waits between steps because New and Save hand
 * their work to the screen's background worker.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.Action;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A screen that saves through its own flushEntity (the warehouse's scan tables, whose entity is no
 * EntityFlushable) stores the row it adds.
 */
public class ScanTableFrameTest {

    @Test
    public void rowAddedIsSavedThroughTheScreensOwnFlush() throws Exception {
        // Rows left by an earlier failed run are deleted first, so the single-row count at the end
        // holds.
        sql("DELETE FROM SCAN_TBL WHERE WAREH_ID = 991261");
        sql("DELETE FROM SYS_MACHINE WHERE MACH_ID = 'T991261'");
        // The SYS_MACHINE row carries the same id 'T991261' that the new scan row is given below.
        sql("INSERT INTO SYS_MACHINE (MACH_ID, MACH_NAME) VALUES ('T991261', 'Scanner')");
        ServerFixture.start();
        // The login must return null before the desktop and screen are opened; any other result
        // fails the test here.
        assertNull(Workbench.login("SA", "Sa-12345"));
        // The parent warehouse is never read from the database: this one-row data set supplies the
        // WAREH_ID 991261 that the saved scan row is expected to carry.
        StorageDataSet warehouse = new StorageDataSet();
        warehouse.setColumns(new Column[] { new Column("WAREH_ID", "WAREH_ID", Variant.BIGDECIMAL),
                new Column("WAREH_NUM", "WAREH_NUM", Variant.STRING), new Column("WAREH_NAME", "WAREH_NAME", Variant.STRING) });
        warehouse.open();
        warehouse.insertRow(false);
        warehouse.setBigDecimal("WAREH_ID", new BigDecimal(991261));
        warehouse.setString("WAREH_NUM", "T991261");
        warehouse.setString("WAREH_NAME", "T991261");
        warehouse.post();
        ScanTableFrame frame = onEdt(() -> {
            Workbench.openDesktop("MAIN");
            ScanTableFrame f = new ScanTableFrame();
            f.bindParent(new ArrayList<>(), warehouse);
            return f;
        });
        try {
            // The worker is waited on after opening, after New and after Save, so each next step
            // starts with no background call in flight.
            idle(frame);
            onEdt(() -> {
                ((Action) field(frame, "newAction")).actionPerformed(null);
                return null;
            });
            idle(frame);
            onEdt(() -> {
                StorageDataSet rows = (StorageDataSet) field(frame, "dataSet");
                rows.setString("SCAN_TBL_ID", "T991261");
                rows.setString("SCAN_TBL_NUM", "T991261");
                rows.setString("RCV_ENABLED", "T");
                rows.setString("DELIV_ENABLED", "F");
                rows.setString("DAILY_ENABLED", "F");
                ((Action) field(frame, "saveAction")).actionPerformed(null);
                return null;
            });
            idle(frame);
            try (Connection c = ServerFixture.connect(); Statement s = c.createStatement();
                    ResultSet r = s.executeQuery("SELECT COUNT(*) FROM SCAN_TBL WHERE WAREH_ID = 991261 AND ACTIVE = 'T'")) {
                r.next();
                assertEquals(1, r.getInt(1));
            }
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            // The seeded and saved rows are removed in finally, so they go even when an assertion
            // fails.
            sql("DELETE FROM SCAN_TBL WHERE WAREH_ID = 991261");
            sql("DELETE FROM SYS_MACHINE WHERE MACH_ID = 'T991261'");
        }
    }

    /**
     * Polls the frame's private worker on the event thread up to 400 times, 50 ms apart (about 20
     * seconds), and throws an AssertionError if it never reports idle.
     */
    private static void idle(SingleDataSetFrame frame) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (onEdt(() -> ((com.jalratro.econnect.client.WireWorker) field(frame, "worker")).isIdle())) {
                // One more empty call on the event thread before returning lets anything already
                // queued there run first.
                onEdt(() -> null);
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the screen's worker did not finish");
    }
}
