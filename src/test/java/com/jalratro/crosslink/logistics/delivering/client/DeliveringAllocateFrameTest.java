/*
 * Drives the delivering allocation screen's import from a data collector into its detail lines.
 * collector writes a data file, a format file and a settings file that gives device T996DC's port
 * as the data file's path, points the workbench.settings property at that file, sets the
 * DATA_COLLECTOR_DEVICE and DATA_COLLECTOR_FORMAT_FILE parameters for DOC_DTL, and seeds a product
 * class and product named by the tag. restore undoes all of that. The first test expects the
 * import to be enabled and to list the product read with its quantity. The second reads a box code
 * whose second product is at first marked deleted; the import fails with a message naming it, the
 * product is restored, Retry is clicked, and each of the box's products must appear once.
 * collector runs before launch, and restore runs after close.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.Test;

/**
 * The delivering allocation screen with a data collector (the stand-in, its file named in the
 * client settings) and its format set for the detail lines: the import is offered, and it lists
 * the product the collector read with its quantity; a box whose second product fails the first
 * time is taken again on Retry without adding its first product twice.
 */
public class DeliveringAllocateFrameTest {

    @Test
    public void collectorImportIsOffered() throws Exception {
        // The data file holds one line of product code and quantity: T996310 with 3.
        String oldSettings = collector("T996310", "T996310,3\n");
        DeliveringAllocateFrame frame = null;
        try {
            frame = launch(DeliveringAllocateFrame.class);
            idle(frame, "wireWorker");
            Action importAction = (Action) field(frame, "deliverImportFromDcAction");
            DataSet alloc = (DataSet) field(frame, "allocDataSet");
            // Asserts only that the import action is enabled, before it is fired.
            assertTrue(onEdt(() -> importAction.isEnabled()));
            // Posted rather than run through onEdt, so a modal message the import may show cannot
            // block the test thread.
            EventQueue.invokeLater(() -> importAction.actionPerformed(null));
            // Polls up to 200 times, 50 ms apart, until a line appears or a message is shown.
            for (int i = 0; i < 200 && onEdt(() -> alloc.getRowCount() < 1 && shownMessage() == null); i++) {
                Thread.sleep(50);
            }
            assertNull(onEdt(() -> shownMessage()));
            // The expected text is the data file's line turned into a detail line: product T996310
            // with delivered quantity 3.
            assertEquals("T996310 3", onEdt(() -> lines(alloc)));
        } finally {
            // frame stays null if launch threw, so it is closed only when it was created.
            if (frame != null) {
                close(frame);
            }
            restore(oldSettings, "T996310");
        }
    }

    @Test
    public void retriedBoxAddsItsProductsOnce() throws Exception {
        // This data file line is a box code, B996320, with a count of 1.
        String oldSettings = collector("T996320", "B996320,1\n");
        // The matching rule B99632.* matches B996320, so the code is taken as a box. The box holds
        // 2 of product 996321 and 1 of 996322, totalling 3. Both products belong to class 996320,
        // which collector seeded ("T996320" without its first character), and 996322 starts out
        // deleted so the first attempt fails.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'B99632.*' WHERE PARM_ID = 'BOX_CODE_MATCHING_RULE'",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (996321, 'T996321', 996320, 'F'), "
                + "(996322, 'T996322', 996320, 'T')",
                "INSERT INTO BOX (BOX_CODE, TTL_QTY, BXI_ENABLED, EFFECTIVE) VALUES ('B996320', 3, 'F', 'T')",
                "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, PROD_ID, QTY) VALUES ('B996320', 1, 996321, 2), "
                + "('B996320', 2, 996322, 1)");
        // Cleared again because the box code rule changed after collector's own clear.
        SysParameterHelper.clear();
        DeliveringAllocateFrame frame = null;
        try {
            frame = launch(DeliveringAllocateFrame.class);
            idle(frame, "wireWorker");
            Action importAction = (Action) field(frame, "deliverImportFromDcAction");
            DataSet alloc = (DataSet) field(frame, "allocDataSet");
            EventQueue.invokeLater(() -> importAction.actionPerformed(null));
            // Here a message is expected: the loop waits only until one is shown.
            for (int i = 0; i < 200 && onEdt(() -> shownMessage() == null); i++) {
                Thread.sleep(50);
            }
            String failure = onEdt(() -> shownMessage());
            // The failure text is used as the assertion message, so a wrong message is printed
            // when the check fails.
            assertTrue(failure, failure.contains("T996322"));
            // Undeleting the product while the question is still open lets the retry succeed.
            sql("UPDATE PRODUCT SET DELETED = 'F' WHERE PROD_ID = 996322");
            onEdt(() -> {
                retryButton().doClick();
                return null;
            });
            // Waits until both of the box's products are listed, or until a new message appears.
            for (int i = 0; i < 200 && onEdt(() -> alloc.getRowCount() < 2 && shownMessage() == null); i++) {
                Thread.sleep(50);
            }
            assertNull(onEdt(() -> shownMessage()));
            // A first product added twice would show up as an extra row or as a quantity of 4, and
            // either one changes this text.
            assertEquals("T996321 2, T996322 1", onEdt(() -> lines(alloc)));
        } finally {
            if (frame != null) {
                close(frame);
            }
            // BOX_DTL rows are deleted before their BOX, and the matching rule is set back to
            // empty.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'BOX_CODE_MATCHING_RULE'",
                    "DELETE FROM BOX_DTL WHERE BOX_CODE = 'B996320'", "DELETE FROM BOX WHERE BOX_CODE = 'B996320'",
                    "DELETE FROM PRODUCT WHERE PROD_ID IN (996321, 996322)");
            // Runs last, after the box rows are gone, and removes the class and product the tag
            // seeded.
            restore(oldSettings, "T996320");
        }
    }

    /**
     * Lets the collector T996DC leave those lines in the detail format, and adds the product class
     * of that tag (with its product of the same code); returns the client settings to restore.
     */
    private static String collector(String tag, String lines) throws Exception {
        desktop();
        // Every file is named after the tag, so the two tests never share files under target.
        Path data = Paths.get("target", tag + ".txt");
        Files.write(data, lines.getBytes("UTF-8"));
        Files.write(Paths.get("target", tag + ".format"), "fields=PROD_CODE:STRING:60,QTY:NUMBER:20:4\n".getBytes("UTF-8"));
        Path settings = Paths.get("target", tag + ".properties");
        // The settings file's only entry gives device T996DC's port as the data file's absolute
        // path.
        Files.write(settings, ("device.T996DC.port=" + data.toAbsolutePath()).getBytes("UTF-8"));
        // The previous value, which is null if the property was unset, is handed back so restore
        // can put it back.
        String oldSettings = System.getProperty("workbench.settings");
        System.setProperty("workbench.settings", settings.toString());
        // The id is the tag without its first character: "T996310" becomes "996310", used as both
        // the class id and the product id.
        String id = tag.substring(1);
        // Sets the format parameter to target/ plus the tag, the path of the format file written
        // above without its .format extension.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'DOC_DTL=T996DC' WHERE PARM_ID = 'DATA_COLLECTOR_DEVICE'",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'DOC_DTL=target/" + tag + "' WHERE PARM_ID = 'DATA_COLLECTOR_FORMAT_FILE'",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, QTY_DIGIT, PROD_STATUS, SHARED) VALUES (" + id + ", '"
                + tag + "', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (" + id + ", '" + tag + "', " + id
                + ", 'F')");
        // Cleared after the parameter updates so that later reads of SysParameterHelper see the
        // new values.
        SysParameterHelper.clear();
        return oldSettings;
    }

    private static void restore(String oldSettings, String tag) throws Exception {
        // clearProperty is needed when there was no old value, because System.setProperty throws
        // NullPointerException on a null value.
        if (oldSettings == null) {
            System.clearProperty("workbench.settings");
        } else {
            System.setProperty("workbench.settings", oldSettings);
        }
        // Uses the same id derivation as collector, so the same class and product rows are
        // deleted.
        String id = tag.substring(1);
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID IN ('DATA_COLLECTOR_DEVICE', 'DATA_COLLECTOR_FORMAT_FILE')",
                "DELETE FROM PRODUCT WHERE PROD_ID = " + id, "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = " + id);
        SysParameterHelper.clear();
    }

    /** The product code and delivered quantity of each line, comma separated. */
    private static String lines(DataSet alloc) {
        // Lists rows in dataset order; intValue drops any fraction of the delivered quantity.
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < alloc.getRowCount(); i++) {
            alloc.goToRow(i);
            lines.append(i > 0 ? ", " : "").append(alloc.getString("PROD_CODE")).append(" ")
                    .append(alloc.getBigDecimal("DELIV_QTY").intValue());
        }
        return lines.toString();
    }

    /** The Retry button of the failure question the import shows. */
    private static JButton retryButton() {
        // Returns the first Retry button found in any showing dialog, and fails the test if none
        // is showing.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JButton b = button((Container) w);
                if (b != null) {
                    return b;
                }
            }
        }
        throw new AssertionError("no Retry button");
    }

    /**
     * Searches depth first through nested containers and returns null when there is no button with
     * the exact text Retry.
     */
    private static JButton button(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && "Retry".equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            if (child instanceof Container) {
                JButton b = button((Container) child);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
