/*
 * Drives the repair order batch process frame on screen end to end. Each test seeds a warehouse
 * that allows the given operation and one repair order at that warehouse. It then filters the list
 * to that warehouse and operation, selects the only row and fires the execute action. It waits for
 * the judge dialog, types into its data set, clicks Confirm and reads back the stored RPO columns.
 * Both tests share processWithJudgeDialog and differ only in the operation code, and its finally
 * block removes every seeded row whatever the outcome.
 */
package com.jalratro.crosslink.retail.repair.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.workbench.config.client.SysCodeHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.Test;

/** Repair order batch process: a forward judge operation sends what its dialog took to the server. */
public class RepairOrderBatchProcessFrameTest {

    /** A judgement (JD) opens the judge dialog and stores the judge result and trouble kind typed there. */
    @Test(timeout = 90000)
    public void judgeStoresWhatTheJudgeDialogTook() throws Exception {
        // The expected value is judge result and trouble kind joined by one space, the shape
        // produced by the final CONCAT query.
        assertEquals("P D", processWithJudgeDialog("JD"));
    }

    /** A suggestion (SG) likewise stores what its judge dialog took. */
    @Test(timeout = 90000)
    public void suggestStoresWhatTheJudgeDialogTook() throws Exception {
        assertEquals("P D", processWithJudgeDialog("SG"));
    }

    /**
     * Lists an admitted repair order at a warehouse for the operation, processes it with judge result P
     * and trouble kind D typed in the judge dialog, and returns the order's "JDG_RSLT TRBL_KIND".
     */
    private static String processWithJudgeDialog(String op) throws Exception {
        desktop();
        // Every seeded key is 995720 or 'T995720', so the finally block can delete exactly these
        // rows by key. WAREH_ROP permits the operation at the warehouse, and the single RPO_OP
        // step is numbered 1 to match the order's LAST_STEP_NUM of 1.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (995720, 'T995720', 'T995720', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (995720, 1, 'T995720', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (995720, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (995720, 1, 1, 'A')",
                "INSERT INTO WAREH_ROP (WAREH_ID, RPO_OP) VALUES (995720, '" + op + "')",
                "INSERT INTO RPO (RPO_NUM, UNIT_ID, DOC_DATE, REP_KIND, REG_WAREH_ID, REP_REQM, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED, "
                + "LAST_STEP_NUM, DS_STLD, RT_STLD, FEE_STLD, MON_STLD, IS_CMS, URGENT) VALUES ('T995720', 1, CURDATE(), 'I', 995720, "
                + "'P', 'AM', 'T', 'F', 'F', 1, 'F', 'F', 'F', 'F', 'F', 'F')",
                "INSERT INTO RPO_OP (RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, RPO_OP, IS_REV) VALUES ('T995720', 1, 1, 995720, 'AM', 'F')");
        // Declared outside the try so the finally block closes the frame only when launch returned
        // one; a null frame means there is nothing to close.
        RepairOrderBatchProcessFrame frame = null;
        try {
            frame = launch(RepairOrderBatchProcessFrame.class);
            // An effectively final copy of the frame, which the lambdas below can capture.
            RepairOrderBatchProcessFrame f = frame;
            ScreenFixture.waitIdle(f);
            // The filter and combo are changed on the event thread. The loop selects the combo
            // item whose CodeValue code equals op; if none matches, the selection is left as it
            // was and the refresh lists the wrong operation, which the row-count check then
            // catches.
            onEdt(() -> {
                ((StorageDataSet) field(f, "filterDataSet")).setString("WAREH_NUM", "T995720");
                JComboBox ops = (JComboBox) field(f, "rpoOpCombo");
                for (int i = 0; i < ops.getItemCount(); i++) {
                    if (op.equals(((CodeValue) ops.getItemAt(i)).code)) {
                        ops.setSelectedIndex(i);
                    }
                }
                return null;
            });
            ScreenFixture.act(f, "refreshAction", 200);
            ScreenFixture.waitIdle(f);
            DataSet rows = (DataSet) field(f, "dataSet");
            // Exactly one row is expected: the seeded order. The count is read on the event thread
            // and turned into a string for the comparison.
            assertEquals("1", onEdt(() -> rows.getRowCount() + ""));
            onEdt(() -> {
                ((JdbTable) field(f, "listTable")).setRowSelectionInterval(0, 0);
                return null;
            });
            // Posted with invokeLater rather than run through onEdt, so this thread is not held
            // while the action runs and the judge dialog is up, and can go on to look for the
            // dialog.
            EventQueue.invokeLater(() -> ((Action) field(f, "executeAction")).actionPerformed(new ActionEvent(f, 0, "process")));
            RepairOrderJudgeDialog dialog = null;
            // Polls at most 200 times at 50 ms intervals, about 10 seconds in all, scanning every
            // window on the event thread for a showing RepairOrderJudgeDialog.
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                dialog = onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof RepairOrderJudgeDialog && w.isShowing()) {
                            return (RepairOrderJudgeDialog) w;
                        }
                    }
                    return null;
                });
            }
            // The failure message carries whatever message the fixture saw shown, so a refused
            // process reports its reason rather than only a missing dialog.
            assertNotNull("the judge dialog opened (shown: " + onEdt(() -> ScreenFixture.shownMessage()) + ")", dialog);
            RepairOrderJudgeDialog judge = dialog;
            ScreenFixture.idle(judge, "wireWorker");
            // The values go straight into the dialog's own data set before Confirm is clicked. If
            // no ConfirmAction button is found, confirm returns null and doClick throws, which
            // fails the test.
            onEdt(() -> {
                StorageDataSet typed = (StorageDataSet) field(judge, "dataSet");
                typed.setString("JDG_RSLT", "P");
                typed.setString("TRBL_KIND", "D");
                confirm(judge.getContentPane()).doClick();
                return null;
            });
            // A fixed pause followed by waitIdle gives the frame time to finish handling the
            // confirmed dialog before the database is read.
            Thread.sleep(200);
            ScreenFixture.waitIdle(f);
            // Each column is wrapped in COALESCE so that a single null column gives an empty part
            // instead of nulling the whole CONCAT; for example, a stored P with no trouble kind
            // reads as "P ".
            return ScreenFixture.value("SELECT CONCAT(COALESCE(JDG_RSLT, ''), ' ', COALESCE(TRBL_KIND, '')) FROM RPO WHERE RPO_NUM = 'T995720'");
        } finally {
            if (frame != null) {
                ScreenFixture.close(frame);
            }
            // Child rows are deleted before their parents: RPO_OP before RPO, WAREH_ROP before
            // WAREH, and the unit owner and classification rows before SYS_UNIT.
            sql("DELETE FROM RPO_OP WHERE RPO_NUM = 'T995720'", "DELETE FROM RPO WHERE RPO_NUM = 'T995720'",
                    "DELETE FROM WAREH_ROP WHERE WAREH_ID = 995720", "DELETE FROM WAREH WHERE WAREH_ID = 995720",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 995720", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 995720",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID = 995720");
            // Runs last, so later tests start without whatever SysCodeHelper holds from this one.
            SysCodeHelper.clear();
        }
    }

    /** The dialog's Confirm button. */
    private static JButton confirm(Container c) {
        // A depth-first search in component order. A button matches when its action's simple class
        // name is "ConfirmAction", so the action class is never referenced here. Each child
        // container is searched before the next sibling, and null comes back when nothing in the
        // tree matches.
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && ((JButton) child).getAction() != null
                    && ((JButton) child).getAction().getClass().getSimpleName().equals("ConfirmAction")) {
                return (JButton) child;
            }
            JButton b = child instanceof Container ? confirm((Container) child) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
