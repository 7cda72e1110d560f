/*
 * Checks the trade fair assessment screen: with a checked, open fair T992431 and a VE participant
 * seeded, setting the fair number and then the participant number leads listEntity to return an
 * empty record set. The test starts the server fixture, logs in as SA and opens the MAIN desktop
 * only if it is not open yet. It launches the function through the workbench and polls the work
 * area for the frame that opened. dataSet reaches private data set fields by reflection, and sql
 * runs each statement in turn on a fresh connection.
 */
package com.jalratro.crosslink.sales.fair.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.sql.Connection;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The trade fair assessment screen, opened from the desktop: a participant number typed under a
 * checked fair is the participant the assessment is run for.
 */
public class SalesFairAssessFrameTest {

    @Test
    public void typedParticipantIsAssessed() throws Exception {
        ServerFixture.start();
        // A null result from login is taken as success; the sa.password system property overrides
        // the password.
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        // Another test in the same JVM may already have opened the desktop, so it is opened only
        // when desktopFrame is null.
        if (Workbench.desktopFrame == null) {
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        // CHECKED 'T' and CLOSED 'F' make the fair a checked, open one, and TFR_PTP ties unit
        // 992431 to it as participant type VE.
        String[] seed = {"INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) "
                + "VALUES (992431, 'T992431', 'T992431', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992431, 1, 'T992431', 'F')",
                "INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID, MULTI_COLOR, MULTI_EDITION, MULTI_SPEC, DELETED, CHECKED, "
                + "CLOSED) VALUES ('T992431', 'T992431', 1, 'F', 'F', 'F', 'F', 'T', 'F')",
                "INSERT INTO TFR_PTP (TFR_NUM, PTP_TYPE, PTP_ID, FINISHED, ORD_TYPE) VALUES ('T992431', 'VE', 992431, 'F', '*')"};
        sql(seed);
        SalesFairAssessFrame[] frame = new SalesFairAssessFrame[1];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(SalesFairAssessFrame.class.getName(), null, null));
            // Polls up to 200 times at 50 ms, about ten seconds, reading the frames on the event
            // thread, and stops once one is found; if none appears, frame[0] stays null and the
            // next step fails.
            for (int i = 0; i < 200 && frame[0] == null; i++) {
                Thread.sleep(50);
                EventQueue.invokeAndWait(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof SalesFairAssessFrame) {
                            frame[0] = (SalesFairAssessFrame) f;
                        }
                    }
                });
            }
            Thread.sleep(1000);
            // Both sets run in one event task, with the fair number set before the participant
            // number placed under it.
            EventQueue.invokeAndWait(() -> {
                dataSet(frame[0], "tfrDataSet").setString("TFR_NUM", "T992431");
                dataSet(frame[0], "ptpDataSet").setString("PTP_NUM", "T992431");
            });
            // listEntity is called with null off the event thread, and the seed gives it nothing
            // to list, so zero rows are expected.
            assertEquals(0, ((RecordSet) frame[0].listEntity(null)).recordCount());
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].doDefaultCloseAction();
                }
            });
            // Participant and owner rows are deleted before the fair and the unit they refer to.
            sql("DELETE FROM TFR_PTP WHERE TFR_NUM = 'T992431'", "DELETE FROM TFR WHERE TFR_NUM = 'T992431'",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992431", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992431");
        }
    }

    /**
     * Reads only a field declared on SalesFairAssessFrame itself; a missing or unreadable field
     * becomes an IllegalStateException.
     */
    private static StorageDataSet dataSet(SalesFairAssessFrame frame, String name) {
        try {
            Field f = SalesFairAssessFrame.class.getDeclaredField(name);
            f.setAccessible(true);
            return (StorageDataSet) f.get(frame);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Statements run in the given order on one connection that is closed at the end, and the first
     * one that fails stops the rest.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = ServerFixture.connect()) {
            for (String s : statements) {
                c.createStatement().executeUpdate(s);
            }
        }
    }
}
