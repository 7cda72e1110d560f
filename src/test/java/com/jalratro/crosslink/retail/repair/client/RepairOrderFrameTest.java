/*
 * Drives the repair order screen on the shared desktop through the Swing event thread. The first
 * test opens the desktop if needed, launches the screen as a desktop function, presses New and
 * then Save through the buttons bound to those actions, and reads the message box and the selected
 * tab. The second test builds a unit, a warehouse and an order in SQL, opens the order by its
 * number, confirms and registers it, and checks the rows written. Both tests dispose every dialog
 * and the frame and clear the client code cache in finally, because the static desktop outlives
 * each test.
 */
package com.jalratro.crosslink.retail.repair.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import javax.swing.Action;
import com.borland.dx.dataset.StorageDataSet;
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
 * and shows the basic info tab that holds it. An order confirmed on the screen (no operation step
 * yet, no advance payment typed) can be registered.
 */
public class RepairOrderFrameTest {

    @Test
    public void emptySaveNamesTheProduct() throws Exception {
        ServerFixture.start();
        // The desktop is static, so login and opening happen only in the first test that finds it
        // absent; login is expected to return null.
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        String module = RepairOrderFrame.class.getName();
        // The frame may not be in the work area yet when launchFunction returns. The loop
        // therefore polls every 100 ms, at most 100 times (about 10 seconds), until a
        // RepairOrderFrame appears.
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
        // This is an effectively final copy of frame, for use inside the lambdas below.
        RepairOrderFrame shown = frame;
        try {
            Thread.sleep(1000);
            // New is clicked, and waited for, on the event thread; the sleeps give the screen time
            // to settle around it.
            EventQueue.invokeAndWait(() -> button(shown, "NewAction").doClick());
            Thread.sleep(500);
            // invokeLater is used instead of invokeAndWait. If Save opens a modal message box,
            // doClick would not return until that box closed, and the wait below would never run.
            EventQueue.invokeLater(() -> button(shown, "SaveAction").doClick());
            JOptionPane message = waitForOptionPane();
            assertEquals("Product code is required.", message.getMessage());
            String tab = null;
            // Searches every tabbed pane in the frame for one that has a BASIC_INFO tab and
            // records that pane's selected title. If no pane has that tab, tab stays null and the
            // assertion fails.
            for (JTabbedPane tabs : find(shown.getContentPane(), JTabbedPane.class)) {
                if (tabs.indexOfTab(DataModel.getDefault().getCaption("BASIC_INFO")) >= 0) {
                    tab = tabs.getTitleAt(tabs.getSelectedIndex());
                }
            }
            assertEquals(DataModel.getDefault().getCaption("BASIC_INFO"), tab);
        } finally {
            // Disposes every JDialog, including a message box left open, and then the frame, even
            // when an assertion failed.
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

    @Test
    public void confirmedOrderIsRegistered() throws Exception {
        ScreenFixture.desktop();
        ScreenFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992435, 'T992435', 'T992435', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992435, 1, 'T992435', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992435, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (992435, 1, 1, 'A')",
                "INSERT INTO RPO (RPO_NUM, UNIT_ID, DOC_DATE, REP_KIND, REG_WAREH_ID, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED, "
                + "DS_STLD, RT_STLD, FEE_STLD, MON_STLD, IS_CMS, URGENT) VALUES ('T992435', 1, CURDATE(), 'C', 992435, 'PG', 'F', "
                + "'F', 'F', 'F', 'F', 'F', 'F', 'F', 'F')");
        // A one-element array lets the lambda on the event thread hand the new frame back to the
        // test thread.
        RepairOrderFrame[] frame = new RepairOrderFrame[1];
        try {
            EventQueue.invokeAndWait(() -> {
                frame[0] = new RepairOrderFrame();
                // Creating the frame and loading it by key both run on the event thread.
                frame[0].showByKey(Workbench.workArea, "T992435");
            });
            ScreenFixture.waitIdle(frame[0]);
            ScreenFixture.act(frame[0], "confirmAction", 500);
            ScreenFixture.waitIdle(frame[0]);
            // The order was inserted with PROGRESS 'PG'. Confirm is expected to move it to 'CN'
            // and to enable registerAction before register is pressed.
            assertEquals("CN", ((StorageDataSet) ScreenFixture.field(frame[0], "masterDataSet")).getString("PROGRESS"));
            assertTrue(((Action) ScreenFixture.field(frame[0], "registerAction")).isEnabled());
            ScreenFixture.act(frame[0], "registerAction", 500);
            ScreenFixture.waitIdle(frame[0]);
            // Registration is checked in the database: EFFECTIVE becomes 'T', and an RPO_OP row
            // with 'RG' is written.
            assertEquals("T", ScreenFixture.value("SELECT EFFECTIVE FROM RPO WHERE RPO_NUM = 'T992435'"));
            assertEquals("RG", ScreenFixture.value("SELECT RPO_OP FROM RPO_OP WHERE RPO_NUM = 'T992435'"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                // frame[0] is still null when the constructor threw, so dispose is guarded.
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            // This runs whether or not the test passed. Rows keyed on the order are deleted before
            // the order, and the warehouse, classification and owner rows before the unit, so the
            // unit is removed last.
            ScreenFixture.sql("DELETE FROM RPO_OP WHERE RPO_NUM = 'T992435'", "DELETE FROM RPO_PPY WHERE RPO_NUM = 'T992435'",
                    "DELETE FROM RPO WHERE RPO_NUM = 'T992435'", "DELETE FROM WAREH WHERE WAREH_ID = 992435",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992435", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992435", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992435");
            SysCodeHelper.clear();
        }
    }

    /**
     * Returns the first button, in depth-first order, whose action's class has the simple name
     * given. Buttons with no action are skipped, and no match throws an AssertionError that names
     * the action.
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
     * Every 100 ms, for up to 100 rounds, looks through the showing JDialogs and returns the first
     * JOptionPane inside one of them; hidden dialogs are ignored.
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
     * Collects, depth first, every descendant of root that is an instance of type, with each
     * parent ahead of its own children. Root itself is never checked, and an empty list comes back
     * when nothing matches.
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
