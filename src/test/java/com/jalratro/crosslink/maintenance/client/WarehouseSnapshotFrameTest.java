/*
 * Drives the real snapshot screen against a started server, so it needs a display and is skipped
 * when headless. It clicks the Generate button and answers the confirmation box with Yes. It then
 * polls the database until a snapshot stamped after the test began appears, and polls the screen's
 * list until it fills. The list must end up holding every snapshot row, and no message box may be
 * left open. The recursive component search feeds both the button lookup and the dialog detection.
 * The finally block deletes every snapshot row stamped at or after the start time, whether the
 * test passed or failed.
 */
package com.jalratro.crosslink.maintenance.client;

import com.borland.dbswing.JdbTable;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.types.Global;

import org.junit.Assume;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;

/**
 * Generating a warehouse snapshot from its screen when the list may be empty: after the
 * confirmation the snapshot is made and the list shows it, with no message in between.
 */
public class WarehouseSnapshotFrameTest {

    @Test(timeout = 60000)
    public void generateMakesASnapshotAndListsIt() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("OWNER_ID", Global.HQ_ID);
        // The start time is the current time cut to whole seconds and then moved back one second,
        // so 10:00:05.734 becomes 10:00:04.000. A snapshot made during the test still counts and
        // is still cleaned up if its time is kept only to the second.
        Timestamp start = new Timestamp(System.currentTimeMillis() / 1000 * 1000 - 1000);
        try {
            WarehouseSnapshotFrame[] frame = new WarehouseSnapshotFrame[1];
            SwingUtilities.invokeAndWait(() -> frame[0] = new WarehouseSnapshotFrame());
            JdbTable list = find(frame[0].getContentPane(), JdbTable.class).get(0);
            // The click is queued with invokeLater, not invokeAndWait, because it opens a modal
            // confirmation on the event thread. That call would not return until the box closed,
            // so waiting on it here would block the test.
            SwingUtilities.invokeLater(() -> button(frame[0], "GenerateAction").doClick());
            JOptionPane confirm = waitForOptionPane();
            // Setting the pane's value on the event thread closes the dialog built around it and
            // passes Yes to the code that asked.
            SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
            int made = 0;
            // Polls for up to about ten seconds (100 tries of 100 ms) for a snapshot stamped at or
            // after start. The loop stops as soon as one is found.
            for (int i = 0; i < 100 && made == 0; i++) {
                Thread.sleep(100);
                made = count("SELECT COUNT(*) FROM WAREH_SNPT WHERE SNPT_TIME >= ?", start);
            }
            assertEquals(1, made);
            int[] rows = new int[1];
            // After the snapshot exists, waits up to about five more seconds for the list's data
            // set to show rows. The row count is read on the event thread because the screen owns
            // that data set.
            for (int i = 0; i < 50 && rows[0] == 0; i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> rows[0] = list.getDataSet().getRowCount());
            }
            // The extra half second lets any later reload of the list finish before its count is
            // compared with all rows in WAREH_SNPT, including snapshots older than this test.
            Thread.sleep(500);
            assertEquals(count("SELECT COUNT(*) FROM WAREH_SNPT", null), rows[0]);
            // A message box still showing after generation means the screen put a message between
            // the confirmation and the refreshed list, which this test rules out.
            assertEquals(0, openOptionPanes());
        } finally {
            // Each table is cleaned with the same SNPT_TIME bound, in the listed order with
            // WAREH_SNPT last. This runs on its own connection, so snapshots made by the screen's
            // server calls are removed too.
            try (Connection c = ServerFixture.connect()) {
                for (String table : new String[] {"WAREH_STK_X", "LOC_STK_X", "WAREH_BST_X", "LOC_BST_X", "WAREH_AST_X",
                    "LOC_AST_X", "WAREH_SNPT"}) {
                    try (PreparedStatement s = c.prepareStatement("DELETE FROM " + table + " WHERE SNPT_TIME >= ?")) {
                        s.setTimestamp(1, start);
                        s.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Runs a single-value count query on a fresh connection. When time is null the SQL must have
     * no parameter. COUNT always yields one row, so reading the first row without checking next's
     * result is enough here.
     */
    private static int count(String sql, Timestamp time) throws Exception {
        try (Connection c = ServerFixture.connect(); PreparedStatement s = c.prepareStatement(sql)) {
            if (time != null) {
                s.setTimestamp(1, time);
            }
            java.sql.ResultSet rs = s.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Matches buttons by the simple class name of their Action, not by label. It returns the first
     * match in depth-first component order and fails the test when none has that action.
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
     * Counts showing dialogs that contain a JOptionPane, whether or not the pane has been
     * answered.
     */
    private static int openOptionPanes() {
        int open = 0;
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JOptionPane.class).isEmpty()) {
                open++;
            }
        }
        return open;
    }

    /**
     * Waits up to about ten seconds for a showing dialog whose pane still holds
     * UNINITIALIZED_VALUE, meaning nobody has answered it yet. An already answered pane that is
     * still closing is not returned.
     */
    private static JOptionPane waitForOptionPane() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JOptionPane.class).isEmpty()) {
                    JOptionPane pane = find((JDialog) w, JOptionPane.class).get(0);
                    if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                        return pane;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No message box appeared");
    }

    /**
     * Walks the tree depth-first: a parent is added before its own descendants, and nested
     * containers are searched at every level. An empty container gives an empty list.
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
