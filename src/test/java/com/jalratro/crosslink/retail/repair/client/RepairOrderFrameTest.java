package com.jalratro.crosslink.retail.repair.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.junit.Test;

/**
 * Saving an empty new repair order from the desktop names the first required field (the product)
 * and shows the basic info tab that holds it.
 */
public class RepairOrderFrameTest {

    @Test
    public void emptySaveNamesTheProduct() throws Exception {
        ServerFixture.start();
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        String module = RepairOrderFrame.class.getName();
        EventQueue.invokeAndWait(() -> Workbench.launchFunction(module, null, null));
        RepairOrderFrame frame = null;
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                if (f instanceof RepairOrderFrame) {
                    frame = (RepairOrderFrame) f;
                }
            }
        }
        assertNotNull(frame);
        RepairOrderFrame shown = frame;
        try {
            Thread.sleep(1000);
            EventQueue.invokeAndWait(() -> button(shown, "NewAction").doClick());
            Thread.sleep(500);
            EventQueue.invokeLater(() -> button(shown, "SaveAction").doClick());
            JOptionPane message = waitForOptionPane();
            assertEquals("Product code is required.", message.getMessage());
            String tab = null;
            for (JTabbedPane tabs : find(shown.getContentPane(), JTabbedPane.class)) {
                if (tabs.indexOfTab(DataModel.getDefault().getCaption("BASIC_INFO")) >= 0) {
                    tab = tabs.getTitleAt(tabs.getSelectedIndex());
                }
            }
            assertEquals(DataModel.getDefault().getCaption("BASIC_INFO"), tab);
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                shown.dispose();
            });
            // The screen read its codes into the client's code cache; later tests add codes of their own.
            SysCodeHelper.clear();
        }
    }

    private static AbstractButton button(Container frame, String action) {
        for (AbstractButton b : find(frame, AbstractButton.class)) {
            if (b.getAction() != null && b.getAction().getClass().getSimpleName().equals(action)) {
                return b;
            }
        }
        throw new AssertionError("No button of " + action);
    }

    private static JOptionPane waitForOptionPane() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JOptionPane.class).isEmpty()) {
                    return find((JDialog) w, JOptionPane.class).get(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No message box appeared");
    }

    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
