/*
 * Drives the real comment and follower screens on the desktop that ScreenFixture.desktop starts,
 * firing their actions and reading their data sets through fields fetched by name. It checks each
 * outcome both on screen and with direct SQL on DOC_CMT and DOC_FLWR. Every screen step goes
 * through run, which executes it on the event thread, waits for the frame's worker and asserts
 * that no message was shown; deletions are confirmed through answerYes. The test documents are
 * numbered T38A01 to T38A03, so one LIKE 'T38A%' sweep removes them before and after the class.
 */
package com.jalratro.crosslink.assistant.client;

import static com.jalratro.econnect.ScreenFixture.answerYes;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dbswing.JdbTextArea;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.types.Global;

import java.awt.EventQueue;

import javax.swing.Action;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A receipt note's comments and followers as SA works them, each screen opened through its own
 * execute(parent, [DOC_TYPE, DOC_UNIT_ID, DOC_NUM]): comments added, one edited and one deleted;
 * a follower added to two notes, listed, and deleted from one. On a card register bill (its
 * DOC_TYPE code the screens show) a comment is added and listed, a follower added, listed on
 * reopening and removed. A second user (not SA) edits and deletes its own comment on a note, where
 * SA's stays read-only for it.
 */
public class DocCommentFollowerFrameTest {
    /**
     * cleanUp runs first to clear rows left by an interrupted earlier run, so the inserts start
     * from an empty T38A set.
     */
    @BeforeClass
    public static void notes() throws Exception {
        ScreenFixture.desktop();
        cleanUp();
        sql("INSERT INTO GRN (UNIT_ID, GRN_NUM) VALUES (1, 'T38A01'), (1, 'T38A02')",
                "INSERT INTO CRB (UNIT_ID, CRB_NUM) VALUES (1, 'T38A03')");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        // Comments and followers are deleted before the notes they refer to.
        sql("DELETE FROM DOC_CMT WHERE DOC_NUM LIKE 'T38A%'", "DELETE FROM DOC_FLWR WHERE DOC_NUM LIKE 'T38A%'",
                "DELETE FROM GRN WHERE GRN_NUM LIKE 'T38A%'", "DELETE FROM CRB WHERE CRB_NUM LIKE 'T38A%'");
    }

    @Test
    public void commentsAreAddedEditedAndDeleted() throws Exception {
        EventQueue.invokeAndWait(() -> DocCommentFrame.execute(Workbench.desktopFrame,
                new Object[] {"GRN", Global.HQ_ID, "T38A01"}));
        DocCommentFrame frame = ScreenFixture.frame(DocCommentFrame.class);
        waitIdle(frame);
        DataSet rows = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
        // Two comments are saved one at a time; each run waits for its save to finish before the
        // next new row is started.
        for (String text : new String[] {"first", "second"}) {
            run(frame, () -> {
                act(frame, "newAction");
                rows.setString("CONTENT", text);
                act(frame, "saveAction");
            });
        }
        // first() moves to the earliest comment, so 'first' is the one edited, and 'second', now
        // last, is the one deleted.
        run(frame, () -> rows.first());
        run(frame, () -> {
            rows.setString("CONTENT", "edited");
            act(frame, "saveAction");
        });
        run(frame, () -> rows.last());
        // The delete prompt is answered yes; waitIdle is then called directly because answerYes is
        // not wrapped in run.
        answerYes(() -> act(frame, "deleteAction"));
        waitIdle(frame);
        run(frame, () -> act(frame, "refreshAction"));
        // After the refresh one row remains, both on screen and in DOC_CMT. The SQL check expects
        // LINE_NUM 1, the first comment's line, which it keeps through the edit.
        assertEquals("1 edited", onEdt(() -> rows.getRowCount() + " " + rows.getString("CONTENT")));
        assertEquals("1 edited", value("SELECT GROUP_CONCAT(LINE_NUM, ' ', CONTENT) FROM DOC_CMT WHERE DOC_NUM = 'T38A01'"));
    }

    @Test
    public void followerIsAddedToTwoNotesListedAndDeleted() throws Exception {
        // The same SA follower is added to both notes. Each frame is disposed before the next is
        // opened, so only one follower frame is showing at a time.
        for (String note : new String[] {"T38A01", "T38A02"}) {
            DocFollowerFrame frame = followers("GRN", note);
            DataSet rows = (DataSet) field(frame, SingleDataSetFrame.class, "dataSet");
            run(frame, () -> {
                act(frame, "newAction");
                rows.setString("PRSNL_CODE", "SA");
                act(frame, "saveAction");
            });
            EventQueue.invokeAndWait(frame::dispose);
        }
        DocFollowerFrame frame = followers("GRN", "T38A01");
        DataSet rows = (DataSet) field(frame, SingleDataSetFrame.class, "dataSet");
        // The follower list shows PRSNL_CODE with the person's FULL_NAME, which is expected to be
        // 'System Administrator' for SA.
        assertEquals("1 SA System Administrator",
                onEdt(() -> rows.getRowCount() + " " + rows.getString("PRSNL_CODE") + " " + rows.getString("FULL_NAME")));
        // Unlike the comment screen, the follower screen is saved after the delete, before
        // DOC_FLWR is checked.
        answerYes(() -> act(frame, "deleteAction"));
        run(frame, () -> act(frame, "saveAction"));
        assertEquals("T38A02", value("SELECT GROUP_CONCAT(DOC_NUM) FROM DOC_FLWR WHERE DOC_NUM LIKE 'T38A%'"));
    }

    /** A card register bill (CRB): a comment added and listed, a follower added, listed on reopening and removed. */
    @Test
    public void cardRegisterBillTakesCommentsAndFollowers() throws Exception {
        // Opened with DOC_TYPE 'CRB' instead of 'GRN', on the card register bill seeded in notes.
        EventQueue.invokeAndWait(() -> DocCommentFrame.execute(Workbench.desktopFrame,
                new Object[] {"CRB", Global.HQ_ID, "T38A03"}));
        DocCommentFrame comments = ScreenFixture.frame(DocCommentFrame.class);
        waitIdle(comments);
        DataSet lines = (DataSet) field(comments, MasterDetailFrame.class, "masterDataSet");
        run(comments, () -> {
            act(comments, "newAction");
            lines.setString("CONTENT", "card");
            act(comments, "saveAction");
        });
        run(comments, () -> act(comments, "refreshAction"));
        assertEquals("1 card", onEdt(() -> lines.getRowCount() + " " + lines.getString("CONTENT")));
        EventQueue.invokeAndWait(comments::dispose);

        DocFollowerFrame frame = followers("CRB", "T38A03");
        DataSet rows = (DataSet) field(frame, SingleDataSetFrame.class, "dataSet");
        run(frame, () -> {
            act(frame, "newAction");
            rows.setString("PRSNL_CODE", "SA");
            act(frame, "saveAction");
        });
        EventQueue.invokeAndWait(frame::dispose);
        // A fresh frame is opened to check that the follower was stored, not just kept in the
        // first frame's data set.
        DocFollowerFrame again = followers("CRB", "T38A03");
        DataSet listed = (DataSet) field(again, SingleDataSetFrame.class, "dataSet");
        assertEquals("1 SA", onEdt(() -> listed.getRowCount() + " " + listed.getString("PRSNL_CODE")));
        answerYes(() -> act(again, "deleteAction"));
        run(again, () -> act(again, "saveAction"));
        assertEquals("0", value("SELECT COUNT(*) FROM DOC_FLWR WHERE DOC_NUM = 'T38A03'"));
    }

    /** A second user (T995001) writes a comment under SA's, edits and deletes it; SA's is read-only for it. */
    @Test
    public void secondUserEditsAndDeletesOnlyItsOwnComment() throws Exception {
        // SA first writes 'by SA' on T38A02, which gives the second user a comment it does not
        // own.
        DocCommentFrame sa = comments("T38A02");
        DataSet saRows = (DataSet) field(sa, MasterDetailFrame.class, "masterDataSet");
        run(sa, () -> {
            act(sa, "newAction");
            saRows.setString("CONTENT", "by SA");
            act(sa, "saveAction");
        });
        EventQueue.invokeAndWait(sa::dispose);
        // The second user gets a personnel row, an owner row, an encrypted password and unlimited
        // view, add, modify and delete comment privileges. Any refusal it meets therefore comes
        // from comment ownership, not from missing rights.
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, CTRL_UNIT_ID, PRSNL_STATUS) VALUES (995001, 'T995001', 'T995001', 1, 'A')",
                "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (995001, 1, 'T995001', 'F')",
                "INSERT INTO SYS_USER (USER_ID, OWNER_ID, USER_PSWD) VALUES (995001, 1, '" + Encrypter.encrypt("T-995001") + "')",
                "INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (995001, 1, 'DOC_COMMENT_VIEW', 'T'),"
                        + " (995001, 1, 'DOC_COMMENT_ADD', 'T'), (995001, 1, 'DOC_COMMENT_MODIFY', 'T'), (995001, 1, 'DOC_COMMENT_DELETE', 'T')");
        try {
            // Login returns null when it succeeds, as every login in these tests asserts; from
            // here on the screens act as T995001.
            assertNull(Workbench.login("T995001", "T-995001"));
            DocCommentFrame frame = comments("T38A02");
            DataSet rows = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            JdbTextArea text = (JdbTextArea) field(frame, "contentArea");
            Action delete = (Action) field(frame, "deleteAction");
            run(frame, () -> {
                act(frame, "newAction");
                rows.setString("CONTENT", "mine");
                act(frame, "saveAction");
            });
            run(frame, () -> act(frame, "refreshAction"));
            run(frame, () -> rows.first());
            // On SA's comment the text area is read-only and delete is disabled; on the user's own
            // comment both are enabled.
            assertEquals("by SA false false", onEdt(() -> rows.getString("CONTENT") + " " + text.isEditable() + " " + delete.isEnabled()));
            run(frame, () -> rows.last());
            assertEquals("mine true true", onEdt(() -> rows.getString("CONTENT") + " " + text.isEditable() + " " + delete.isEnabled()));
            run(frame, () -> {
                // The edit goes through the text area rather than the data set, using the same
                // control the check above found editable.
                text.setText("mine edited");
                act(frame, "saveAction");
            });
            // Ordered by LINE_NUM with '|' as the separator, the result shows SA's comment
            // untouched ahead of the edited one.
            assertEquals("by SA|mine edited",
                    value("SELECT GROUP_CONCAT(CONTENT ORDER BY LINE_NUM SEPARATOR '|') FROM DOC_CMT WHERE DOC_NUM = 'T38A02'"));
            answerYes(() -> act(frame, "deleteAction"));
            waitIdle(frame);
            // No message may follow the delete, so deleting its own comment meets no refusal.
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("by SA", value("SELECT GROUP_CONCAT(CONTENT) FROM DOC_CMT WHERE DOC_NUM = 'T38A02'"));
            EventQueue.invokeAndWait(frame::dispose);
        } finally {
            // SA is logged back in even if an assertion failed, so later tests keep running as SA.
            // The user's rows are then removed, privileges first.
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            sql("DELETE FROM SYS_USER_PRIV WHERE USER_ID = 995001", "DELETE FROM SYS_USER WHERE USER_ID = 995001",
                    "DELETE FROM SYS_PRSNL_OWNER WHERE PRSNL_ID = 995001", "DELETE FROM SYS_PRSNL WHERE PRSNL_ID = 995001");
        }
    }

    /**
     * Opens the comment screen for a GRN note of unit Global.HQ_ID and waits until the screen
     * finishes loading.
     */
    private static DocCommentFrame comments(String note) throws Exception {
        EventQueue.invokeAndWait(() -> DocCommentFrame.execute(Workbench.desktopFrame,
                new Object[] {"GRN", Global.HQ_ID, note}));
        DocCommentFrame frame = ScreenFixture.frame(DocCommentFrame.class);
        waitIdle(frame);
        return frame;
    }

    /**
     * Does the same for the follower screen, with the document type given by the caller.
     */
    private static DocFollowerFrame followers(String docType, String note) throws Exception {
        EventQueue.invokeAndWait(() -> DocFollowerFrame.execute(Workbench.desktopFrame,
                new Object[] {docType, Global.HQ_ID, note}));
        DocFollowerFrame frame = ScreenFixture.frame(DocFollowerFrame.class);
        waitIdle(frame);
        return frame;
    }

    /** Runs the steps on the event thread, waits for the screen's worker and sees no message shown. */
    private static void run(EntityFrame frame, Runnable steps) throws Exception {
        EventQueue.invokeAndWait(steps);
        waitIdle(frame);
        assertNull(onEdt(() -> shownMessage()));
    }

    /**
     * Fires the named action with a null event; callers invoke it inside run's event-thread steps.
     */
    private static void act(EntityFrame frame, String action) {
        ((Action) field(frame, action)).actionPerformed(null);
    }
}
