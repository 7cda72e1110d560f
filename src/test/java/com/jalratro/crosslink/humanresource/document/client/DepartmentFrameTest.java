/*
 * Two GUI tests on the department frame. The first logs in and launches the frame itself, enters
 * only a department number and saves, and expects a message box asking for the code. The second
 * uses ScreenFixture to save a department and then a sub-department under it. It compares the
 * stored SUP_DEPT_ID with the parent's unit id, then checks the parent shown in the refreshed
 * tree. The private helpers find buttons by their Action's class name, wait for a JOptionPane to
 * be shown, and collect components of a type.
 */
package com.jalratro.crosslink.humanresource.document.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalratro.econnect.ScreenFixture;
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
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * A new department saved from the desktop with a number but no code is stopped at the code, which
 * becomes the unit code, instead of reaching the database without one.
 */
public class DepartmentFrameTest {

    @Test
    public void newDepartmentNeedsItsCode() throws Exception {
        ServerFixture.start();
        // Logs in and opens the desktop only when none exists yet. The sa.password system property
        // overrides the default password.
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        String module = DepartmentFrame.class.getName();
        EventQueue.invokeAndWait(() -> Workbench.launchFunction(module, null, null));
        DepartmentFrame frame = null;
        // Waits at most 100 × 100 ms, about 10 seconds, for the launched frame to appear in the
        // work area.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                if (f instanceof DepartmentFrame) {
                    frame = (DepartmentFrame) f;
                }
            }
        }
        assertNotNull(frame);
        // An effectively final copy that the lambdas below can capture.
        DepartmentFrame shown = frame;
        try {
            Thread.sleep(1500);
            EventQueue.invokeAndWait(() -> {
                JTree tree = (JTree) field(shown, "deptTree");
                // Selects the first row when the tree has any, so that the new item is created
                // with a row selected.
                if (tree.getRowCount() > 0) {
                    tree.setSelectionRow(0);
                }
                button(shown, "NewItemAction").doClick();
                ((StorageDataSet) field(shown, "deptDataSet")).setString("DEPT_NUM", "T17B01");
            });
            // Save is queued with invokeLater because it is expected to open a modal message box,
            // which would keep invokeAndWait from returning.
            EventQueue.invokeLater(() -> button(shown, "SaveAction").doClick());
            // The test thread polls for the message box and compares its text.
            assertEquals("Department code is required.", waitForOptionPane().getMessage());
        } finally {
            // Disposes the message box left open by the save before closing the frame.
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

    /**
     * A sub-department added under a department saved a moment before in the same screen is stored
     * under that department's real key, and after a refresh it stands below it in the tree.
     */
    @Test
    public void subDepartmentOfJustSavedDepartmentKeepsItsParent() throws Exception {
        ScreenFixture.desktop();
        DepartmentFrame frame = ScreenFixture.launch(DepartmentFrame.class);
        try {
            Thread.sleep(1500);
            // Waits on the frame's wireWorker before the tree is touched.
            ScreenFixture.idle(frame, "wireWorker");
            ScreenFixture.onEdt(() -> {
                JTree tree = (JTree) field(frame, "deptTree");
                // Clearing and then selecting the top row gives a known starting selection: the
                // first row, or nothing when the tree is empty.
                tree.clearSelection();
                if (tree.getRowCount() > 0) {
                    tree.setSelectionRow(0);
                }
                return null;
            });
            newDepartment(frame, "NewItemAction", "T31BP");
            // The sub-department is added right after its parent's save, with no refresh in
            // between.
            newDepartment(frame, "NewSubItemAction", "T31BC");
            // The parent's UNIT_ID must equal the child's SUP_DEPT_ID, with both departments found
            // through SYS_UNIT by their codes.
            assertEquals(ScreenFixture.value("SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = 'T31BP'"),
                    ScreenFixture.value("SELECT D.SUP_DEPT_ID FROM DEPARTMENT D INNER JOIN SYS_UNIT U"
                            + " ON (U.UNIT_ID = D.DEPT_ID) WHERE U.UNIT_CODE = 'T31BC'"));
            ScreenFixture.act(frame, "refreshAction", 300);
            ScreenFixture.idle(frame, "wireWorker");
            // Walks only the rows the tree currently shows. It reduces the text of the node above
            // T31BC to "T31BP" when that text contains it. If the child's node is not shown, the
            // result is null.
            assertEquals("T31BP", ScreenFixture.onEdt(() -> {
                JTree tree = (JTree) field(frame, "deptTree");
                for (int i = 0; i < tree.getRowCount(); i++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
                    if (node.toString().contains("T31BC")) {
                        return node.getParent().toString().replaceAll(".*(T31BP).*", "$1");
                    }
                }
                return null;
            }));
        } finally {
            EventQueue.invokeAndWait(() -> frame.dispose());
            // '_' matches one character, so 'T31B_' covers both T31BP and T31BC. Each dependent
            // delete finds its ids through SYS_UNIT, so SYS_UNIT is deleted last.
            ScreenFixture.sql("DELETE FROM DEPARTMENT WHERE DEPT_ID IN (SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE LIKE 'T31B_')",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE LIKE 'T31B_')",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE LIKE 'T31B_')",
                    "DELETE FROM SYS_UNIT WHERE UNIT_CODE LIKE 'T31B_'");
        }
    }

    /**
     * Uses the same code as the department's code, number and name, then saves. It waits for
     * wireWorker and asserts that no message was shown.
     */
    private static void newDepartment(DepartmentFrame frame, String action, String code) throws Exception {
        ScreenFixture.onEdt(() -> {
            button(frame, action).doClick();
            StorageDataSet dept = (StorageDataSet) field(frame, "deptDataSet");
            dept.setString("DEPT_CODE", code);
            dept.setString("DEPT_NUM", code);
            dept.setString("DEPT_NAME", code);
            return null;
        });
        // Save runs as a separate event-thread task, after the task that filled the fields has
        // finished.
        ScreenFixture.onEdt(() -> {
            button(frame, "SaveAction").doClick();
            return null;
        });
        ScreenFixture.idle(frame, "wireWorker");
        assertNull(ScreenFixture.shownMessage());
    }

    /**
     * Same lookup as in the other frame tests: the first button, in depth-first order, whose
     * Action's simple class name equals the name given.
     */
    private static AbstractButton button(Container frame, String action) {
        for (AbstractButton b : find(frame, AbstractButton.class)) {
            if (b.getAction() != null && b.getAction().getClass().getSimpleName().equals(action)) {
                return b;
            }
        }
        throw new AssertionError("No button of " + action);
    }

    /**
     * Polls up to 100 times, 100 ms apart, for a showing dialog that contains a JOptionPane, and
     * returns the first one found. If none appears within about 10 seconds, it throws an
     * AssertionError.
     */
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

    /**
     * Depth-first collection of components of the given type below root, excluding root itself.
     */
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
