/*
 * Opens the product scope formula dialog on the desktop with the formula "GENDER@M", then presses
 * the gender cell's find button twice. The first time the code list is closed without a pick; the
 * second time F is picked. The scope data set's GENDER value is read after each press, expecting M
 * to stay and then M,F. The dialog and the button press are queued with invokeLater, and showing
 * and pickGender poll AWT windows from the test thread until the dialog or the embedded code list
 * shows. The finally block cancels a dialog that is still showing and disposes the rest, so a
 * failure leaves no windows behind.
 */
package com.jalratro.crosslink.product.document.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.borland.dbswing.JdbButton;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.config.client.SysCodeSingleFrame;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JDialog;

import org.junit.Test;

/** The product scope formula dialog: a condition cell's find button adds the codes picked to those it holds. */
public class ProductScopeFormulaDialogTest {

    /** The gender cell holds M: its selection window cancelled leaves M, F picked there gives M,F. */
    @Test(timeout = 90000)
    public void pickingKeepsTheCodesTheCellHolds() throws Exception {
        desktop();
        // A one-element array, so the lambda in finally can read the dialog assigned inside try.
        ProductScopeFormulaDialog[] dialog = new ProductScopeFormulaDialog[1];
        try {
            // The starting formula; the first assertion reads it back as GENDER M.
            EventQueue.invokeLater(() -> ProductScopeFormulaDialog.compose(Workbench.desktopFrame, "GENDER@M",
                    new VariantHolder<String>()));
            dialog[0] = showing(ProductScopeFormulaDialog.class);
            ScreenFixture.idle(dialog[0], "wireWorker");
            DataSet scope = (DataSet) field(dialog[0], "scopeDataSet");
            assertEquals("M", onEdt(() -> scope.getString("GENDER")));

            SysCodeSingleFrame codes = pickGender(dialog[0]);
            onEdt(() -> {
                // Closes the code list as its window's close would, without picking anything.
                codes.doDefaultCloseAction();
                return null;
            });
            // A fixed 300 ms pause rather than a poll gives the dialog time to react before GENDER
            // is read.
            Thread.sleep(300);
            assertEquals("M", onEdt(() -> scope.getString("GENDER")));

            SysCodeSingleFrame again = pickGender(dialog[0]);
            DataSet list = (DataSet) field(again, "dataSet");
            onEdt(() -> {
                // Moves the list's cursor to the F row; if no row holds F, the loop ends on the
                // last row and that code is selected instead.
                for (int i = 0; i < list.getRowCount(); i++) {
                    list.goToRow(i);
                    if (list.getString("CODE").equals("F")) {
                        break;
                    }
                }
                ((Action) field(again, "selectAction")).actionPerformed(null);
                return null;
            });
            Thread.sleep(300);
            // The picked F is added after the held M with a comma.
            assertEquals("M,F", onEdt(() -> scope.getString("GENDER")));
        } finally {
            onEdt(() -> {
                if (dialog[0] != null && dialog[0].isShowing()) {
                    ((Action) field(dialog[0], "cancelAction")).actionPerformed(null);
                }
                ScreenFixture.disposeDialogs();
                return null;
            });
        }
    }

    /** Presses the gender cell's find button and waits for the code list it opens to be read. */
    private static SysCodeSingleFrame pickGender(ProductScopeFormulaDialog dialog) throws Exception {
        // Queued, so a window that the click opens cannot hold up this thread.
        EventQueue.invokeLater(() -> ((JdbButton) field(dialog, "genderButton")).doClick());
        SysCodeSingleFrame frame = null;
        // Each round sleeps 50 ms before looking, for up to 200 rounds; the code list is found as
        // a component inside a showing JDialog rather than as a window of its own.
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(50);
            frame = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        SysCodeSingleFrame f = ScreenFixture.component((JDialog) w, SysCodeSingleFrame.class);
                        if (f != null) {
                            return f;
                        }
                    }
                }
                return null;
            });
        }
        assertNotNull(frame);
        // Lets the list finish loading, so the caller reads its dataSet rows.
        ScreenFixture.waitIdle(frame);
        return frame;
    }

    /** Waits (up to 10 s) for a showing window of that class. */
    private static <T extends Window> T showing(Class<T> type) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 s; on timeout the AssertionError names the class.
        for (int i = 0; i < 200; i++) {
            T w = onEdt(() -> {
                for (Window x : Window.getWindows()) {
                    if (type.isInstance(x) && x.isShowing()) {
                        return type.cast(x);
                    }
                }
                return null;
            });
            if (w != null) {
                return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type.getName() + " shown");
    }
}
