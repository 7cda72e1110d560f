/*
 * Opens the product class select dialog on the desktop the way a batch line add does. The test
 * then sets its simple filter, refreshes the list and marks and selects every row. The select call
 * runs on the event thread and does not hand back its result until the dialog is done, so the test
 * polls for the dialog, for the worker, for the rows and for the result in turn. Each poll waits
 * 50 ms, up to 200 times. The two classes the test inserts are deleted again in finally.
 */
package com.jalratro.crosslink.product.document.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.Action;

import org.junit.Test;

/**
 * The product class select dialog (as a pricing note's batch line add opens it): a class code typed
 * into its simple filter lists the matching classes, and marking all and selecting returns them.
 */
public class ProductClassSelectDialogTest {

    @Test
    public void typedCodeListsAndSelectsTheClasses() throws Exception {
        ServerFixture.start();
        // The login and desktop are shared by tests in the same JVM, so they are set up only when
        // no desktop frame exists yet. login returns null when it succeeds.
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (992391, 992392)");
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED) VALUES "
                + "(992391, 'T992391', 'T992391', 'A', 'T'), (992392, 'T992392', 'T992392', 'A', 'T')");
        RecordSet[] chosen = new RecordSet[1];
        try {
            // select runs from invokeLater because it only returns once the dialog is done. Its
            // result lands in the one-element array that the test polls later.
            EventQueue.invokeLater(() -> chosen[0] = ProductClassSelectDialog.select(Workbench.desktopFrame, null, true, false));
            ProductClassSelectDialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                dialog = onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof ProductClassSelectDialog && w.isShowing()) {
                            return (ProductClassSelectDialog) w;
                        }
                    }
                    return null;
                });
            }
            assertNotNull(dialog);
            // This empty task only returns after every event queued before it, so the dialog has
            // finished opening.
            onEdt(() -> null);
            ProductClassSelectDialog d = dialog;
            // The dialog's opening load runs first; a refresh meanwhile would be dropped.
            com.jalratro.econnect.client.WireWorker worker = (com.jalratro.econnect.client.WireWorker) field(d, "worker");
            for (int i = 0; i < 200 && !onEdt(() -> worker.isIdle()); i++) {
                Thread.sleep(50);
            }
            DataSet filter = ((com.jalratro.workbench.panelbase.DataSetFilterPanel) field(d, "filterSimplePanel")).getFilterDataSet();
            DataSet list = (DataSet) field(d, "listDataSet");
            onEdt(() -> {
                // T99239 is a prefix shared by T992391 and T992392, the two classes inserted
                // above.
                filter.setString("PROD_CLS_CODE", "T99239");
                // The filter row is posted so the refresh reads the typed code.
                filter.post();
                return null;
            });
            // The refresh is queued rather than run inline, and the row count is then polled until
            // it reaches 2.
            EventQueue.invokeLater(() -> {
                try {
                    ((Action) field(d, "refreshAction")).actionPerformed(null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            for (int i = 0; i < 200 && onEdt(() -> list.getRowCount()) < 2; i++) {
                Thread.sleep(50);
            }
            // Exactly 2 rows also shows that no other class matches the prefix.
            assertEquals(2, (int) onEdt(() -> list.getRowCount()));
            onEdt(() -> {
                ((Action) field(d, "markAllAction")).actionPerformed(null);
                ((Action) field(d, "selectAction")).actionPerformed(null);
                return null;
            });
            for (int i = 0; i < 200 && chosen[0] == null; i++) {
                Thread.sleep(50);
            }
            // chosen[0] is filled only after select returns, which is why it is polled first.
            assertEquals(2, chosen[0].recordCount());
        } finally {
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    // The dialog is disposed whether or not it is still showing, so it never
                    // outlives a failed test.
                    if (w instanceof ProductClassSelectDialog) {
                        w.dispose();
                    }
                }
                return null;
            });
            sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (992391, 992392)");
        }
    }
}
