/*
 * Checks that the box generate screen's filter takes both the number and the unit of an internal
 * contract given as the source document. Each test seeds internal contract T996101 for unit 1
 * (effective, not suspended, progress CK), launches the screen and sets the source type to IBC.
 * One test reaches the contract through the number's lookup button: it finds the internal contract
 * screen in a showing dialog, moves to the contract's row, fires the select action and waits for
 * the dialog to close. The other sets the number in the filter directly. Both then expect
 * SRC_DOC_NUM to be T996101 and SRC_DOC_UNIT_ID to be 1, and delete the contract row before
 * seeding and in finally.
 */
package com.jalratro.crosslink.logistics.box.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.component;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.crosslink.internalbusiness.order.client.InternalContractFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.Test;

/** The box generate screen, as SA: the source document picked through the number's lookup button. */
public class BoxGenerateFrameTest {

    /** Source type IBC, the lookup opened and the checked internal contract T996101 picked: its number fills the filter. */
    @Test
    public void pickedInternalContractFillsTheNumber() throws Exception {
        desktop();
        // The delete runs first so a row left by an earlier run does not collide with the insert.
        sql("DELETE FROM IBC WHERE UNIT_ID = 1 AND IBC_NUM = 'T996101'",
                "INSERT INTO IBC (UNIT_ID, IBC_NUM, DOC_DATE, BXI_ENABLED, EFFECTIVE, PROGRESS, SUSPENDED) VALUES "
                + "(1, 'T996101', CURRENT_DATE, 'F', 'T', 'CK', 'F')");
        BoxGenerateFrame frame = launch(BoxGenerateFrame.class);
        try {
            waitIdle(frame);
            DataSet filter = (DataSet) field(frame, "filterDataSet");
            onEdt(() -> {
                // The source type is set before the button is clicked; the dialog searched for
                // below is expected to hold the internal contract screen.
                filter.setString("SRC_DOC_TYPE", "IBC");
                return null;
            });
            // The click is posted because doClick runs the handler at once, and a handler that
            // opens a modal dialog would not return until that dialog closed.
            EventQueue.invokeLater(() -> ((JButton) field(frame, "srcDocNumButton")).doClick());
            InternalContractFrame lookup = null;
            // Polls up to 200 times, 50 ms apart, over every showing JDialog until one holds an
            // InternalContractFrame; lookup stays null until then, and the assertion below fails
            // if none appears.
            for (int i = 0; i < 200 && lookup == null; i++) {
                Thread.sleep(50);
                lookup = onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            InternalContractFrame f = component((JDialog) w, InternalContractFrame.class);
                            if (f != null) {
                                return f;
                            }
                        }
                    }
                    return null;
                });
            }
            assertNotNull(lookup);
            // Copied into a final local so the lambdas below can capture it, since lookup is
            // reassigned in the loop.
            InternalContractFrame picker = lookup;
            waitIdle(picker);
            // The pause between the two waits gives a list load that starts after the first wait
            // time to begin, so the second wait covers it before the list is searched.
            Thread.sleep(300);
            waitIdle(picker);
            // masterDataSet is read by way of MasterDetailFrame, the class passed in as the one to
            // look the field up on.
            DataSet list = (DataSet) field(picker, MasterDetailFrame.class, "masterDataSet");
            // locate moves the list's cursor to the first row whose IBC_NUM is T996101 and returns
            // false if there is none, so a missing contract fails here; the row is then current
            // when select fires.
            assertTrue(onEdt(() -> {
                DataRow row = new DataRow(list, "IBC_NUM");
                row.setString("IBC_NUM", "T996101");
                return list.locate(row, Locate.FIRST);
            }));
            waitIdle(picker);
            // Posted for the same reason as the click above, so the test thread can watch the
            // dialog close.
            EventQueue.invokeLater(() -> ((Action) field(picker, "selectAction")).actionPerformed(null));
            // Waits up to about 10 s for the lookup to stop showing, then pauses 300 ms before
            // reading the filter.
            for (int i = 0; i < 200 && onEdt(() -> picker.isShowing()); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("T996101", onEdt(() -> filter.getString("SRC_DOC_NUM")));
            // The unit id comes back as a BigDecimal; toPlainString turns unit 1 into the text "1"
            // that is compared.
            assertEquals("1", onEdt(() -> filter.getBigDecimal("SRC_DOC_UNIT_ID").toPlainString()));
        } finally {
            close(frame);
            // Runs in finally so the seeded contract is removed even when an assertion fails.
            sql("DELETE FROM IBC WHERE UNIT_ID = 1 AND IBC_NUM = 'T996101'");
        }
    }

    /** Source type IBC and the checked internal contract's number T996101 typed: the number and its unit fill the filter. */
    @Test
    public void typedInternalContractFillsTheNumber() throws Exception {
        desktop();
        sql("DELETE FROM IBC WHERE UNIT_ID = 1 AND IBC_NUM = 'T996101'",
                "INSERT INTO IBC (UNIT_ID, IBC_NUM, DOC_DATE, BXI_ENABLED, EFFECTIVE, PROGRESS, SUSPENDED) VALUES "
                + "(1, 'T996101', CURRENT_DATE, 'F', 'T', 'CK', 'F')");
        BoxGenerateFrame frame = launch(BoxGenerateFrame.class);
        try {
            waitIdle(frame);
            DataSet filter = (DataSet) field(frame, "filterDataSet");
            onEdt(() -> {
                filter.setString("SRC_DOC_TYPE", "IBC");
                // The number is set straight on the filter dataset with no lookup; the unit is
                // read back next with no wait, so it has to be filled while the number is being
                // set.
                filter.setString("SRC_DOC_NUM", "T996101");
                return null;
            });
            assertEquals("T996101", onEdt(() -> filter.getString("SRC_DOC_NUM")));
            assertEquals("1", onEdt(() -> filter.getBigDecimal("SRC_DOC_UNIT_ID").toPlainString()));
        } finally {
            close(frame);
            sql("DELETE FROM IBC WHERE UNIT_ID = 1 AND IBC_NUM = 'T996101'");
        }
    }
}
