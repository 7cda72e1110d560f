/*
 * Logs in, opens the desktop once per JVM and launches the requirement screen. It then waits for
 * the frame and its type list to load before comparing the first type and first progress with the
 * head row. Type rows are inserted and deleted through a direct connection, so they are committed
 * and visible to the screen's own loading. Swing calls go through the event queue, and the data
 * sets are read from private fields by reflection.
 */
package com.jalratro.crosslink.material.plan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.sql.Connection;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The material requirement screen, opened from the desktop: the first requirement type and progress
 * it preselects stand in its (still empty) head row, so Generate does not stop on "required".
 */
public class MaterialRequirementFrameTest {

    @Test
    public void preselectedTypeAndProgressAreInTheHeadRow() throws Exception {
        ServerFixture.start();
        // A null result from login means success; the password can be set with the sa.password
        // system property.
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        // The desktop is opened only when none exists, so later tests in the same JVM reuse it.
        if (Workbench.desktopFrame == null) {
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        // Inserts an active requisition type, its MTU type and a business type for MRQ documents,
        // so the screen has a type to preselect.
        sql("INSERT INTO MTU_TYPE (MTU_TYPE, DESCRIPTION) VALUES ('T992471', 'T992471')",
                "INSERT INTO MRQ_TYPE (MRQ_TYPE, DESCRIPTION, MTU_TYPE, ACTIVE) VALUES ('T992471', 'T992471', 'T992471', 'T')",
                "INSERT INTO BIZ_TYPE (BIZ_TYPE, DESCRIPTION, DOC_TYPE) VALUES ('T992471', 'T992471', 'MRQ')");
        MaterialRequirementFrame[] frame = new MaterialRequirementFrame[1];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(MaterialRequirementFrame.class.getName(), null, null));
            // Polls up to 200 times at 50 ms, about 10 seconds, until the launched frame appears
            // among the work area's internal frames.
            for (int i = 0; i < 200 && frame[0] == null; i++) {
                Thread.sleep(50);
                EventQueue.invokeAndWait(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof MaterialRequirementFrame) {
                            frame[0] = (MaterialRequirementFrame) f;
                        }
                    }
                });
            }
            StorageDataSet types = dataSet(frame[0], "mrqTypeDataSet");
            // Waits up to 100 × 50 ms for the type list to load.
            for (int i = 0; i < 100 && types.rowCount() == 0; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(500);
            // An empty task that is waited on runs only after events already queued, so work the
            // screen posted has been handled before the head row is read.
            EventQueue.invokeAndWait(() -> { });
            StorageDataSet master = dataSet(frame[0], "masterDataSet");
            assertTrue(types.rowCount() > 0);
            types.first();
            assertEquals(types.getString("MRQ_TYPE"), master.getString("MRQ_TYPE"));
            StorageDataSet progress = dataSet(frame[0], "progressDataSet");
            assertTrue(progress.rowCount() > 0);
            progress.first();
            assertEquals(progress.getString("CODE"), master.getString("PROGRESS"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].doDefaultCloseAction();
                }
            });
            // Deletes in reverse of insert order, since MRQ_TYPE names its MTU_TYPE.
            sql("DELETE FROM BIZ_TYPE WHERE BIZ_TYPE = 'T992471'", "DELETE FROM MRQ_TYPE WHERE MRQ_TYPE = 'T992471'",
                    "DELETE FROM MTU_TYPE WHERE MTU_TYPE = 'T992471'");
        }
    }

    /**
     * Runs the statements in order on one fresh connection, which is closed when they are done.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = ServerFixture.connect()) {
            for (String s : statements) {
                c.createStatement().executeUpdate(s);
            }
        }
    }

    /**
     * Reads a private field declared on MaterialRequirementFrame itself; a missing field or failed
     * access becomes an IllegalStateException.
     */
    private static StorageDataSet dataSet(MaterialRequirementFrame frame, String name) {
        try {
            Field f = MaterialRequirementFrame.class.getDeclaredField(name);
            f.setAccessible(true);
            return (StorageDataSet) f.get(frame);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
