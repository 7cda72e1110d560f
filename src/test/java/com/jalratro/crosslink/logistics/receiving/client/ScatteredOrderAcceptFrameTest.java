/*
 * Opens each of two list screens with empty criteria, runs its refresh action, and waits for a
 * message to appear. The test checks that the action raised nothing and that the message ends with
 * " is required.". The action is queued on the event thread while the test thread polls, and any
 * dialogs and the screen are disposed before the next type is tried.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalratro.crosslink.logistics.delivering.client.PickCollectionListFrame;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * Refresh with nothing entered on the scattered order acceptance and the pick collection list
 * screens: the screen's own "required" check is shown over the screen, not thrown out of the action.
 */
public class ScatteredOrderAcceptFrameTest {

    @Test
    public void refreshShowsTheRequiredCheck() throws Exception {
        desktop();
        for (Class<? extends JInternalFrame> type : java.util.Arrays.asList(ScatteredOrderAcceptFrame.class,
                PickCollectionListFrame.class)) {
            JInternalFrame frame = launch(type);
            Throwable[] thrown = new Throwable[1];
            String message = null;
            try {
                // The pause gives the newly launched screen time to finish loading before refresh
                // runs.
                Thread.sleep(1500);
                // invokeLater returns at once, so the test thread is free to poll while the action
                // is still inside its message. Anything the action throws is kept in thrown
                // instead of being lost on the event thread.
                EventQueue.invokeLater(() -> {
                    try {
                        ((Action) field(frame, "refreshAction")).actionPerformed(new ActionEvent(frame, 0, "refresh"));
                    } catch (Throwable t) {
                        thrown[0] = t;
                    }
                });
                // Polls every 50 ms, for at most 100 rounds or about 5 seconds. It stops early
                // once a message appears or the action has thrown.
                for (int i = 0; i < 100 && message == null && thrown[0] == null; i++) {
                    Thread.sleep(50);
                    message = onEdt(() -> shownMessage());
                }
            } finally {
                // Disposing the showing dialogs and the frame on the event thread ends the
                // message, so the next screen starts with none.
                EventQueue.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            w.dispose();
                        }
                    }
                    frame.dispose();
                });
            }
            assertNull(thrown[0]);
            // The screen's type name is put in the failure text so that it is clear which of the
            // two screens failed.
            assertTrue(type.getSimpleName() + ": " + message, message != null && message.endsWith(" is required."));
        }
    }
}
