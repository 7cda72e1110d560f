/*
 * Drives the pack screen through its Swing components. newPack reseeds a warehouse, two sizes of
 * one group, a colour, a product class and its two products, then opens the frame with that
 * warehouse picked. type fills one box line through the frame's own New action. The test reads
 * grid state with boxLines and the database with value, so each step is checked both on screen and
 * in PCK, PCK_BXI and PCK_DTL. Data-set changes go through onEdt. cleanUp runs before each launch
 * and after the class, removing detail rows before their header and products before their class.
 */
package com.jalratro.crosslink.logistics.packing.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.boxLines;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sizeCell;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.workbench.clientutil.BufferPool;

import java.awt.EventQueue;
import java.math.BigDecimal;

import javax.swing.Action;

import org.junit.AfterClass;
import org.junit.Test;

/** The pack screen, as SA, in a warehouse keeping no stock or locations: box lines of one class, sizes M and L. */
public class PackFrameTest {
    /**
     * Expected per-box patterns of the two lines: product 995071 is size M and 995072 is size L,
     * so the first line typed (M 1, L 2) gives EGN and the second (M 2, L 1) gives EGN2.
     */
    private static final String EGN = "995071=1|995072=2", EGN2 = "995071=2|995072=1";

    @AfterClass
    public static void cleanUp() throws Exception {
        sql("DELETE FROM PCK_BXI WHERE PCK_NUM IN (SELECT PCK_NUM FROM PCK WHERE WAREH_ID = 995071)",
                "DELETE FROM PCK_DTL WHERE PCK_NUM IN (SELECT PCK_NUM FROM PCK WHERE WAREH_ID = 995071)",
                "DELETE FROM PCK WHERE WAREH_ID = 995071", "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 995071",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 995071", "DELETE FROM SPEC WHERE SPEC_ID IN (995071, 995072)",
                "DELETE FROM COLOR WHERE COLOR_ID = 995071", "DELETE FROM WAREH WHERE WAREH_ID = 995071",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 995071", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 995071",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID = 995071");
        // Called after every change to the seed, both here and in newPack.
        BufferPool.clear();
        SpecHelper.clear();
    }

    /**
     * Two lines typed (M 1 + L 2 x 3 boxes, then New, which posts it, and M 2 + L 1 x 2 boxes), the first deleted: the
     * second stays; packed, the note holds its 2 boxes, M 4 and L 2.
     */
    @Test
    public void deletedLineLeavesTheOthers() throws Exception {
        PackFrame frame = newPack();
        try {
            // The frame's box-line data set, read by reflection; every later edit and check goes
            // through it.
            DataSet box = (DataSet) field(frame, "bxiTdDataSet");
            // Size cells are addressed by the spec codes seeded in newPack, M first, then L.
            String m = sizeCell("T99507M"), l = sizeCell("T99507L");
            // First line: M 1 and L 2 per box, 3 boxes. The next type call's New action posts it.
            type(frame, box, m, 1, l, 2, 3);
            type(frame, box, m, 2, l, 1, 2);
            // The second line is left unposted by type, so it is posted here on the event thread
            // before the lines are compared.
            onEdt(() -> {
                box.post();
                return null;
            });
            // Each entry is a pattern, the box count, then 3. For the first line that is 3 boxes
            // of 1+2 pieces, and for the second 2 boxes of 2+1.
            assertEquals(EGN + " 3 3, " + EGN2 + " 2 3", boxLines(box));
            // Moves to the first line so that the delete action removes it and not the current
            // second line.
            onEdt(() -> box.first());
            act(frame, "detailDeleteAction", 300);
            assertEquals(EGN2 + " 2 3", boxLines(box));
            // Queued with invokeLater rather than onEdt, so the test thread stays free to poll
            // while packing runs and shows its message. The action gets a null event.
            EventQueue.invokeLater(() -> ((Action) field(frame, "packAction")).actionPerformed(null));
            // Polls up to 200 times, 50 ms apart (about 10 seconds), and stops as soon as a
            // message is shown.
            for (int i = 0; i < 200 && onEdt(() -> shownMessage()) == null; i++) {
                Thread.sleep(50);
            }
            // One PCK row is expected for the warehouse, because newPack's cleanUp removed any
            // earlier ones.
            String num = value("SELECT PCK_NUM FROM PCK WHERE WAREH_ID = 995071");
            // The surviving line keeps line number 2 after the first is deleted, and carries its 2
            // boxes.
            assertEquals("2 " + EGN2 + " 2", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', EGN_STR, ' ', ROUND(BOX)) "
                    + "ORDER BY LINE_NUM SEPARATOR ', ') FROM PCK_BXI WHERE PCK_NUM = '" + num + "'"));
            // Detail quantities are per-box times boxes for the surviving line only: M 2 × 2 = 4
            // of 995071 and L 1 × 2 = 2 of 995072.
            assertEquals("995071 4, 995072 2", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) "
                    + "ORDER BY PROD_ID SEPARATOR ', ') FROM PCK_DTL WHERE PCK_NUM = '" + num + "'"));
        } finally {
            // Closed in finally so that a failed assertion does not leave the frame open.
            close(frame);
        }
    }

    /** The screen, after the seed, with the warehouse picked. */
    private static PackFrame newPack() throws Exception {
        // Runs first so that rows left by a run that stopped midway do not collide with the
        // inserts below.
        cleanUp();
        // Both products share class, colour and edition and differ only in SPEC_ID, M or L. The
        // class has QTY_DIGIT 0, and the unit is registered under owner 0 with number T995071.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (995071, 'T995071', 'T995071', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (995071, 0, 'T995071', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (995071, 0, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED) VALUES (995071, 0, 1, 'A', 'F', 'F', 'F', 'T')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(995071, 'T99507M', 'T99507M', 'M', 'T99507', 'F'), (995072, 'T99507L', 'T99507L', 'L', 'T99507', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (995071, 'T99507C', 'T99507C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (995071, 'T995071', 'T995071', 'T', 0, "
                + "'T99507', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(995071, 'T995071M', 995071, 995071, 995071, 'E1', 'F'), "
                + "(995072, 'T995071L', 995071, 995071, 995072, 'E1', 'F')");
        // Cleared after the seed as well, so that neither helper keeps state from before the
        // inserts.
        BufferPool.clear();
        SpecHelper.clear();
        desktop();
        PackFrame frame = launch(PackFrame.class);
        // Waits on the frame's wireWorker before any data set is touched.
        idle(frame, "wireWorker");
        // Picks the warehouse by its registered number T995071, set on the header row from the
        // event thread.
        onEdt(() -> {
            ((DataSet) field(frame, "headerDataSet")).setString("WAREH_NUM", "T995071");
            return null;
        });
        return frame;
    }

    /** New line, then class, colour, the sizes and the boxes of a line, left unposted. */
    private static void type(PackFrame frame, DataSet box, String m, int mQty, String l, int lQty, int boxes)
            throws Exception {
        // The New action also posts any line still being edited, which is how a second call posts
        // the first line.
        act(frame, "detailNewAction", 300);
        // Set in order: class, then colour by both ID and code, then the two size quantities, then
        // the box count.
        onEdt(() -> {
            box.setString("PROD_CLS_CODE", "T995071");
            box.setBigDecimal("COLOR_ID", new BigDecimal(995071));
            box.setString("COLOR_CODE", "T99507C");
            box.setBigDecimal(m, new BigDecimal(mQty));
            box.setBigDecimal(l, new BigDecimal(lQty));
            box.setBigDecimal("BOX", new BigDecimal(boxes));
            return null;
        });
    }
}
