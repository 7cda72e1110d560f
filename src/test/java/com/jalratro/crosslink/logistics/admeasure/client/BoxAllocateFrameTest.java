/*
 * Starts the server fixture, logs in as SA, opens the desktop only when none is open yet, launches
 * the box allocation screen on the event thread and polls the work area until it appears. Once its
 * opening work has settled, the test reads the private changed flag by reflection and expects
 * false, then disposes the frame in finally.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.lang.reflect.Field;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The box allocation screen, opened from the desktop: emptying its data sets while it opens is no
 * change of the user's, so it can be closed again without being asked to save.
 */
public class BoxAllocateFrameTest {

    @Test
    public void openedScreenIsUnchanged() throws Exception {
        ServerFixture.start();
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        if (Workbench.desktopFrame == null) {
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        // A one-element array lets the lambdas that run on the event thread hand the found frame
        // back to the test thread.
        BoxAllocateFrame[] frame = new BoxAllocateFrame[1];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(BoxAllocateFrame.class.getName(), null, null));
            // Polls at most 200 times at 50 ms each, about ten seconds, and stops as soon as the
            // frame is found.
            for (int i = 0; i < 200 && frame[0] == null; i++) {
                Thread.sleep(50);
                EventQueue.invokeAndWait(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof BoxAllocateFrame) {
                            frame[0] = (BoxAllocateFrame) f;
                        }
                    }
                });
            }
            assertNotNull(frame[0]);
            Thread.sleep(3000);
            // An empty task returns only after every event queued before it has run, so updates
            // the screen posted while loading are done before the flag is read.
            EventQueue.invokeAndWait(() -> { });
            Field changed = BoxAllocateFrame.class.getDeclaredField("changed");
            changed.setAccessible(true);
            assertFalse(changed.getBoolean(frame[0]));
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
        }
    }
}
