/*
 * Seeds a commission salary item, one or two sellers with a shift on the first of the current
 * month and a pay list of this month. It then drives PayListFrame to import commissions and
 * renders the detail lines as one string that each test compares. The screen is refreshed, checked
 * to hold pay list T996501, and its commission action is posted to the event queue. The helper
 * polls for a message before reading the lines. In finally any dialog is disposed, the edit
 * cancelled, the frame closed and every seed row deleted, with the COMMISSION_SALARY_ITEM_NUMBER
 * parameter reset.
 */
package com.jalratro.crosslink.humanresource.salary.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.EventQueue;

import javax.swing.Action;

import org.junit.Test;

/**
 * Pay lists: the commission import puts each seller's shift commission of the list's month into the list's lines
 * (commission item T996501, 20 a shift; seller T996501 has a basic salary of the item, T996502 none).
 */
public class PayListFrameTest {

    /** One seller worked a shift this month: the import adds its line with the commission. */
    @Test(timeout = 90000)
    public void commissionsAreImported() throws Exception {
        // Only T996501's line is expected, carrying 20 from its one shift at CMS_VAL 20, with no
        // row left in edit and no message.
        assertEquals("T996501 20 false, no message", importCommissions(false));
    }

    /** The second seller's line fails: the import says so and leaves no half-filled line; the first seller's stays. */
    @Test(timeout = 90000)
    public void aFailedCommissionLineIsReported() throws Exception {
        // With the second seller added, the lines must read the same as in the single-seller case,
        // but a message must now be shown.
        assertEquals("T996501 20 false, a message", importCommissions(true));
    }

    /**
     * Seeds the sellers (the second one too, if asked) and a pay list of this month, imports the commissions on the
     * pay list screen and answers its lines as "EMPL_NUM SAL_ITEM_SAL ... whether a new line is still being edited,
     * whether a message is shown".
     */
    private static String importCommissions(boolean second) throws Exception {
        desktop();
        // The parameter is set to T996501, the SAL_ITEM_NUM inserted just before; both time book
        // rows fall on the first of this month, the month the pay list takes from CURDATE() as
        // YEAR_VAL and MONTH_VAL.
        sql("INSERT INTO SAL_ITEM (UNIT_ID, SAL_ITEM_ID, SAL_ITEM_NUM, SAL_ITEM_NAME, DELETED) VALUES (1, 996501, 'T996501', 'T996501', 'F')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T996501' WHERE PARM_ID = 'COMMISSION_SALARY_ITEM_NUMBER'",
                "INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, INPUT_CODE, CTRL_UNIT_ID, OPR_ID, PRSNL_STATUS, SHARED)"
                        + " VALUES (996501, 'T996501', 'T996501', 'T996501', 1, 1, 'A', 'F'),"
                        + " (996502, 'T996502', 'T996502', 'T996502', 1, 1, 'A', 'F')",
                "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (996501, 1, 'T996501', 'F'), (996502, 1, 'T996502', 'F')",
                "INSERT INTO SYS_PRSNL_CLSF (PRSNL_ID, OWNER_ID, PRSNL_TYPE) VALUES (996501, 1, 'EM'), (996502, 1, 'EM')",
                "INSERT INTO BAS_SAL (EMPL_ID, SAL_ITEM_ID, SAL_ITEM_SAL, UNIT_ID) VALUES (996501, 996501, 100, 1)",
                "INSERT INTO CMS_SHF (UNIT_ID, CMS_VAL, SHF_ID) VALUES (1, 20, 'T996501')",
                "INSERT INTO TIME_BOOK (UNIT_ID, EMPL_ID, WORK_DATE, SHF_ID, ARV_STATUS, DPT_STATUS) VALUES"
                        + " (1, 996501, DATE_FORMAT(CURDATE(), '%Y-%m-01'), 'T996501', 'N', 'N')"
                        + (second ? ", (1, 996502, DATE_FORMAT(CURDATE(), '%Y-%m-01'), 'T996501', 'N', 'N')" : ""),
                "INSERT INTO PYL (UNIT_ID, PYL_NUM, DOC_DATE, YEAR_VAL, MONTH_VAL, TTL_VAL, OPR_ID, OP_TIME, EFFECTIVE, PROGRESS,"
                        + " SUSPENDED, CANCELLED) VALUES (1, 'T996501', CURDATE(), YEAR(CURDATE()), MONTH(CURDATE()), 0, 1, NOW(),"
                        + " 'F', 'PG', 'F', 'F')");
        // frame stays null until launch succeeds, so finally cancels and closes only a frame that
        // exists.
        PayListFrame frame = null;
        try {
            frame = launch(PayListFrame.class);
            // The effectively final copy f lets the lambdas below use the frame.
            PayListFrame f = frame;
            waitIdle(f);
            ScreenFixture.act(f, "refreshAction", 0);
            waitIdle(f);
            // masterDataSet is looked up with MasterDetailFrame as the declaring class, while
            // detailDataSet is looked up on the frame alone.
            DataSet master = (DataSet) field(f, MasterDetailFrame.class, "masterDataSet");
            DataSet lines = (DataSet) field(f, "detailDataSet");
            // Fails early if the refresh did not bring in T996501; when found, the loop leaves the
            // master cursor on that row.
            assertTrue(onEdt(() -> {
                for (int i = 0; i < master.getRowCount(); i++) {
                    master.goToRow(i);
                    if (master.getString("PYL_NUM").equals("T996501")) {
                        return true;
                    }
                }
                return false;
            }));
            waitIdle(f);
            assertTrue(onEdt(() -> ((Action) field(f, "commissionAction")).isEnabled()));
            // invokeLater returns at once, so the test thread stays free to poll for a message
            // that the action may show.
            EventQueue.invokeLater(() -> ((Action) field(f, "commissionAction")).actionPerformed(null));
            // Polls at most 60 times at 50 ms, about 3 seconds, and stops as soon as a message
            // appears; the no-message case always waits the full time.
            for (int i = 0; i < 60 && ScreenFixture.shownMessage() == null; i++) {
                Thread.sleep(50);
            }
            return onEdt(() -> {
                StringBuilder b = new StringBuilder();
                // When a new row is still being edited, the loop condition skips reading the lines
                // and the result carries only the flag.
                boolean halfFilled = lines.isEditingNewRow();
                for (int i = 0; i < lines.getRowCount() && !halfFilled; i++) {
                    lines.goToRow(i);
                    // Each line adds EMPL_NUM and SAL_ITEM_SAL as an int, each followed by a
                    // space, so one line gives "T996501 20 ".
                    b.append(lines.getString("EMPL_NUM")).append(' ').append(lines.getBigDecimal("SAL_ITEM_SAL").intValue()).append(' ');
                }
                return b.append(halfFilled).append(ScreenFixture.shownMessage() == null ? ", no message" : ", a message")
                        .toString();
            });
        } finally {
            if (frame != null) {
                PayListFrame f = frame;
                // Dialogs are disposed before cancel runs, and the cancel drops any unsaved edit
                // before the frame closes.
                onEdt(() -> {
                    ScreenFixture.disposeDialogs();
                    ((Action) field(f, "cancelAction")).actionPerformed(null);
                    return null;
                });
                ScreenFixture.close(frame);
            }
            // Removes the pay list lines and the list, then the time book, shift commission,
            // salary and seller rows, resets the parameter and drops the salary item last.
            sql("DELETE FROM PYL_DTL WHERE UNIT_ID = 1 AND PYL_NUM = 'T996501'", "DELETE FROM PYL WHERE UNIT_ID = 1 AND PYL_NUM = 'T996501'",
                    "DELETE FROM TIME_BOOK WHERE SHF_ID = 'T996501'", "DELETE FROM CMS_SHF WHERE UNIT_ID = 1 AND SHF_ID = 'T996501'",
                    "DELETE FROM BAS_SAL WHERE EMPL_ID IN (996501, 996502)",
                    "DELETE FROM SYS_PRSNL_CLSF WHERE PRSNL_ID IN (996501, 996502)",
                    "DELETE FROM SYS_PRSNL_OWNER WHERE PRSNL_ID IN (996501, 996502)",
                    "DELETE FROM SYS_PRSNL WHERE PRSNL_ID IN (996501, 996502)",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'COMMISSION_SALARY_ITEM_NUMBER'",
                    "DELETE FROM SAL_ITEM WHERE UNIT_ID = 1 AND SAL_ITEM_ID = 996501");
        }
    }
}
