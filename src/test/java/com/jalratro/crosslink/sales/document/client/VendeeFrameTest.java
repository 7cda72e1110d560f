package com.jalratro.crosslink.sales.document.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.sql.Connection;

import javax.swing.Action;
import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The vendee screen, opened from the desktop: a commission warehouse number typed on a vendee
 * names that warehouse (its id and name), as commission settle needs.
 */
public class VendeeFrameTest {

    @Test
    public void typedCommissionWarehouseIsNamed() throws Exception {
        ServerFixture.start();
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        if (Workbench.desktopFrame == null) {
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992665, 'T992665', 'T992665 stock', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992665, 1, 'T992665', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992665, 1, 'CW')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992665, 1, 'A')");
        VendeeFrame[] frame = new VendeeFrame[1];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(VendeeFrame.class.getName(), null, null));
            for (int i = 0; i < 200 && frame[0] == null; i++) {
                Thread.sleep(50);
                EventQueue.invokeAndWait(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof VendeeFrame) {
                            frame[0] = (VendeeFrame) f;
                        }
                    }
                });
            }
            Thread.sleep(1500);
            EventQueue.invokeAndWait(() -> ((Action) field(frame[0], "newAction")).actionPerformed(new ActionEvent(frame[0], 0, "")));
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            EventQueue.invokeAndWait(() -> master.setString("CMS_WAREH_NUM", "T992665"));
            assertEquals(992665, master.getBigDecimal("CMS_WAREH_ID").intValue());
            assertEquals("T992665 stock", master.getString("CMS_WAREH_NAME"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            sql("DELETE FROM WAREH WHERE WAREH_ID = 992665", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992665",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992665", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992665");
        }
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

    private static void sql(String... statements) throws Exception {
        try (Connection c = ServerFixture.connect()) {
            for (String s : statements) {
                c.createStatement().executeUpdate(s);
            }
        }
    }
}
