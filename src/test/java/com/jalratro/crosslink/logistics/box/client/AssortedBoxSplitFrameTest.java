/*
 * Checks that two packed assorted boxes, entered one after the other on the assorted box split
 * screen, are each listed with their own storage location. The test first seeds the database: a
 * warehouse unit with all four adoption flags on, two locations, a product class with its spec and
 * color, and two boxes, each with one on hand at a different location. It then picks the inside
 * option and the warehouse, types and submits each box code in turn, and checks the list rows.
 * cleanUp removes the seeded rows before the test, after it and after the class, so one run's rows
 * never block the next.
 */
package com.jalratro.crosslink.logistics.box.client;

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

import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;

import java.awt.EventQueue;

import javax.swing.Action;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Test;

/** The assorted box split screen, as SA, inside a warehouse that adopts locations and boxed stock. */
public class AssortedBoxSplitFrameTest {

    /**
     * Deletes every seeded row by the 994961 ids and the two box codes, starting with LOC_BST and
     * ending with SYS_UNIT, roughly the reverse of the seeding order; as an after-class hook it
     * also catches rows a crashed run left behind.
     */
    @AfterClass
    public static void cleanUp() throws Exception {
        sql("DELETE FROM LOC_BST WHERE WAREH_ID = 994961", "DELETE FROM WAREH_LOC WHERE WAREH_ID = 994961",
                "DELETE FROM BOX WHERE BOX_CODE IN ('T994961A', 'T994961B')", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994961",
                "DELETE FROM COLOR WHERE COLOR_ID = 994961", "DELETE FROM SPEC WHERE SPEC_ID = 994961",
                "DELETE FROM WAREH WHERE WAREH_ID = 994961", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 994961",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 994961", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 994961");
    }

    /** Two packed assorted boxes, stored at locations T99496A and T99496B, entered one after the other: each takes its own. */
    @Test
    public void eachBoxTakesItsOwnLocation() throws Exception {
        // The inserts below use fixed keys, so leftovers from an interrupted run are cleared first
        // to keep them from failing as duplicates.
        cleanUp();
        // Box T994961A is stocked at location 994961 (T99496A) and box T994961B at 994962
        // (T99496B), one on hand each; both are packed (PK), effective and have a total quantity
        // of 2.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994961, 'T994961', 'T994961', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994961, 1, 'T994961', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994961, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED) VALUES (994961, 1, 1, 'A', 'T', 'T', 'T', 'T')",
                "INSERT INTO WAREH_LOC (WAREH_ID, LOC_ID, LOC_NUM, LOC_NAME, DELETED) VALUES "
                + "(994961, 994961, 'T99496A', 'T99496A', 'F'), (994961, 994962, 'T99496B', 'T99496B', 'F')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994961, 'T99496M', 'T99496M', 'M', 'T99496', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994961, 'T99496C', 'T99496C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994961, 'T994961', 'T994961', 'T', 0, "
                + "'T99496', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, TTL_QTY, BXI_ENABLED, EFFECTIVE, PROGRESS) VALUES "
                + "('T994961A', 994961, 994961, 'E1', '994961=2', 2, 'T', 'T', 'PK'), "
                + "('T994961B', 994961, 994961, 'E1', '994961=2', 2, 'T', 'T', 'PK')",
                "INSERT INTO LOC_BST (WAREH_ID, BOX_CODE, LOC_ID, BXI_ENABLED, STK_ON_HAND, QTY_CMTD, QTY_EXPD) VALUES "
                + "(994961, 'T994961A', 994961, 'T', 1, 0, 0), (994961, 'T994961B', 994962, 'T', 1, 0, 0)");
        desktop();
        AssortedBoxSplitFrame frame = launch(AssortedBoxSplitFrame.class);
        try {
            // Waits on the frame's wireWorker before its fields are read and changed, so the test
            // does not race the frame's own setup.
            idle(frame, "wireWorker");
            DataSet list = (DataSet) field(frame, "listData");
            BoxInputPanel input = (BoxInputPanel) field(frame, "boxInput");
            // The radio button and the warehouse dataset belong to the UI, so they are changed on
            // the event thread; onEdt hands the lambda's result back, null here.
            onEdt(() -> {
                ((JRadioButton) field(frame, "insideRadio")).setSelected(true);
                ((DataSet) field(frame, "warehSet")).setString("WAREH_NUM", "T994961");
                return null;
            });
            // The second code is submitted only after the first one's wait below ends, which is
            // what lets the test see whether the second box reuses the first box's location.
            for (String code : new String[] { "T994961A", "T994961B" }) {
                onEdt(() -> {
                    ((JTextField) field(input, "boxCodeField")).setText(code);
                    return null;
                });
                // The submit is posted rather than run through onEdt, so the test thread stays
                // free to poll even if the action opens a modal message and does not return.
                EventQueue.invokeLater(() -> ((Action) field(input, "submitAction")).actionPerformed(null));
                // Polls at most 200 times, 50 ms apart (about 10 s), and stops early once a
                // message is shown or the box code field is empty again, which the loop takes as
                // the end of the submit.
                for (int i = 0; i < 200 && onEdt(() -> shownMessage() == null
                        && ((JTextField) field(input, "boxCodeField")).getText().length() > 0); i++) {
                    Thread.sleep(50);
                }
            }
            // With no message shown, both submissions went through without complaint.
            assertNull(onEdt(() -> shownMessage()));
            // Builds "code location" pairs joined by ", " in list order; the expected text puts
            // box A at T99496A and box B at T99496B.
            assertEquals("T994961A T99496A, T994961B T99496B", onEdt(() -> {
                StringBuilder rows = new StringBuilder();
                for (int i = 0; i < list.getRowCount(); i++) {
                    // goToRow moves the dataset's cursor, which is why the whole walk runs inside
                    // onEdt.
                    list.goToRow(i);
                    rows.append(i > 0 ? ", " : "").append(list.getString("BOX_CODE")).append(' ').append(list.getString("LOC_NUM"));
                }
                return rows.toString();
            }));
        } finally {
            // Closing and cleaning up in finally removes the frame and the rows even when an
            // assertion above fails.
            close(frame);
            cleanUp();
        }
    }
}
