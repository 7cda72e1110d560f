/*
 * Drives the picture load screen's Import through the JFileChooser and JOptionPane it shows, found
 * among the showing dialogs. Import is queued with invokeLater; a flag set right after
 * actionPerformed returns tells the test thread that Import has ended. The test thread polls in 50
 * ms steps, up to 200 rounds each, for the chooser, a message or that flag, and it works each
 * dialog inside an event-thread call. One test checks that a file without an extension is listed
 * once and that its line count is updated on the event thread; the other checks that a missing
 * file is reported and Import returns.
 */
package com.jalratro.crosslink.product.document.client;

import static com.jalratro.econnect.ScreenFixture.component;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * Product Picture Load as SA: a picked file is listed as the picture of the product class whose
 * code is the file's name.
 */
public class ProductPictureLoadFrameTest {

    /**
     * A file picked through the all-files filter whose name has no extension is listed once; the list
     * and its line count change on the event thread.
     */
    @Test
    public void fileWithoutExtensionIsListedOnce() throws Exception {
        // Deleting first keeps a leftover row with this id from breaking the insert.
        sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992339",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED) "
                + "VALUES (992339, 'T992339', 'T992339', 'A', 'T')");
        File dir = Files.createTempDirectory("pict").toFile();
        // The file's name equals the class code T992339 and has no extension, which is the case
        // under test.
        File file = new File(dir, "T992339");
        // Three bytes of content, so the file exists and is not empty.
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        ScreenFixture.desktop();
        ProductPictureLoadFrame frame = ScreenFixture.launch(ProductPictureLoadFrame.class);
        try {
            AtomicBoolean offEdt = new AtomicBoolean();
            // The listener records any text change made off the event thread; the assertion after
            // the import reports it.
            onEdt(() -> {
                ((JLabel) field(frame, "lineCountLabel")).addPropertyChangeListener("text", e -> {
                    if (!EventQueue.isDispatchThread()) {
                        offEdt.set(true);
                    }
                });
                return null;
            });
            importFile(frame, file);
            DataSet rows = (DataSet) field(frame, "dataSet");
            // The expected "1 T992339 1" is one row, its code taken from the file name, and the
            // label showing 1.
            assertEquals("1 T992339 1", onEdt(() -> rows.getRowCount() + " " + rows.getString("PROD_CLS_CODE") + " "
                    + ((JLabel) field(frame, "lineCountLabel")).getText()));
            assertFalse("line count set off the event thread", offEdt.get());
        } finally {
            ScreenFixture.close(frame);
            sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992339");
            // The file goes before its directory, since the directory delete succeeds only when it
            // is empty.
            file.delete();
            dir.delete();
        }
    }

    /** A typed file name that names no file is reported, and the load's dialog closes again. */
    @Test
    public void missingFileEndsTheLoad() throws Exception {
        File dir = Files.createTempDirectory("pict").toFile();
        // The file is never written, so the typed name names no file.
        File file = new File(dir, "T992349");
        ScreenFixture.desktop();
        ProductPictureLoadFrame frame = ScreenFixture.launch(ProductPictureLoadFrame.class);
        try {
            idle(frame, "worker");
            AtomicBoolean done = new AtomicBoolean();
            EventQueue.invokeLater(() -> {
                ((Action) field(frame, "importAction")).actionPerformed(null);
                done.set(true);
            });
            JFileChooser chooser = null;
            for (int i = 0; i < 200 && (chooser = onEdt(() -> shown(JFileChooser.class))) == null; i++) {
                Thread.sleep(50);
            }
            JFileChooser picker = chooser;
            onEdt(() -> {
                // No filter is changed here, unlike in importFile; the name is set and approved
                // directly.
                picker.setSelectedFiles(new File[] { file });
                picker.approveSelection();
                return null;
            });
            JOptionPane message = null;
            // Waits up to about 10 s for the report to appear as a JOptionPane in a showing
            // dialog.
            for (int i = 0; i < 200 && (message = onEdt(() -> shown(JOptionPane.class))) == null; i++) {
                Thread.sleep(50);
            }
            JOptionPane pane = message;
            onEdt(() -> {
                // Clicking its first button dismisses the report, so Import can return and set the
                // flag.
                component(pane, JButton.class).doClick();
                return null;
            });
            for (int i = 0; i < 200 && !done.get(); i++) {
                Thread.sleep(50);
            }
            // Fails if Import has not returned within about 10 s of the report being dismissed.
            assertTrue("the load's dialog closed", done.get());
        } finally {
            ScreenFixture.close(frame);
            dir.delete();
        }
    }

    /** Imports the file as the user does: Import, the file picked through the all-files filter. */
    private static void importFile(ProductPictureLoadFrame frame, File file) throws Exception {
        idle(frame, "worker");
        AtomicBoolean done = new AtomicBoolean();
        EventQueue.invokeLater(() -> {
            ((Action) field(frame, "importAction")).actionPerformed(null);
            done.set(true);
        });
        JFileChooser chooser = null;
        for (int i = 0; i < 200 && (chooser = onEdt(() -> shown(JFileChooser.class))) == null; i++) {
            Thread.sleep(50);
        }
        JFileChooser picker = chooser;
        onEdt(() -> {
            // Selecting through the accept-all filter means no extension filter applies to a name
            // that has none.
            picker.setFileFilter(picker.getAcceptAllFileFilter());
            picker.setSelectedFiles(new File[] { file });
            picker.approveSelection();
            return null;
        });
        for (int i = 0; i < 200 && !done.get(); i++) {
            Thread.sleep(50);
        }
        // If the flag is still false after about 10 s, the ProcessingDialog's button is clicked to
        // stop the load, and the wait repeats for up to 10 s more.
        if (!done.get()) {
            // The load still runs: stop it, as the user would.
            onEdt(() -> {
                component(shown(ProcessingDialog.class), JButton.class).doClick();
                return null;
            });
            for (int i = 0; i < 200 && !done.get(); i++) {
                Thread.sleep(50);
            }
        }
    }

    /** The showing dialog of that type, or the first component of that type in a showing dialog. */
    private static <T extends java.awt.Container> T shown(Class<T> type) {
        // Scans every AWT window, and only showing JDialogs count; a dialog of the type itself is
        // returned before searching inside it, and null means none matched. Callers run it inside
        // onEdt.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                if (type.isInstance(w)) {
                    return type.cast(w);
                }
                T found = component((JDialog) w, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
