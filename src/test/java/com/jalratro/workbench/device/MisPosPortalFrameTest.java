/*
 * Builds the MIS POS portal with a temporary settings file and a SYS_PARAMETER formula that point
 * the pay mode RTT at the device RTTPOS. It checks which operations are enabled, pays 12.50
 * through the input dialog, and expects a refusal message instead of a payment. Dialogs are found
 * by polling the showing windows, and buttons by the class name of their action. The inserted pay
 * mode, the saved formula, the settings property and the temporary file are all restored in
 * `finally`.
 */
package com.jalratro.workbench.device;

import com.jalratro.crosslink.assistant.client.MisPosPortalFrame;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The MIS POS portal gets the terminal that MIS_POS_PAY_MODE_FORMULA and the client settings name,
 * offers the operations the settings allow, and a payment through the stand-in terminal is
 * refused: nothing is paid.
 */
public class MisPosPortalFrameTest {

    @Test
    public void paymentThroughTheStandInTerminalStaysUnpaid() throws Exception {
        ServerFixture.start();
        // Sets the user and owner in the session context before anything on the screen reads them.
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("OWNER_ID", Global.HQ_ID);
        // The settings file names the device RTTPOS as "Counter terminal" and allows it to pay.
        // Its path is handed over through the `workbench.settings` system property.
        File settings = File.createTempFile("workbench", ".properties");
        try (FileWriter out = new FileWriter(settings)) {
            out.write("device.RTTPOS.device_name=Counter terminal\ndevice.RTTPOS.canPay=T\n");
        }
        System.setProperty("workbench.settings", settings.getPath());
        // The current formula is saved first so the `finally` block can put it back.
        String formula = text("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'MIS_POS_PAY_MODE_FORMULA'");
        // The formula names RTT, the pay mode code inserted below, and RTTPOS, the device key used
        // in the settings file.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'RTT=RTTPOS' WHERE PARM_ID = 'MIS_POS_PAY_MODE_FORMULA'");
        // PaymentModeWaiter.list offers only modes not marked deleted (DELETED = 'F').
        sql("INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, DELETED) VALUES (-73, 'RTT', 'Bank card', 'F')");
        // `PaymentModeHelper` is cleared after the insert and again after the delete, so the
        // helper is reset at both points.
        PaymentModeHelper.clear();
        try {
            MisPosPortalFrame[] frame = new MisPosPortalFrame[1];
            // The frame is built on the EDT, and the enabled state of its buttons reflects the
            // settings: pay allowed, sign-in not.
            SwingUtilities.invokeAndWait(() -> frame[0] = new MisPosPortalFrame());
            assertTrue(button(frame[0], "PayAction").isEnabled());
            assertFalse(button(frame[0], "SignInAction").isEnabled());

            // `invokeLater` is used because the click opens a dialog, and this thread has to stay
            // free to find it and answer it.
            SwingUtilities.invokeLater(() -> button(frame[0], "PayAction").doClick());
            // The first unanswered pane is the amount input.
            JOptionPane input = waitForOptionPane();
            SwingUtilities.invokeAndWait(() -> {
                // Both the text field and the pane's input value get 12.50, so whichever one the
                // portal reads holds the amount. Setting the pane's value to OK then answers it as
                // the OK button would.
                find(input, JTextField.class).get(0).setText("12.50");
                input.setInputValue("12.50");
                input.setValue(JOptionPane.OK_OPTION);
            });
            // The second unanswered pane is the refusal; the input pane is skipped because its
            // value is no longer uninitialized.
            JOptionPane refusal = waitForOptionPane();
            assertEquals("Counter terminal: no payment terminal is connected, the payment of 12.50 was not done.",
                refusal.getMessage());
            SwingUtilities.invokeAndWait(() -> refusal.setValue(JOptionPane.OK_OPTION));
        } finally {
            sql("DELETE FROM PAY_MODE WHERE PAY_MODE_ID = -73");
            PaymentModeHelper.clear();
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '" + formula + "' WHERE PARM_ID = 'MIS_POS_PAY_MODE_FORMULA'");
            System.clearProperty("workbench.settings");
            settings.delete();
        }
    }

    /**
     * Matches on the simple class name of the button's `Action`, so "PayAction" names an action
     * class; it throws `AssertionError` when no button matches.
     */
    private static AbstractButton button(Container frame, String action) {
        for (AbstractButton b : find(frame, AbstractButton.class)) {
            if (b.getAction() != null && b.getAction().getClass().getSimpleName().equals(action)) {
                return b;
            }
        }
        throw new AssertionError("No button of " + action);
    }

    /** The option pane of the next dialog that shows up. */
    private static JOptionPane waitForOptionPane() throws Exception {
        // Scans showing dialogs every 100 ms for about 10 seconds and returns only a pane whose
        // value is still `UNINITIALIZED_VALUE`, so a pane already answered but still on screen is
        // passed over.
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
     * Depth-first and in component order, adding each match before searching inside it, so nested
     * matches follow their parent.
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
     * Opens a connection from the "crosslink" pool for each statement and closes it together with
     * the statement.
     */
    private static void sql(String sql) throws SQLException {
        try (Connection connection = Service.getDefault().getPool("crosslink").open();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    private static String text(String sql) throws SQLException {
        try (Connection connection = Service.getDefault().getPool("crosslink").open();
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            // Returns the first column of the first row, or null when the query finds no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
