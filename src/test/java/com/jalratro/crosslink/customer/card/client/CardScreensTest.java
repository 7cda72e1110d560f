/*
 * Logs in as SA and opens the MAIN desktop before each test, reusing it when
 * Workbench.desktopFrame is already set. The first test deletes this machine's cash register row
 * and launches the card open screen. It then waits for the message box, closes it and checks that
 * no open card open frame remains. The second test launches the password change screen, types a
 * lowercase card number into its first text field and reads it back. waitForOptionPane and find
 * search the Swing component trees of the open windows.
 */
package com.jalratro.crosslink.customer.card.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Card screens opened from the desktop as SA: on a machine that is no cash register the card open
 * screen says why it closes; the password change screen keeps the card number typed into it.
 */
public class CardScreensTest {

    @Before
    public void desktop() throws Exception {
        ServerFixture.start();
        if (Workbench.desktopFrame == null) {
            // login returns null when it succeeds; the password comes from the sa.password
            // property or its default.
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
    }

    @Test
    public void cardOpenOnNoCashRegisterSaysWhy() throws Exception {
        String machine = (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
        // Deleting the CASH_REG row with this machine's id makes the machine no cash register for
        // the card open screen.
        try (Connection c = ServerFixture.connect();
             PreparedStatement s = c.prepareStatement("DELETE FROM CASH_REG WHERE CASH_REG_ID = ?")) {
            s.setString(1, machine);
            s.executeUpdate();
        }
        // invokeLater: a modal message box shown while the screen opens would keep invokeAndWait
        // from returning until the box closed.
        EventQueue.invokeLater(() -> Workbench.launchFunction(CardOpenFrame.class.getName(), null, null));
        JOptionPane message = waitForOptionPane();
        assertTrue(String.valueOf(message.getMessage()), String.valueOf(message.getMessage()).contains("does not exist"));
        // Setting the value closes the message box as an OK click would.
        EventQueue.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
        // Gives the screen time to close after the message.
        Thread.sleep(500);
        EventQueue.invokeAndWait(() -> {
            // Any card open frame still in the work area must be closed.
            for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                assertTrue(!(f instanceof CardOpenFrame) || f.isClosed());
            }
        });
    }

    @Test
    public void passwordChangeKeepsTheCardNumber() throws Exception {
        EventQueue.invokeAndWait(() -> Workbench.launchFunction(CardPasswordChangeFrame.class.getName(), null, null));
        CardPasswordChangeFrame[] frame = new CardPasswordChangeFrame[1];
        // Polls up to 50 × 100 ms for the frame; if it never appears, frame[0] stays null and the
        // next block fails.
        for (int i = 0; i < 50 && frame[0] == null; i++) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(() -> {
                for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                    if (f instanceof CardPasswordChangeFrame) {
                        frame[0] = (CardPasswordChangeFrame) f;
                    }
                }
            });
        }
        String[] typed = new String[1];
        EventQueue.invokeAndWait(() -> {
            // The first text field found depth-first in the content pane is taken as the card
            // number field.
            JTextField card = find(frame[0].getContentPane(), JTextField.class).get(0);
            // replaceSelection inserts the text as typing would, through the field's document, so
            // lowercase c2426001 must come back as C2426001.
            card.replaceSelection("c2426001");
            typed[0] = card.getText();
            frame[0].dispose();
        });
        assertEquals("C2426001", typed[0]);
    }

    private static JOptionPane waitForOptionPane() throws Exception {
        // Polls up to 100 × 100 ms for a showing dialog that holds a JOptionPane, and fails the
        // test if none appears.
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
     * Depth-first: each component is added before its descendants, so get(0) is the first match in
     * that order.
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
