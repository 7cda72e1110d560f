/*
 * Drives the picking note screen through check and uncheck on a seeded picking note and reads
 * PKN.PROGRESS from the database after each step. A warehouse, a delivery note that needs picking,
 * its STB row and a PKN at 'CN' are inserted first. The frame finds the note by typing its number
 * into searchField and running searchAction, then runs checkAction and uncheckAction, each
 * followed by waitIdle before anything is read. The finally block deletes the seeded rows in the
 * reverse of their insertion order.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;

import javax.swing.Action;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * In the picking note screen a confirmed picking note is checked (executed) and unchecked again;
 * its Abolish is off (no abolish in this version).
 */
public class PickingNoteFrameTest {

    @Test
    public void pickingNoteIsCheckedAndUnchecked() throws Exception {
        desktop();
        // The PKN starts at 'CN', the confirmed state named in the class comment. Checking moves
        // it to 'EX' and unchecking brings it back, so the seeded value is also the expected end
        // value. All TTL quantity columns start at zero.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992351, 'T992351', 'T992351', 'A')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED) VALUES "
                + "(992351, 1, 1, 'A', 'T', 'F')",
                "INSERT INTO GDN (UNIT_ID, GDN_NUM, DELIV_MODE, PICK_REQD, PROGRESS) VALUES (1, 'T992351', 'OTHR', 'T', 'FI')",
                "INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID, DOC_DATE, LOC_ADOPTED, SUSPENDED, CANCELLED) VALUES "
                + "(1, 'T992351', 992351, CURRENT_DATE, 'F', 'F', 'F')",
                "INSERT INTO PKN (UNIT_ID, GDN_NUM, PKN_NUM, PROGRESS, DOC_DATE, ALLOC_STK_FORM, ACT_STK_FORM, SUSPENDED, "
                + "OPR_ID, TTL_ALLOC_QTY, TTL_ALLOC_BOX, TTL_ACT_QTY, TTL_ACT_BOX) VALUES "
                + "(1, 'T992351', 'T992351', 'CN', CURRENT_DATE, 'BN', 'BN', 'F', 1, 0, 0, 0, 0)");
        // Cleanup is guaranteed only for failures after the inserts have succeeded.
        try {
            PickingNoteFrame frame = launch(PickingNoteFrame.class);
            waitIdle(frame);
            // The note number must be in searchField before searchAction runs, and the text is set
            // on the event thread like any other Swing change.
            onEdt(() -> {
                ((JTextField) field(frame, "searchField")).setText("T992351");
                return null;
            });
            act(frame, "searchAction", 500);
            waitIdle(frame);
            // The search must have made this note the current master row; otherwise check and
            // uncheck below would act on another note.
            assertEquals("T992351", onEdt(() -> ((DataSet) field(frame, "masterDataSet")).getString("PKN_NUM")));
            // Abolish must stay disabled for this confirmed note, as the class comment states.
            assertFalse(onEdt(() -> ((Action) field(frame, "abolishAction")).isEnabled()));
            act(frame, "checkAction", 500);
            waitIdle(frame);
            // No message may be showing after the check, so a refusal shown by the screen fails
            // the test here rather than at the database check.
            assertNull(onEdt(() -> shownMessage()));
            // Progress is read from the database, not from the screen's data set, so this checks
            // what checkAction stored.
            assertEquals("EX", value("SELECT PROGRESS FROM PKN WHERE UNIT_ID = 1 AND PKN_NUM = 'T992351'"));
            act(frame, "uncheckAction", 500);
            waitIdle(frame);
            // Uncheck must return the note to the seeded 'CN'.
            assertEquals("CN", value("SELECT PROGRESS FROM PKN WHERE UNIT_ID = 1 AND PKN_NUM = 'T992351'"));
            // The frame is disposed only when every assertion has passed; the database cleanup
            // below runs either way.
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        } finally {
            sql("DELETE FROM PKN WHERE UNIT_ID = 1 AND PKN_NUM = 'T992351'",
                    "DELETE FROM STB WHERE UNIT_ID = 1 AND STB_NUM = 'T992351'",
                    "DELETE FROM GDN WHERE UNIT_ID = 1 AND GDN_NUM = 'T992351'",
                    "DELETE FROM WAREH WHERE WAREH_ID = 992351", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992351");
        }
    }
}
