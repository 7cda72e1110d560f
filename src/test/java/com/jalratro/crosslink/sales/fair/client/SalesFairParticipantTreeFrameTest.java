package com.jalratro.crosslink.sales.fair.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.swing.Action;
import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * A sales fair saved on the fair screen over the default unit hierarchy opens its participant
 * tree: the vendees of the hierarchy, joined from the selectable list, are saved as participants.
 */
public class SalesFairParticipantTreeFrameTest {

    @Test
    public void selectableVendeeJoinsTheFair() throws Exception {
        ServerFixture.start();
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        if (Workbench.desktopFrame == null) {
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992671, 'T992671', 'T992671', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992671, 1, 'T992671', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992671, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992671, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992671, 1, 'A')",
                "INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES ('DEFAULT', 992671, 1, '1|')");
        JInternalFrame[] frames = new JInternalFrame[2];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(SalesFairFrame.class.getName(), null, null));
            frames[0] = await(SalesFairFrame.class);
            act(frames[0], "newAction");
            StorageDataSet fair = (StorageDataSet) field(frames[0], "masterDataSet");
            EventQueue.invokeAndWait(() -> {
                fair.setString("TFR_NAME", "T992671");
                fair.setString("UNIT_HIER_ID", "DEFAULT");
            });
            act(frames[0], "saveAction");
            act(frames[0], "participantTreeAction");
            frames[1] = await(SalesFairParticipantTreeFrame.class);
            Thread.sleep(1500);
            EventQueue.invokeAndWait(() -> ((JdbTable) field(frames[1], "selectableTable")).selectAll());
            act(frames[1], "joinAction");
            act(frames[1], "saveAction");
            Thread.sleep(1000);
            assertEquals("VE", value("SELECT B.PTP_TYPE FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM) "
                    + "WHERE A.TFR_NAME = 'T992671' AND B.PTP_ID = 992671"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (JInternalFrame f : frames) {
                    if (f != null) {
                        f.dispose();
                    }
                }
            });
            sql("DELETE FROM TFR_PTP WHERE TFR_NUM IN (SELECT TFR_NUM FROM TFR WHERE TFR_NAME = 'T992671')",
                    "DELETE FROM TFR WHERE TFR_NAME = 'T992671'",
                    "DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = 992671", "DELETE FROM VENDEE WHERE VENDEE_ID = 992671",
                    "DELETE FROM PARTNER WHERE PTNR_ID = 992671", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992671",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992671", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992671");
        }
    }

    private static JInternalFrame await(Class<?> type) throws Exception {
        JInternalFrame[] found = new JInternalFrame[1];
        for (int i = 0; i < 200 && found[0] == null; i++) {
            Thread.sleep(50);
            EventQueue.invokeAndWait(() -> {
                for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                    if (type.isInstance(f)) {
                        found[0] = f;
                    }
                }
            });
        }
        Thread.sleep(1500);
        return found[0];
    }

    private static void act(JInternalFrame frame, String name) throws Exception {
        EventQueue.invokeAndWait(() -> ((Action) field(frame, name)).actionPerformed(new ActionEvent(frame, 0, name)));
        Thread.sleep(1500);
        EventQueue.invokeAndWait(() -> { });
    }

    private static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(name);
    }

    private static String value(String query) throws Exception {
        try (Connection c = ServerFixture.connect(); ResultSet r = c.createStatement().executeQuery(query)) {
            return r.next() ? r.getString(1) : null;
        }
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = ServerFixture.connect()) {
            for (String s : statements) {
                c.createStatement().executeUpdate(s);
            }
        }
    }
}
