/*
 * Drives the invoice frame on the Swing desktop against a running server. Each test seeds its
 * invoice type, and for periods a vendee unit, straight over JDBC. It then opens the frame, fires
 * its actions and edits its data sets through private fields found by reflection, and checks the
 * message or data the frame ends with. Seed rows are deleted in a finally block. All UI work runs
 * on the event dispatch thread, through invokeAndWait or ScreenFixture.onEdt, with waits between
 * steps because the frame's work may complete after the call returns. act, field,
 * waitForOptionPane, find and sql are the helpers shared by the tests.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.borland.dbswing.JdbComboBox;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * Choosing the invoice type of a new invoice sets its receiver type in code; the receiver type's
 * description follows, so saving passes that check and stops at the vendee number instead. An invoice
 * of a period type keeps its periods and refuses an overlapping one.
 */
public class InvoiceFrameTest {

    @Test
    public void chosenTypeGivesTheReceiverType() throws Exception {
        // Logs in and opens the desktop only when no desktop frame exists yet, so tests in the
        // same JVM share one session. The login result must be null for the test to go on.
        ServerFixture.start();
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        // The description must match the combo box item chosen below exactly. The type's receiver
        // type VE is what the frame should fill in when the type is chosen.
        sql("INSERT INTO INV_TYPE (INV_TYPE, DESCRIPTION, INV_RCVR_TYPE, INV_RCVR_TYPE_ALT, INV_DTL_TYPE, "
                + "INV_DTL_TYPE_ALT, TAX_RATE, ACTIVE) VALUES ('T16D', 'T16D vendee invoice', 'VE', 'F', 'SB', 'F', 0.17, 'T')");
        // A one-element array lets the lambdas, which can only capture effectively final locals,
        // hand the frame found on the event thread back to the test thread.
        InvoiceFrame[] frame = new InvoiceFrame[1];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(InvoiceFrame.class.getName(), null, null));
            // Polls up to 200 times at 50 ms, about 10 seconds, because launchFunction may add the
            // frame to the work area later than it returns.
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
            // This test waits with fixed pauses between steps, unlike the later tests, which wait
            // with waitIdle.
            Thread.sleep(1500);
            EventQueue.invokeAndWait(() -> act(frame[0], "newAction"));
            Thread.sleep(500);
            EventQueue.invokeAndWait(() -> ((JdbComboBox) field(frame[0], "comboBox1")).setSelectedItem("T16D vendee invoice"));
            // invokeLater rather than invokeAndWait: saving shows a modal message box that would
            // block an invokeAndWait until closed, so the test thread must stay free to find the
            // box.
            EventQueue.invokeLater(() -> act(frame[0], "saveAction"));
            // Reaching the vendee number message shows that the receiver type check passed once
            // the type was chosen.
            assertEquals("Vendee number is required.", waitForOptionPane().getMessage());
        } finally {
            // Disposes every dialog, including a message box left open by a failed assertion, and
            // then the frame, on the event thread. The type is deleted afterwards so the next run
            // can insert it again.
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

    /**
     * An invoice of a period type: two periods typed (November, December) and saved, reopened with both; a third
     * period overlapping both is refused (issue 80 item 5: every period was refused as overlapping itself).
     */
    @Test
    public void twoPeriodsSavedReopenedAndAnOverlappingThirdRefused() throws Exception {
        // Children go before parents: periods of the vendee's invoices, the invoices, the type,
        // then the unit's classification, owner row and the unit itself. The list runs first to
        // clear a failed run's leftovers, and again in finally.
        String[] clean = {"DELETE FROM INV_PERD WHERE INV_NUM IN (SELECT INV_NUM FROM INV WHERE VENDEE_ID = 998051)",
            "DELETE FROM INV WHERE VENDEE_ID = 998051", "DELETE FROM INV_TYPE WHERE INV_TYPE = 'T80P'",
            "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 998051", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 998051",
            "DELETE FROM SYS_UNIT WHERE UNIT_ID = 998051"};
        sql(clean);
        // Period type T80P has detail type PD. Unit 998051 is numbered T998051 and classified VE
        // under owner 1, which makes it the vendee number typed on the new invoice.
        sql("INSERT INTO INV_TYPE (INV_TYPE, DESCRIPTION, INV_RCVR_TYPE, INV_RCVR_TYPE_ALT, INV_DTL_TYPE, "
                + "INV_DTL_TYPE_ALT, TAX_RATE, ACTIVE) VALUES ('T80P', 'T80P period invoice', 'VE', 'F', 'PD', 'F', 0.17, 'T')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (998051, 'T998051', 'T998051', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (998051, 1, 'T998051', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (998051, 1, 'VE')");
        desktop();
        InvoiceFrame frame = launch(InvoiceFrame.class);
        try {
            waitIdle(frame);
            // The master and period data sets are read once. The same objects are used in every
            // later event-thread call.
            DataSet master = (DataSet) field(frame, "masterDataSet");
            DataSet perd = (DataSet) field(frame, "perdDataSet");
            onEdt(() -> {
                act(frame, "newAction");
                ((JdbComboBox) field(frame, "comboBox1")).setSelectedItem("T80P period invoice");
                master.setString("VENDEE_NUM", "T998051");
                return null;
            });
            // From and to dates in pairs, read two at a time. The second pair starts the day after
            // the first ends, so they do not overlap. The third starts inside the first and ends
            // inside the second, so it overlaps both.
            String[] periods = {"2026-11-01", "2026-11-30", "2026-12-01", "2026-12-31", "2026-11-20", "2026-12-05"};
            // Carries a post failure's message out of the lambda. It is never reset, so a refusal
            // on an early pass would also fail the later checks.
            String[] refused = new String[1];
            for (int i = 0; i < periods.length; i += 2) {
                // An effectively final copy of i for the lambdas.
                int at = i;
                // Before the third period: saving the first two must have shown no message. Then
                // the list is refreshed and the saved invoice found again by its number, and it
                // must show exactly the two saved periods.
                if (i == 4) {
                    assertNull(shownMessage());
                    String num = onEdt(() -> master.getString("INV_NUM"));
                    onEdt(() -> {
                        act(frame, "refreshAction");
                        return null;
                    });
                    waitIdle(frame);
                    onEdt(() -> {
                        // The DataRow holds only INV_NUM, so locate matches on the invoice number
                        // alone and moves to the first such row.
                        DataRow row = new DataRow(master, "INV_NUM");
                        row.setString("INV_NUM", num);
                        return master.locate(row, Locate.FIRST);
                    });
                    waitIdle(frame);
                    assertEquals(2, (int) onEdt(() -> perd.getRowCount()));
                }
                onEdt(() -> {
                    act(frame, "perdNewAction");
                    perd.setDate("FROM_DATE", Date.valueOf(periods[at]));
                    perd.setDate("TO_DATE", Date.valueOf(periods[at + 1]));
                    perd.setBigDecimal("SELL_VAL", new BigDecimal(100));
                    try {
                        perd.post();
                    } catch (Exception e) {
                        refused[0] = e.getMessage();
                    }
                    // Saving only after the second period sends both periods in one save.
                    if (at == 2) {
                        act(frame, "saveAction");
                    }
                    return null;
                });
                waitIdle(frame);
                // Traced: pass 0 posts the first range against nothing, pass 2 a range adjacent to
                // it, and both must pass. Pass 4 overlaps both and must be refused with the
                // overlap text.
                assertEquals(at == 4 ? "The date ranges must not overlap." : null, refused[0]);
            }
        } finally {
            close(frame);
            sql(clean);
        }
    }

    /** A period's invoice value cleared: its sell value becomes zero, and no error is thrown (issue 83). */
    @Test
    public void clearedPeriodInvoiceValueZeroesTheSellValue() throws Exception {
        String clean = "DELETE FROM INV_TYPE WHERE INV_TYPE = 'T83P'";
        sql(clean);
        sql("INSERT INTO INV_TYPE (INV_TYPE, DESCRIPTION, INV_RCVR_TYPE, INV_RCVR_TYPE_ALT, INV_DTL_TYPE, "
                + "INV_DTL_TYPE_ALT, TAX_RATE, ACTIVE) VALUES ('T83P', 'T83P period invoice', 'VE', 'F', 'PD', 'F', 0.17, 'T')");
        desktop();
        InvoiceFrame frame = launch(InvoiceFrame.class);
        try {
            waitIdle(frame);
            DataSet perd = (DataSet) field(frame, "perdDataSet");
            // Every step runs in one event-thread call. The lambda returns the text of a
            // RuntimeException from clearing the invoice value, or null when none is thrown.
            String refused = onEdt(() -> {
                act(frame, "newAction");
                ((JdbComboBox) field(frame, "comboBox1")).setSelectedItem("T83P period invoice");
                act(frame, "perdNewAction");
                perd.setBigDecimal("SELL_VAL", new BigDecimal(100));
                try {
                    // Assigning null to INV_VAL is the step under test. SELL_VAL was set to 100
                    // just above, so a result of zero shows that the clear changed it.
                    perd.setAssignedNull("INV_VAL");
                } catch (RuntimeException e) {
                    return String.valueOf(e);
                }
                return null;
            });
            assertNull(refused);
            // compareTo rather than equals, because BigDecimal.equals also compares scale and
            // would treat 0.00 as different from ZERO.
            assertEquals(0, BigDecimal.ZERO.compareTo(onEdt(() -> perd.getBigDecimal("SELL_VAL"))));
        } finally {
            close(frame);
            sql(clean);
        }
    }

    /**
     * Fires the Action held in the frame's named field directly, with the field name as the
     * command, bypassing buttons and menus. Callers run it on the event thread.
     */
    private static void act(JInternalFrame frame, String name) {
        ((Action) field(frame, name)).actionPerformed(new ActionEvent(frame, 0, name));
    }

    /**
     * Walks from the runtime class up through its superclasses, because the fields may be declared
     * on a base frame class. The nearest declaration wins. An unknown name throws
     * IllegalStateException carrying that name.
     */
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

    /**
     * Runs on the test thread, scanning the showing dialogs every 100 ms up to 100 times, about 10
     * seconds. It fails with an AssertionError if no message box appears.
     */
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

    /**
     * Depth-first search through the component tree, returning the first JOptionPane found or
     * null.
     */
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

    /**
     * Opens a fresh connection per call and runs the statements in order as updates. The first
     * statement that fails throws and skips the rest. The connection is closed either way.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = ServerFixture.connect()) {
            for (String s : statements) {
                c.createStatement().executeUpdate(s);
            }
        }
    }
}
