/*
 * Opens the pay dialog through DocPayDialog.settle on the event thread with a sum of 30, and finds
 * it among the open windows once its mode list is filled. It pays as a cashier does: choose a pay
 * mode in the first combo box, type a sum in payValField and press Enter. Pay modes, their
 * currency and system parameters are written straight to the 'crosslink' pool. The
 * PaymentModeHelper and SysParameterHelper caches are cleared after each change so the client sees
 * the new values. Each finally block disposes every window and restores the rows and parameters.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.econnect.dataformat.CodeValue;

import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The pay dialog opened without options (DocPayDialog.settle of the counter's plain overload): a
 * bank-card line goes to the terminal the MIS POS formula names, whose stand-in refuses it, and the
 * sum is then paid in cash.
 */
public class DocPayDialogTest {

    @Test
    public void bankCardReachesTheTerminalThenCashPays() throws Exception {
        // SA is logged in only when the client has no OWNER_ID yet, so each test works whether it
        // runs alone or after others.
        ServerFixture.start();
        if (Consumer.getDefaultConsumer().getEnv("OWNER_ID") == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        }
        // A temporary settings file names device RTTPOS, the target of the formula set below,
        // 'Counter terminal'; the refusal message is expected to begin with that name.
        File settings = File.createTempFile("workbench", ".properties");
        try (FileWriter out = new FileWriter(settings)) {
            out.write("device.RTTPOS.device_name=Counter terminal\n");
        }
        System.setProperty("workbench.settings", settings.getPath());
        // the formula MisPosPortalFrameTest sets: the client keeps a parameter's value for its whole run
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'RTT=RTTPOS' WHERE PARM_ID = 'MIS_POS_PAY_MODE_FORMULA'");
        // Negative ids keep the test modes apart from existing ones, and both modes get currency 1
        // in PAY_MODE_CURR.
        sql("INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, DELETED) VALUES "
            + "(-2401, 'RTT', 'Bank card', 'F'), (-2402, 'T24CA', 'Cash', 'F')");
        sql("INSERT INTO PAY_MODE_CURR (PAY_MODE_ID, CURR_ID) VALUES (-2401, 1), (-2402, 1)");
        // The cache is cleared after the inserts so the dialog loads the new modes.
        PaymentModeHelper.clear();
        StorageDataSet payLines = payLines();
        boolean[] settled = new boolean[1];
        try {
            // The dialog's result is read only after it closes, so settle is posted with
            // invokeLater and its return value carried out through a one-slot array.
            SwingUtilities.invokeLater(() -> settled[0] = DocPayDialog.settle(new JFrame(), new BigDecimal(30),
                new BigDecimal(30), new BigDecimal(30), null, payLines));
            DocPayDialog dialog = waitForDialog();
            // Paying 30 with the RTT mode sends the line to RTTPOS and brings up the refusal box.
            pay(dialog, -2401, "30");
            JOptionPane refusal = waitForOptionPane();
            assertEquals("Counter terminal: no payment terminal is connected, the payment of 30 was not done.",
                refusal.getMessage());
            // Setting the option pane's value answers the box, as pressing OK would.
            SwingUtilities.invokeAndWait(() -> refusal.setValue(JOptionPane.OK_OPTION));
            // The test pays 30 in cash, then presses Enter on an empty sum field; the loop after
            // it waits up to 10 seconds for the dialog to close.
            pay(dialog, -2402, "30");
            pay(dialog, -2402, "");
            for (int i = 0; i < 100 && dialog.isShowing(); i++) {
                Thread.sleep(100);
            }
            assertTrue(settled[0]);
            // Only the cash line is kept; the refused card payment leaves no row.
            assertEquals(1, payLines.getRowCount());
            assertEquals(-2402, payLines.getBigDecimal("PAY_MODE_ID").intValue());
        } finally {
            // Every window is disposed, including a dialog left open by a failure, so the next
            // test starts with none showing.
            for (Window w : Window.getWindows()) {
                SwingUtilities.invokeAndWait(w::dispose);
            }
            sql("DELETE FROM PAY_MODE_CURR WHERE PAY_MODE_ID IN (-2401, -2402)");
            sql("DELETE FROM PAY_MODE WHERE PAY_MODE_ID IN (-2401, -2402)");
            PaymentModeHelper.clear();
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'MIS_POS_PAY_MODE_FORMULA'");
            System.clearProperty("workbench.settings");
            settings.delete();
        }
    }

    /** With card numbers required for external modes, a mode whose code only begins an external code pays without a card. */
    @Test
    public void modeWithinAnExternalCodeNeedsNoCard() throws Exception {
        ServerFixture.start();
        if (Consumer.getDefaultConsumer().getEnv("OWNER_ID") == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        }
        // The external code list holds 'T24CAX', which begins with the cash mode's code 'T24CA'
        // but is not equal to it.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T24CAX' WHERE PARM_ID = 'EXTERNAL_PAY_MODE_CODES'");
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'CARD_NUMBER_REQUIRED_WHEN_EXTERNAL_PAYING'");
        // Both parameters change before the dialog opens, and SysParameterHelper is cleared so
        // they are read afresh.
        SysParameterHelper.clear();
        sql("INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, DELETED) VALUES (-2402, 'T24CA', 'Cash', 'F')");
        sql("INSERT INTO PAY_MODE_CURR (PAY_MODE_ID, CURR_ID) VALUES (-2402, 1)");
        PaymentModeHelper.clear();
        StorageDataSet payLines = payLines();
        boolean[] settled = new boolean[1];
        try {
            SwingUtilities.invokeLater(() -> settled[0] = DocPayDialog.settle(new JFrame(), new BigDecimal(30),
                new BigDecimal(30), new BigDecimal(30), null, payLines));
            DocPayDialog dialog = waitForDialog();
            pay(dialog, -2402, "30");
            pay(dialog, -2402, "");
            for (int i = 0; i < 100 && dialog.isShowing(); i++) {
                Thread.sleep(100);
            }
            assertTrue(settled[0]);
            // A single pay line means the cash payment went through without a card number being
            // asked for.
            assertEquals(1, payLines.getRowCount());
        } finally {
            for (Window w : Window.getWindows()) {
                SwingUtilities.invokeAndWait(w::dispose);
            }
            sql("DELETE FROM PAY_MODE_CURR WHERE PAY_MODE_ID = -2402");
            sql("DELETE FROM PAY_MODE WHERE PAY_MODE_ID = -2402");
            PaymentModeHelper.clear();
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'EXTERNAL_PAY_MODE_CODES'");
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'CARD_NUMBER_REQUIRED_WHEN_EXTERNAL_PAYING'");
            SysParameterHelper.clear();
        }
    }

    /** The counter's pay lines (CounterFrame's payDataSet, less its display lookups). */
    private static StorageDataSet payLines() {
        String[] models = {"RLB_PAY.LINE_NUM", "RLB_PAY.PAY_MODE_ID", "PAY_MODE.PAY_MODE_CODE", "CURR_TYPE.CURR_ID",
            "RLB_PAY.CARD_NUM", "RLB_PAY.ORG_PAY_VAL", "RLB_PAY.EXCH_RATE", "RLB_PAY.PAY_VAL", "RLB_PAY.REF_NUM",
            "RLB_PAY.SWF_NUM", "RLB_PAY.CARD_VALD"};
        // One extra column beyond the models, MAX_LINE_NUM, is a max aggregate over LINE_NUM with
        // no grouping, so it holds the highest line number in the set.
        Column[] columns = new Column[models.length + 1];
        for (int i = 0; i < models.length; i++) {
            columns[i] = new Column();
            columns[i].setModel(models[i]);
        }
        columns[models.length] = new Column();
        columns[models.length].setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        columns[models.length].setModel("RLB_PAY.LINE_NUM");
        columns[models.length].setColumnName("MAX_LINE_NUM");
        StorageDataSet set = new StorageDataSet();
        set.setColumns(columns);
        set.open();
        return set;
    }

    /** Picks the pay mode, types the sum and presses Enter in the sum field, as the cashier does. */
    @SuppressWarnings("unchecked")
    private static void pay(DocPayDialog dialog, int modeId, String value) throws Exception {
        // The mode is chosen with invokeAndWait, so the selection is done before the sum is typed.
        // The first combo box found is taken as the mode list, and its items are matched by their
        // CodeValue code.
        SwingUtilities.invokeAndWait(() -> {
            JComboBox<CodeValue> modes = find(dialog, JComboBox.class).get(0);
            for (int i = 0; i < modes.getItemCount(); i++) {
                if (((BigDecimal) modes.getItemAt(i).code).intValue() == modeId) {
                    modes.setSelectedIndex(i);
                }
            }
        });
        // The key event is posted with invokeLater, so the test thread is not held if the Enter
        // handler opens a modal box such as the refusal.
        SwingUtilities.invokeLater(() -> {
            JTextField sum = field(dialog, "payValField");
            sum.setText(value);
            // Enter is delivered as a KEY_TYPED '\n' with VK_UNDEFINED, the form a typed character
            // takes.
            sum.dispatchEvent(new KeyEvent(sum, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, '\n'));
        });
        // A fixed 300 ms pause gives the handler time to run before the next step.
        Thread.sleep(300);
    }

    /**
     * Reads a private field of DocPayDialog by reflection; a missing field becomes an
     * AssertionError, so the test fails at once.
     */
    private static JTextField field(DocPayDialog dialog, String name) {
        try {
            java.lang.reflect.Field f = DocPayDialog.class.getDeclaredField(name);
            f.setAccessible(true);
            return (JTextField) f.get(dialog);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The pay dialog once its settings are loaded (its pay modes offered). */
    @SuppressWarnings("rawtypes")
    private static DocPayDialog waitForDialog() throws Exception {
        // Polls for up to 10 seconds, making 100 tries 100 ms apart.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof DocPayDialog && w.isShowing()
                    && ((JComboBox) find((DocPayDialog) w, JComboBox.class).get(0)).getItemCount() > 0) {
                    return (DocPayDialog) w;
                }
            }
            Thread.sleep(100);
        }
        // On timeout the message lists each showing window's class and any option pane message, to
        // show what opened instead.
        StringBuilder shown = new StringBuilder();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                shown.append(w.getClass().getName()).append(' ');
                for (JOptionPane p : find(w, JOptionPane.class)) {
                    shown.append(p.getMessage()).append(' ');
                }
            }
        }
        throw new AssertionError("The pay dialog did not open: " + shown);
    }

    private static JOptionPane waitForOptionPane() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JOptionPane.class).isEmpty()) {
                    JOptionPane pane = find((JDialog) w, JOptionPane.class).get(0);
                    // A pane whose value is still UNINITIALIZED_VALUE has not been answered, so a
                    // pane that was answered but is still showing is passed over.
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
     * Walks the whole component tree depth-first; the root itself is not tested.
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

    /**
     * Each statement runs on its own connection from the 'crosslink' pool, which
     * try-with-resources closes.
     */
    private static void sql(String sql) throws Exception {
        try (Connection connection = Service.getDefault().getPool("crosslink").open();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }
}
