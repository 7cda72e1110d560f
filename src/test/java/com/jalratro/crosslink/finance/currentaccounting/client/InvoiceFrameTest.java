package com.jalratro.crosslink.finance.currentaccounting.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.borland.dbswing.JdbComboBox;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.sql.Connection;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * Choosing the invoice type of a new invoice sets its receiver type in code; the receiver type's
 * description follows, so saving passes that check and stops at the vendee number instead.
 */
public class InvoiceFrameTest {

    @Test
    public void chosenTypeGivesTheReceiverType() throws Exception {
        ServerFixture.start();
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        sql("INSERT INTO INV_TYPE (INV_TYPE, DESCRIPTION, INV_RCVR_TYPE, INV_RCVR_TYPE_ALT, INV_DTL_TYPE, "
                + "INV_DTL_TYPE_ALT, TAX_RATE, ACTIVE) VALUES ('T16D', 'T16D vendee invoice', 'VE', 'F', 'SB', 'F', 0.17, 'T')");
        InvoiceFrame[] frame = new InvoiceFrame[1];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(InvoiceFrame.class.getName(), null, null));
            for (int i = 0; i < 200 && frame[0] == null; i++) {
                Thread.sleep(50);
                EventQueue.invokeAndWait(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof InvoiceFrame) {
                            frame[0] = (InvoiceFrame) f;
                        }
                    }
                });
            }
            assertNotNull(frame[0]);
            Thread.sleep(1500);
            EventQueue.invokeAndWait(() -> act(frame[0], "newAction"));
            Thread.sleep(500);
            EventQueue.invokeAndWait(() -> ((JdbComboBox) field(frame[0], "comboBox1")).setSelectedItem("T16D vendee invoice"));
            EventQueue.invokeLater(() -> act(frame[0], "saveAction"));
            assertEquals("Vendee number is required.", waitForOptionPane().getMessage());
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            sql("DELETE FROM INV_TYPE WHERE INV_TYPE = 'T16D'");
        }
    }

    private static void act(JInternalFrame frame, String name) {
        ((Action) field(frame, name)).actionPerformed(new ActionEvent(frame, 0, name));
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

    private static JOptionPane waitForOptionPane() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = find((JDialog) w);
                    if (pane != null) {
                        return pane;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No message box appeared");
    }

    private static JOptionPane find(Container root) {
        for (Component c : root.getComponents()) {
            if (c instanceof JOptionPane) {
                return (JOptionPane) c;
            }
            if (c instanceof Container && find((Container) c) != null) {
                return find((Container) c);
            }
        }
        return null;
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = ServerFixture.connect()) {
            for (String s : statements) {
                c.createStatement().executeUpdate(s);
            }
        }
    }
}
