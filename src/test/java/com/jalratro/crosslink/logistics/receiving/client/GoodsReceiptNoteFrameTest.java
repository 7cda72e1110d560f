/*
 * Exercises the goods receipt note screen against seeded data: box lines typed on the box tab, a
 * note stored through the waiter and then reopened, the New, Delete line and Clear lines actions,
 * and boxes entered under box schedule. Each test starts from seed, which first runs cleanUp, then
 * opens the desktop, launches the frame and closes it in finally. Screen state is driven through
 * private fields and actions on the event thread. Results are read back both from the grids and
 * with SQL over STB, STB_DTL, STB_BXI and STB_BOX. postBox and pieces are public helpers for
 * typing box codes and listing piece lines.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sizeCell;
import static com.jalratro.econnect.ScreenFixture.boxLines;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The goods receipt note screen in box mode, as SA: two box lines of two sizes each typed on the box tab are saved and
 * reopen; a saved box line of free sizes reopens.
 */
public class GoodsReceiptNoteFrameTest {
    /**
     * These are the eigen strings expected for the box lines M 1 + L 2 and M 2 + L 1. The tests
     * use them both as typed-line results and as stored EGN_STR values.
     */
    private static final String EGN = "994941=1|994942=2", EGN2 = "994941=2|994942=1";

    @AfterClass
    public static void cleanUp() throws Exception {
        // Notes are found through STB by warehouse, so the child tables must go before STB. GRN
        // rows are matched by the STB number, so they also go before it. STB_BOX and BOX rows are
        // not cleared here; the box schedule tests delete them themselves.
        sql("DELETE FROM STB_BXI WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)",
                "DELETE FROM STB_DTL WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)",
                "DELETE FROM GRN WHERE GRN_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)",
                "DELETE FROM STB WHERE WAREH_ID = 994941", "DELETE FROM WAREH_RMODE WHERE WAREH_ID = 994941",
                "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 994941", "DELETE FROM XPL WHERE PROD_CLS_ID = 994941",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994941", "DELETE FROM SPEC WHERE SPEC_ID IN (994941, 994942)",
                "DELETE FROM COLOR WHERE COLOR_ID = 994941", "DELETE FROM WAREH WHERE WAREH_ID = 994941",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 994941", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 994941",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID = 994941",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
        // The client helpers are cleared after the parameter is reset, so any values they hold
        // from before the reset are dropped.
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
    }

    /**
     * Lines M 1 + L 2 x 3 boxes and M 2 + L 1 x 2 boxes (boxes typed first) at 5 a piece, typed on the box tab of a new
     * note and saved: STB_BXI holds each line once (lines 1 and 2) with its eigen string and boxes, STB_DTL the pieces
     * M 7, L 8, the note 15 pieces of 75; reopened, the box tab shows both lines again.
     */
    @Test
    public void typedBoxLinesAreSavedAndReopen() throws Exception {
        seed();
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            newNote(frame, "DISR", "BXI_ENABLED", "T");
            // boxDataSet2 is the grid of box lines by size. The box schedule tests use boxDataSet
            // instead, where each line is a box code.
            DataSet box = (DataSet) field(frame, "boxDataSet2");
            // sizeCell turns a spec code into the name of the column holding that size in the box
            // grid.
            String m = sizeCell("T99494M");
            String l = sizeCell("T99494L");
            type(frame, box, false, m, 1, l, 2, 3);
            // The second line sets its boxes before its sizes, so that order of input is covered
            // too.
            type(frame, box, true, m, 2, l, 1, 2);
            assertNull(onEdt(() -> shownMessage()));
            // Each line is expected as eigen string, boxes, then pieces per box: M 1 + L 2 and M 2
            // + L 1 both give 3 per box, with 3 and 2 boxes.
            assertEquals(EGN + " 3 3, " + EGN2 + " 2 3", boxLines(box));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // cleanUp in seed removed every earlier note of warehouse 994941, so this finds the
            // one just saved.
            String num = value("SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941");
            // Each typed line must be stored exactly once, numbered 1 and 2 in input order.
            assertEquals("1 " + EGN + " 3, 2 " + EGN2 + " 2", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', EGN_STR, ' ', "
                    + "ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', ') FROM STB_BXI WHERE STB_NUM = '" + num + "'"));
            // M is 1 x 3 + 2 x 2 = 7 and L is 2 x 3 + 1 x 2 = 8, so the note holds 15 pieces,
            // worth 75 at 5 a piece.
            assertEquals("994941 7, 994942 8", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                    + "SEPARATOR ', ') FROM STB_DTL WHERE STB_NUM = '" + num + "'"));
            assertEquals("15 75", value("SELECT CONCAT(ROUND(TTL_QTY), ' ', ROUND(TTL_VAL)) FROM STB WHERE STB_NUM = '"
                    + num + "'"));
            // After a refresh, the box grid must rebuild the same two lines from what was stored.
            act(frame, "refreshAction", 500);
            waitIdle(frame);
            assertEquals(EGN + " 3 3, " + EGN2 + " 2 3", boxLines(box));
        } finally {
            close(frame);
        }
    }

    /**
     * A note saved with a box line of free sizes (M 1 + L 2, no size assortment) x 3 boxes, reopened from the list: the box
     * grid shows the line with its sizes and boxes.
     */
    @Test
    public void savedBoxLineOfFreeSizesReopens() throws Exception {
        seed();
        // The note is added through the waiter in a committed transaction with no rollback, so the
        // screen can read it; cleanUp removes it later through its warehouse.
        String num = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                TxMode.COMMIT, () -> {
            GoodsReceiptNoteHome notes = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            // grn[0] takes the master row, grn[1] the piece lines and grn[2] the box line;
            // DocFixture.deltas turns them into the argument passed to add.
            RecordSet[] grn = DocFixture.structure(notes, 5);
            DocFixture.row(grn[0], "WAREH_ID", 994941, "RCV_MODE", "DISR", "BXI_ENABLED", "T", "DOC_DATE",
                    new java.sql.Date(System.currentTimeMillis()));
            for (int line = 1; line <= 2; line++) {
                DocFixture.row(grn[1], "LINE_NUM", line, "PROD_ID", 994940 + line, "EXPD_QTY", 3 * line, "QTY", 3 * line,
                        "UNIT_PRICE", 5, "DISC_RATE", 1, "FNL_PRICE", 5, "TAX_RATE", 0, "VAL", 15 * line, "TAX", 0);
            }
            DocFixture.row(grn[2], "LINE_NUM", 1, "PROD_CLS_ID", 994941, "COLOR_ID", 994941, "EDITION", "E1", "EGN_STR", EGN,
                    "UNIT_QTY", 3, "EXPD_BOX", 3, "BOX", 3);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(grn), key, null, m));
            // The second element of the returned key is used as the note number STB_NUM.
            return (String) ((Object[]) key.value)[1];
        });
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "refreshAction", 300);
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            // Locating the note moves the master cursor; the wait after it lets the screen finish
            // before the checks.
            onEdt(() -> {
                DataRow key = new DataRow(master, "STB_NUM");
                key.setString("STB_NUM", num);
                return master.locate(key, Locate.FIRST);
            });
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals(EGN + " 3 3", boxLines((DataSet) field(frame, "boxDataSet2")));
        } finally {
            close(frame);
        }
    }

    /** Box entry turned on in a new note: the box tab's New line is on. */
    @Test
    public void boxEntryTurnsTheBoxNewLineOn() throws Exception {
        seed();
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            newNote(frame, "DISR", "BXI_ENABLED", "T");
            // Only box entry has been turned on; no line has been typed yet.
            assertEquals(true, onEdt(() -> ((javax.swing.Action) field(frame, "bxiNewAction")).isEnabled()));
        } finally {
            close(frame);
        }
    }

    /** New line on a new note: Delete line is on for the lone line being typed. */
    @Test
    public void deleteLineIsOnForTheLoneLineBeingTyped() throws Exception {
        // There is no seed here, because the test types no warehouse or product.
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 300);
            act(frame, "detailNewAction", 0);
            // Delete line is checked while the new line is still being typed, before any post.
            assertEquals(true, onEdt(() -> ((javax.swing.Action) field(frame, "detailDeleteAction")).isEnabled()));
        } finally {
            close(frame);
        }
    }

    /** New on the screen, the note's warehouse T994941 and mode typed, then the flags given (column, value, ...). */
    private static DataSet newNote(GoodsReceiptNoteFrame frame, String mode, String... flags) throws Exception {
        // New is fired first, and the fields are then set together in one event-thread call.
        act(frame, "newAction", 300);
        DataSet master = (DataSet) field(frame, "masterDataSet");
        onEdt(() -> {
            master.setString("WAREH_NUM", "T994941");
            master.setString("RCV_MODE", mode);
            // flags holds column and value pairs, so an odd count would read past the end of the
            // array.
            for (int i = 0; i < flags.length; i += 2) {
                master.setString(flags[i], flags[i + 1]);
            }
            return null;
        });
        return master;
    }

    /** A warehouse receiving in mode DISR, the class of sizes M and L in one colour at 5 a piece, free box lines allowed. */
    public static void seed() throws Exception {
        // Starts with cleanUp, so every test sees the same seed whatever an earlier run left.
        cleanUp();
        // The warehouse has STK_ADOPTED 'T' and LOC_ADOPTED, BST_ADOPTED and AST_ADOPTED 'F', and
        // only the receiving mode DISR; the XPL row prices the class at 5 a piece.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994941, 'T994941', 'T994941', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994941, 1, 'T994941', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994941, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED) VALUES (994941, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (994941, 'DISR', 'F')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994941, 'T99494M', 'T99494M', 'M', 'T99494', 'F'), (994942, 'T99494L', 'T99494L', 'L', 'T99494', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994941, 'T99494C', 'T99494C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994941, 'T994941', 'T994941', 'T', 0, "
                + "'T99494', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994941, 'T994941M', 994941, 994941, 994941, 'E1', 'F'), "
                + "(994942, 'T994941L', 994941, 994941, 994942, 'E1', 'F')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, "
                + "PRC_PLCY) VALUES (994941, 'SP', 'R', 1, 0, 5, 1, 5, 'D')");
        // The helpers are cleared again because the inserts changed the parameter and specs after
        // cleanUp's clear.
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
    }

    /** New line on the box tab, then class, colour and the sizes and boxes of a line, the boxes first when asked. */
    private static void type(GoodsReceiptNoteFrame frame, DataSet box, boolean boxesFirst, String m, int mQty, String l, int lQty,
            int boxes) throws Exception {
        // A new box line is added before each fill, so every call yields one more line.
        act(frame, "bxiNewAction", 300);
        onEdt(() -> {
            box.setString("PROD_CLS_CODE", "T994941");
            box.setBigDecimal("COLOR_ID", new BigDecimal(994941));
            box.setString("COLOR_CODE", "T99494C");
            // With boxesFirst the box count is set before the sizes, otherwise after them; the
            // resulting line must be the same either way.
            if (boxesFirst) {
                box.setBigDecimal("BOX", new BigDecimal(boxes));
            }
            box.setBigDecimal(m, new BigDecimal(mQty));
            box.setBigDecimal(l, new BigDecimal(lQty));
            if (!boxesFirst) {
                box.setBigDecimal("BOX", new BigDecimal(boxes));
            }
            box.post();
            return null;
        });
    }

    /**
     * Delete line on a new note of piece lines (box entry off): M 1 typed and deleted, then M 1 and L 2 typed and saved;
     * on the note just saved L deleted and the note saved again: the grid and STB_DTL hold M 1 alone.
     */
    @Test
    public void deleteLineWorksOnANewAndAJustSavedNote() throws Exception {
        seed();
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            DataSet master = newNote(frame, "DISR");
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            // A null entry stands for Delete line. The first M 1 is typed and deleted, then M 1
            // and L 2 are typed for the save.
            for (String[] line : new String[][] {{"T994941M", "1"}, null, {"T994941M", "1"}, {"T994941L", "2"}}) {
                if (line == null) {
                    act(frame, "detailDeleteAction", 300);
                    // Deleting the only line must leave the grid empty.
                    assertEquals(0, (int) onEdt(() -> detail.getRowCount()));
                    continue;
                }
                act(frame, "detailNewAction", 300);
                onEdt(() -> {
                    detail.setString("PROD_CODE", line[0]);
                    detail.setBigDecimal("QTY", new BigDecimal(line[1]));
                    detail.post();
                    return null;
                });
            }
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // The cursor is moved to the L line, so Delete line takes that line and not M.
            onEdt(() -> {
                DataRow key = new DataRow(detail, "PROD_CODE");
                key.setString("PROD_CODE", "T994941L");
                return detail.locate(key, Locate.FIRST);
            });
            act(frame, "detailDeleteAction", 300);
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // After the second save, the grid must hold one row and STB_DTL only product 994941
            // (M) with quantity 1.
            assertEquals("1 994941 1", onEdt(() -> detail.getRowCount()) + " " + value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', "
                    + "ROUND(QTY))) FROM STB_DTL WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)"));
        } finally {
            close(frame);
        }
    }

    /**
     * A new note in mode OTHR with Box schedule Yes (issue 77): the box tab's New line is on, and the box T994941B (L 3,
     * M 1) submitted by Assistance input is taken; the note saved holds the box once in STB_BOX and M 1, L 3 in STB_DTL.
     * The same master-change refresh (MasterDetailFrame) opens the box tab of the goods delivery note.
     */
    @Test
    public void boxScheduleOpensTheBoxTabOfANewNote() throws Exception {
        // These deletes run before seed, because seed's cleanUp removes STB while STB_BOX rows are
        // found only through STB, and cleanUp does not touch BOX rows.
        String stbBox = "DELETE FROM STB_BOX WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)";
        String[] box = {"DELETE FROM BOX_DTL WHERE BOX_CODE = 'T994941B'", "DELETE FROM BOX WHERE BOX_CODE = 'T994941B'"};
        sql(stbBox, box[0], box[1]);
        seed();
        // Mode OTHR is added beside DISR; the box T994941B holds L 3 and M 1, 4 pieces in all.
        sql("INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (994941, 'OTHR', 'F')",
                "INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, COLOR_ID, EDITION, TTL_QTY, BXI_ENABLED, EFFECTIVE) VALUES "
                + "('T994941B', 994941, 994941, 'E1', 4, 'F', 'T')",
                "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, ROW_NUM, PROD_ID, QTY) VALUES ('T994941B', 1, 1, 994942, 3), "
                + "('T994941B', 2, 2, 994941, 1)");
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            newNote(frame, "OTHR", "BOX_SCHD", "T");
            // The input panel is reached through the frame's private field, and its own fields are
            // read from it the same way.
            Object input = field(frame, "boxInputPanel");
            // The check box is clicked first, then the box code is typed into the panel and
            // submitted, all in one event-thread call.
            onEdt(() -> {
                ((javax.swing.JCheckBox) field(frame, "checkBox")).doClick();
                ((javax.swing.JTextField) field(input, "boxCodeField")).setText("T994941B");
                ((javax.swing.JButton) field(input, "submitButton")).doClick();
                return null;
            });
            assertEquals(true, onEdt(() -> ((javax.swing.Action) field(frame, "boxNewAction")).isEnabled()));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            String stb = "STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)";
            // Expected are one STB_BOX row for the box with 1 box, and STB_DTL holding the box's
            // pieces: M (994941) 1 and L (994942) 3.
            assertEquals("T994941B 1 / 994941 1, 994942 3", value("SELECT GROUP_CONCAT(CONCAT(BOX_CODE, ' ', ROUND(BOX))) FROM "
                    + "STB_BOX WHERE " + stb) + " / " + value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY "
                    + "PROD_ID SEPARATOR ', ') FROM STB_DTL WHERE " + stb));
        } finally {
            close(frame);
            // These rows are outside cleanUp, so they are removed here.
            sql(stbBox, box[0], box[1]);
        }
    }

    /**
     * Box schedule on a new note, box T99494B1 (L 3, M 1) on line 1 and again on line 2: refused, the pieces stay M 1, L 3;
     * line 2 given T99494B2 (M 2), then T99494B1 again: refused, and Delete line takes out B2 alone; saved: STB_DTL holds
     * M 1, L 3 and STB_BOX one box.
     */
    @Test
    public void boxTypedTwiceIsRefusedAndAddsNoPieces() throws Exception {
        seed();
        // The underscore in LIKE matches one character, so the pattern takes both T99494B1 and
        // T99494B2. B1 holds L 3 and M 1, and B2 holds M 2.
        sql("DELETE FROM BOX_DTL WHERE BOX_CODE LIKE 'T99494B_'", "DELETE FROM BOX WHERE BOX_CODE LIKE 'T99494B_'",
                "INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, COLOR_ID, EDITION, TTL_QTY, BXI_ENABLED, EFFECTIVE) VALUES "
                + "('T99494B1', 994941, 994941, 'E1', 4, 'F', 'T'), ('T99494B2', 994941, 994941, 'E1', 2, 'F', 'T')",
                "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, ROW_NUM, PROD_ID, QTY) VALUES ('T99494B1', 1, 1, 994942, 3), "
                + "('T99494B1', 2, 2, 994941, 1), ('T99494B2', 1, 1, 994941, 2)");
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            newNote(frame, "DISR", "BOX_SCHD", "T");
            DataSet box = (DataSet) field(frame, "boxDataSet");
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            // oneBox lists B1's pieces in grid order, M before L, though BOX_DTL lists L first.
            String refused = "Box code T99494B1 already exists.", oneBox = "T994941M 1, T994941L 3";
            act(frame, "boxNewAction", 300);
            assertNull(postBox(box, "T99494B1"));
            act(frame, "boxNewAction", 300);
            // The second line's B1 is refused, and the pieces stay those of one B1 rather than
            // doubling to M 2 and L 6.
            assertEquals(refused + " " + oneBox, postBox(box, "T99494B1") + " " + pieces(detail));
            // The same open line then takes B2, which must be accepted.
            assertNull(postBox(box, "T99494B2"));
            assertEquals(refused, postBox(box, "T99494B1"));
            // Delete line removes the B2 line alone, so the pieces return to those of B1.
            act(frame, "boxDeleteAction", 300);
            assertEquals(oneBox, pieces(detail));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // The query groups STB_DTL by note and appends the count of that note's STB_BOX rows,
            // expecting one box.
            assertEquals("994941 1, 994942 3 / 1", value("SELECT CONCAT(GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY "
                    + "PROD_ID SEPARATOR ', '), ' / ', (SELECT COUNT(*) FROM STB_BOX B WHERE B.STB_NUM = D.STB_NUM)) FROM STB_DTL D "
                    + "WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941) GROUP BY STB_NUM"));
        } finally {
            close(frame);
            sql("DELETE FROM STB_BOX WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)",
                    "DELETE FROM BOX_DTL WHERE BOX_CODE LIKE 'T99494B_'", "DELETE FROM BOX WHERE BOX_CODE LIKE 'T99494B_'");
        }
    }

    /**
     * Box schedule on a new note, box T99494B1 (L 3, M 1) typed, Clear lines on the box tab, the same box typed again and
     * saved (issue 80 item 3): STB_DTL holds that box's pieces only, M 1, L 3.
     */
    @Test
    public void clearLinesTakesTheBoxesPiecesOut() throws Exception {
        seed();
        sql("DELETE FROM BOX_DTL WHERE BOX_CODE = 'T99494B1'", "DELETE FROM BOX WHERE BOX_CODE = 'T99494B1'",
                "INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, COLOR_ID, EDITION, TTL_QTY, BXI_ENABLED, EFFECTIVE) VALUES "
                + "('T99494B1', 994941, 994941, 'E1', 4, 'F', 'T')", "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, ROW_NUM, "
                + "PROD_ID, QTY) VALUES ('T99494B1', 1, 1, 994942, 3), ('T99494B1', 2, 2, 994941, 1)");
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            newNote(frame, "DISR", "BOX_SCHD", "T");
            DataSet box = (DataSet) field(frame, "boxDataSet");
            act(frame, "boxNewAction", 300);
            assertNull(postBox(box, "T99494B1"));
            // Clear lines empties the box tab; typing B1 again must then add its pieces once, not
            // on top of the earlier ones, which would give M 2 and L 6.
            act(frame, "boxClearAction", 300);
            act(frame, "boxNewAction", 300);
            assertNull(postBox(box, "T99494B1"));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("994941 1, 994942 3", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                    + "SEPARATOR ', ') FROM STB_DTL WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)"));
        } finally {
            close(frame);
            sql("DELETE FROM STB_BOX WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)",
                    "DELETE FROM BOX_DTL WHERE BOX_CODE = 'T99494B1'", "DELETE FROM BOX WHERE BOX_CODE = 'T99494B1'");
        }
    }

    /** The box code set on the box line being typed and the line posted: null when taken, else the refusal's message. */
    public static String postBox(DataSet box, String code) throws Exception {
        // A refusal reaches here as a DataSetException from setString or post, and its message is
        // returned; any other exception leaves the method.
        try {
            onEdt(() -> {
                box.setString("BOX_CODE", code);
                box.post();
                return null;
            });
            return null;
        } catch (com.borland.dx.dataset.DataSetException e) {
            return e.getMessage();
        }
    }

    /** The piece lines as "product quantity", in grid order. */
    public static String pieces(DataSet detail) throws Exception {
        return onEdt(() -> {
            StringBuilder b = new StringBuilder();
            // goToRow moves the data set's cursor, so the cursor sits on the last row afterwards;
            // an empty grid gives an empty string.
            for (int i = 0; i < detail.getRowCount(); i++) {
                detail.goToRow(i);
                b.append(i == 0 ? "" : ", ").append(detail.getString("PROD_CODE")).append(' ').append(detail.getBigDecimal("QTY").intValue());
            }
            return b.toString();
        });
    }

    /** A note saved, then New on the same screen (issue 77 item 2): Warehouse number and Receiving mode take input again. */
    @Test
    public void newAfterASavedNoteOpensWarehouseAndMode() throws Exception {
        seed();
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            newNote(frame, "DISR");
            // The save's outcome is not checked; only the state after New is.
            act(frame, "saveAction", 500);
            waitIdle(frame);
            act(frame, "newAction", 300);
            // Both the warehouse number field and the receiving mode combo must accept input on
            // the new note.
            assertEquals("true true", onEdt(() -> ((javax.swing.JTextField) field(frame, "warehNumField")).isEditable() + " "
                    + ((java.awt.Component) field(frame, "rcvModeCombo")).isEnabled()));
        } finally {
            close(frame);
        }
    }
}
