/*
 * Drives the gross profit report screen through the desktop as SA and checks the average rate in
 * its footer. The test starts the server and inserts a warehouse delivery outside any transaction.
 * It logs in, opens the desktop and launches the screen on the event thread, then polls until the
 * frame appears. It triggers the frame's refresh action, waits for its worker through idle, and
 * compares the rate field with the list's totals. The finally block deletes every inserted row,
 * whatever the outcome.
 */
package com.jalratro.crosslink.finance.profit.client;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.workbench.desktop.Workbench;
import org.junit.Test;

import java.awt.EventQueue;
import java.math.BigDecimal;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The gross profit report as SA opens and lists it from the desktop: a retail delivery of 80 with
 * no cost recorded lists no gross profit, and the footer still shows the average rate (0.00).
 */
public class GrossProfitReportFrameTest {

    @Test
    public void footerShowsTheAverageGrossProfitRate() throws Exception {
        // The rows below are written through ScreenFixture.sql with no transaction to roll back,
        // which is why the finally block deletes them.
        ServerFixture.start();
        // One delivery in unit 1, dated CURRENT_DATE, with retail delivery mode and one line of
        // quantity 4 and value 80. No cost is inserted for it.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992112, 'T992112', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992112, 1, 'T992112', 'F')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (992112, 1, 1, 'A')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992112, 'T992112')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992112, 'T992112', 992112)",
                "INSERT INTO STB (STB_NUM, UNIT_ID, WAREH_ID, FSCL_UNIT_ID, FSCL_DATE, EFFECTIVE, CANCELLED) VALUES "
                + "('T992112', 1, 992112, 1, CURRENT_DATE, 'T', 'F')",
                "INSERT INTO GDN (GDN_NUM, UNIT_ID, DELIV_MODE, FSCL_DELIV_MODE) VALUES ('T992112', 1, 'RETL', 'RETL')",
                "INSERT INTO STB_DTL (STB_NUM, UNIT_ID, LINE_NUM, PROD_ID, QTY, VAL) VALUES ('T992112', 1, 1, 992112, 4, 80)");
        try {
            // Login must return null. The password comes from the sa.password property, falling
            // back to the default shown.
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            // Desktop and screen are opened on the event thread, and the call waits until they are
            // done.
            EventQueue.invokeAndWait(() -> {
                Workbench.openDesktop("MAIN");
                Workbench.launchFunction(GrossProfitReportFrame.class.getName(), null, null);
            });
            GrossProfitReportFrame frame = null;
            // The launch finishes asynchronously, so the work area is polled up to 200 times at 50
            // ms, about 10 seconds.
            for (int i = 0; i < 200 && frame == null; i++) {
                for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                    if (f instanceof GrossProfitReportFrame) {
                        frame = (GrossProfitReportFrame) f;
                    }
                }
                Thread.sleep(50);
            }
            idle(frame);
            // frame is reassigned in the loop, so it is not effectively final. This final copy is
            // the one the dispose lambda can capture.
            final GrossProfitReportFrame report = frame;
            javax.swing.Action refresh = (javax.swing.Action) field(frame, "refreshAction");
            // Refresh runs on the event thread, and idle then waits for the worker it starts.
            EventQueue.invokeAndWait(() -> refresh.actionPerformed(null));
            idle(frame);
            DataSet list = (DataSet) field(frame, "dataSet");
            String rate = ((JTextField) field(frame, "grsPfRateField")).getText();
            // The expected text is recomputed from the list's totals, divided to scale 2 with
            // half-up rounding. With no gross profit over sales of 80, 0 / 80 gives "0.00".
            assertEquals(list.getBigDecimal("TTL_GRS_PF").divide(list.getBigDecimal("TTL_SELL_VAL"), 2,
                    BigDecimal.ROUND_HALF_UP).toString(), rate);
            EventQueue.invokeAndWait(() -> report.dispose());
        } finally {
            // Rows are deleted children first, in reverse order of insertion, so each parent row
            // is removed only after the rows that point to it.
            sql("DELETE FROM STB_DTL WHERE STB_NUM = 'T992112'", "DELETE FROM GDN WHERE GDN_NUM = 'T992112'",
                    "DELETE FROM STB WHERE STB_NUM = 'T992112'", "DELETE FROM PRODUCT WHERE PROD_ID = 992112",
                    "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992112", "DELETE FROM WAREH WHERE WAREH_ID = 992112",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992112", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992112");
        }
    }

    /** Waits until the screen's worker is done and the event queue has caught up. */
    private static void idle(GrossProfitReportFrame frame) throws Exception {
        // Polls up to 400 times at 50 ms, about 20 seconds, and then carries on without failing.
        // The empty task queued afterwards returns only after the events queued before it have
        // run.
        WireWorker worker = (WireWorker) field(frame, "worker");
        for (int i = 0; i < 400 && !worker.isIdle(); i++) {
            Thread.sleep(50);
        }
        EventQueue.invokeAndWait(() -> { });
    }
}
