/*
 * Opens the shop employee picker through ShopEmployeeSelectDialog.select, finds the dialog by
 * polling Window.getWindows, sends it a window-closing event, and then checks both the value
 * select returned and whether the dialog was disposed.
 */
package com.jalratro.crosslink.retail.document.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.types.Global;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;

import org.junit.Test;

/** The shop employee picker: a modal dialog that hands back the employees picked. */
public class ShopEmployeeSelectDialogTest {

    /** Closing the dialog through its window close button returns nothing and disposes the dialog. */
    @Test(timeout = 60000)
    public void closeButtonDisposesTheDialog() throws Exception {
        desktop();
        // The marker "open" stays until select returns, which tells a null result apart from a
        // call that has not returned yet.
        Object[] returned = new Object[] { "open" };
        // select returns only after the dialog closes, so it runs from invokeLater, and this
        // thread stays free to find and close the dialog.
        EventQueue.invokeLater(() -> returned[0] = ShopEmployeeSelectDialog.select(Workbench.desktopFrame,
                Global.UNKNOWN_ID, null, false, false));
        ShopEmployeeSelectDialog dialog = null;
        try {
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                dialog = onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof ShopEmployeeSelectDialog && w.isShowing()) {
                            return (ShopEmployeeSelectDialog) w;
                        }
                    }
                    return null;
                });
            }
            assertNotNull("the dialog shows", dialog);
            ShopEmployeeSelectDialog d = dialog;
            onEdt(() -> {
                // Sends WINDOW_CLOSING as the window's close button would.
                d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
                return null;
            });
            // Waits up to about 10 seconds for select to return.
            for (int i = 0; i < 200 && "open".equals(returned[0]); i++) {
                Thread.sleep(50);
            }
            assertNull(returned[0]);
            // isDisplayable turns false once a window is disposed.
            assertFalse("the closed dialog is disposed", onEdt(() -> d.isDisplayable()));
        } finally {
            // Disposes the dialog again in case the test failed before it closed.
            if (dialog != null) {
                ShopEmployeeSelectDialog d = dialog;
                onEdt(() -> {
                    d.dispose();
                    return null;
                });
            }
        }
    }
}
