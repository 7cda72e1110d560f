/*
 * Opens the desktop and launches the product admeasure screen, then waits for its wireWorker. A
 * refresh with no warehouse must show the warehouse-number message. After the dialogs are closed,
 * the default close action must show no prompt. Dialogs and the frame are disposed in finally.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalratro.econnect.ScreenFixture;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JDialog;

import org.junit.Test;

/**
 * Product admeasure as SA: a refresh with no warehouse chosen empties the lists and asks for the
 * warehouse, and the screen then closes without asking to save changes nobody made.
 */
public class ProductAdmeasureFrameTest {

    @Test
    public void refreshAloneLeavesNothingToSave() throws Exception {
        ScreenFixture.desktop();
        ProductAdmeasureFrame frame = ScreenFixture.launch(ProductAdmeasureFrame.class);
        Thread.sleep(1500);
        ScreenFixture.idle(frame, "wireWorker");
        // invokeLater, not invokeAndWait, because the message dialog opened on the event thread
        // would keep an invokeAndWait call blocked until it is dismissed; the test thread instead
        // polls for the message.
        EventQueue.invokeLater(() -> ((Action) field(frame, "refreshAction")).actionPerformed(new ActionEvent(frame, 0, "")));
        assertEquals("Warehouse number is required.", message());
        closeDialogs();
        EventQueue.invokeLater(() -> frame.doDefaultCloseAction());
        try {
            assertNull("no prompt on closing", message());
        } finally {
            closeDialogs();
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
    }

    private static String message() throws Exception {
        String message = null;
        // Polls up to 30 times at 100 ms, about three seconds, so a null result means no message
        // was shown in that time.
        for (int i = 0; i < 30 && message == null; i++) {
            Thread.sleep(100);
            message = ScreenFixture.shownMessage();
        }
        return message;
    }

    private static void closeDialogs() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog) {
                    w.dispose();
                }
            }
            return null;
        });
    }
}
