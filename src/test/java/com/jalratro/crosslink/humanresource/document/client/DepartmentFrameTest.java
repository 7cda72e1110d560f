package com.jalratro.crosslink.humanresource.document.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import com.borland.dx.dataset.StorageDataSet;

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
import javax.swing.JTree;

import org.junit.Test;

/**
 * A new department saved from the desktop with a number but no code is stopped at the code, which
 * becomes the unit code, instead of reaching the database without one.
 */
public class DepartmentFrameTest {

    @Test
    public void newDepartmentNeedsItsCode() throws Exception {
        ServerFixture.start();
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        String module = DepartmentFrame.class.getName();
        EventQueue.invokeAndWait(() -> Workbench.launchFunction(module, null, null));
        DepartmentFrame frame = null;
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                if (f instanceof DepartmentFrame) {
                    frame = (DepartmentFrame) f;
                }
            }
        }
        assertNotNull(frame);
        DepartmentFrame shown = frame;
        try {
            Thread.sleep(1500);
            EventQueue.invokeAndWait(() -> {
                JTree tree = (JTree) field(shown, "deptTree");
                if (tree.getRowCount() > 0) {
                    tree.setSelectionRow(0);
                }
                button(shown, "NewItemAction").doClick();
                ((StorageDataSet) field(shown, "deptDataSet")).setString("DEPT_NUM", "T17B01");
            });
            EventQueue.invokeLater(() -> button(shown, "SaveAction").doClick());
            assertEquals("Department code is required.", waitForOptionPane().getMessage());
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                shown.dispose();
            });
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
