/*
 * Creates a goods moving note through the screen in a seeded warehouse that keeps stock by
 * location and by box, saves it, and reopens it from the list. A box held at one location is typed
 * on the box tab with another location as its target. The note number is assigned on save, so it
 * is read back with SQL. Every cleanup therefore selects the note through its warehouse rather
 * than its number.
 */
package com.jalratro.crosslink.logistics.moving.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;

import org.junit.AfterClass;
import org.junit.Test;

/** The goods moving note screen, as SA: a note of the bulk boxed stock form. */
public class GoodsMovingNoteFrameTest {
    /**
     * Selects the child rows of every note in warehouse 994991, because the note's own number is
     * not known before the save.
     */
    private static final String GMN = "GMN_NUM IN (SELECT GMN_NUM FROM GMN WHERE WAREH_ID = 994991)";

    @AfterClass
    public static void cleanUp() throws Exception {
        // Deletes children before parents and the unit rows last. It runs before the test, in the
        // test's finally block and after the class.
        sql("DELETE FROM GMN_BOX WHERE " + GMN, "DELETE FROM GMN_DTL WHERE " + GMN, "DELETE FROM GMN WHERE WAREH_ID = 994991",
                "DELETE FROM LOC_BST WHERE WAREH_ID = 994991", "DELETE FROM WAREH_LOC WHERE WAREH_ID = 994991",
                "DELETE FROM BOX_DTL WHERE BOX_CODE = 'T994991B'", "DELETE FROM BOX WHERE BOX_CODE = 'T994991B'",
                "DELETE FROM PRODUCT WHERE PROD_ID = 994991", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994991",
                "DELETE FROM COLOR WHERE COLOR_ID = 994991", "DELETE FROM SPEC WHERE SPEC_ID = 994991",
                "DELETE FROM WAREH WHERE WAREH_ID = 994991", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 994991",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 994991", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 994991");
    }

    /**
     * A new note of the bulk boxed form in a warehouse with locations: box T994991B (2 pieces, at location T99499A) typed
     * with target T99499B, saved, then opened again from the list: no message, the box and its piece line shown.
     */
    @Test
    public void savedBoxedNoteReopens() throws Exception {
        cleanUp();
        // The unit is classed 'WH' and given a WAREH row with LOC_ADOPTED and BST_ADOPTED 'T'.
        // LOC_BST places one box T994991B on location T99499A (LOC_ID 994991), and the second
        // location T99499B serves as the target.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994991, 'T994991', 'T994991', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994991, 1, 'T994991', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994991, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED) VALUES (994991, 1, 1, 'A', 'T', 'T', 'T', 'F')",
                "INSERT INTO WAREH_LOC (WAREH_ID, LOC_ID, LOC_NUM, LOC_NAME, DELETED) VALUES "
                + "(994991, 994991, 'T99499A', 'T99499A', 'F'), (994991, 994992, 'T99499B', 'T99499B', 'F')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994991, 'T99499M', 'T99499M', 'M', 'T99499', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994991, 'T99499C', 'T99499C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994991, 'T994991', 'T994991', 'T', 0, "
                + "'T99499', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994991, 'T994991M', 994991, 994991, 994991, 'E1', 'F')",
                "INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, COLOR_ID, EDITION, TTL_QTY, BXI_ENABLED, EFFECTIVE) VALUES "
                + "('T994991B', 994991, 994991, 'E1', 2, 'F', 'T')",
                "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, ROW_NUM, PROD_ID, QTY) VALUES ('T994991B', 1, 1, 994991, 2)",
                "INSERT INTO LOC_BST (WAREH_ID, BOX_CODE, LOC_ID, BXI_ENABLED, STK_ON_HAND, QTY_CMTD, QTY_EXPD) VALUES "
                + "(994991, 'T994991B', 994991, 'F', 1, 0, 0)");
        desktop();
        GoodsMovingNoteFrame frame = launch(GoodsMovingNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 300);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            DataSet box = (DataSet) field(frame, "boxDataSet");
            // The warehouse is set by number, and both the allocated and the actual stock form are
            // set to 'BB', before any box line is added.
            onEdt(() -> {
                master.setString("WAREH_NUM", "T994991");
                master.setString("ALLOC_STK_FORM", "BB");
                master.setString("ACT_STK_FORM", "BB");
                return null;
            });
            act(frame, "boxNewAction", 300);
            onEdt(() -> {
                // Only the box code and the target location are typed, so the single piece line
                // counted at the end has to come from the box's one BOX_DTL row.
                box.setString("BOX_CODE", "T994991B");
                box.setString("TO_LOC_NUM", "T99499B");
                box.post();
                return null;
            });
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // cleanUp removed every earlier note of this warehouse, so this finds the note just
            // saved.
            String num = value("SELECT GMN_NUM FROM GMN WHERE WAREH_ID = 994991");
            // Refreshing and then locating the note makes the screen show it as read back rather
            // than as typed.
            act(frame, "refreshAction", 300);
            waitIdle(frame);
            onEdt(() -> {
                DataRow key = new DataRow(master, "GMN_NUM");
                key.setString("GMN_NUM", num);
                return master.locate(key, Locate.FIRST);
            });
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // "1 1" is one box line and one piece line, matching the one box and its single
            // BOX_DTL row.
            assertEquals("1 1", onEdt(() -> box.getRowCount() + " " + ((DataSet) field(frame, "detailDataSet")).getRowCount()));
        } finally {
            // cleanUp runs here too, so the rows go even when an assertion fails.
            close(frame);
            cleanUp();
        }
    }
}
