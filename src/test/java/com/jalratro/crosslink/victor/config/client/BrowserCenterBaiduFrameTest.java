/*
 * Opens the browser screen and waits until its content pane has a component. It then selects
 * another internal frame and the browser in turn three times, then iconifies and restores the
 * browser. Both component counts are taken on the event thread and compared with one only after
 * the frame is closed, so a failed assertion still leaves no frame open.
 */
package com.jalratro.crosslink.victor.config.client;

import static org.junit.Assert.assertEquals;

import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.desktop.Workbench;

import javax.swing.JInternalFrame;

import org.junit.Test;

/** The browser screen keeps one browser while the user switches between it and other screens or iconifies it. */
public class BrowserCenterBaiduFrameTest {

    @Test
    public void activationKeepsOneBrowser() throws Exception {
        ScreenFixture.desktop();
        BrowserCenterBaiduFrame frame = ScreenFixture.launch(BrowserCenterBaiduFrame.class);
        // initialize() runs later on the event thread and puts the browser in
        for (int i = 0; i < 200 && ScreenFixture.onEdt(() -> frame.getContentPane().getComponentCount()) == 0; i++) {
            Thread.sleep(50);
        }
        JInternalFrame other = new JInternalFrame();
        int shown = ScreenFixture.onEdt(() -> {
            Workbench.workArea.add(other);
            other.setVisible(true);
            // Three rounds of switching, so an extra component added on each activation would push
            // the count above one.
            for (int i = 0; i < 3; i++) {
                other.setSelected(true);
                frame.setSelected(true);
            }
            other.dispose();
            return frame.getContentPane().getComponentCount();
        });
        // iconified it lets the browser go, restored it shows one again
        int restored = ScreenFixture.onEdt(() -> {
            frame.setIcon(true);
            frame.setIcon(false);
            return frame.getContentPane().getComponentCount();
        });
        ScreenFixture.close(frame);
        assertEquals(1, shown);
        assertEquals(1, restored);
    }
}
