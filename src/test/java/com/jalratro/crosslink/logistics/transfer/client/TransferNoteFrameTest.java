/*
 * Drives the transfer note screen through ScreenFixture, reaching its private fields and actions
 * by name and doing data set work on the event thread through onEdt. Most tests start from
 * newNote, which runs seed (two warehouses, a box-enabled transfer type, and one class of sizes M
 * and L priced at 5), opens the screen and fills a new note's header; type then enters one box
 * line at a time into bxiTdDataSet. After a save, the tests read TFN, TFN_BXI and TFN_DTL directly
 * to check what reached the database. The seed rows are committed, so seed begins with cleanUp,
 * which also runs once after the class.
 */
package com.jalratro.crosslink.logistics.transfer.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.inputBoxLine;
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
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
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

import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The transfer note screen in box mode, as SA: two box lines of two sizes each are typed on the box tab (class, colour,
 * the sizes, then the boxes; on the second line the boxes before the sizes); a saved box line of free sizes reopens.
 */
public class TransferNoteFrameTest {
    /**
     * Expected eigen strings of the two box lines. Each pairs a product id with its pieces per box
     * (M is 994931, L is 994932), so EGN is 1 M + 2 L and EGN2 swaps them; both add up to 3 pieces
     * a box.
     */
    private static final String EGN = "994931=1|994932=2", EGN2 = "994931=2|994932=1";

    /**
     * Runs once after the last test and also at the start of every seed, so each test starts with
     * none of the committed rows of earlier tests or runs.
     */
    @AfterClass
    public static void cleanUp() throws Exception {
        // Box and piece rows of the notes go before the notes. Products, prices, assortments,
        // sizes and colours go before the class and group they belong to, and the units go last.
        // The price source parameter is set back to empty after seed set it to SP.
        sql("DELETE FROM TFN_BXI WHERE TFN_NUM IN (SELECT TFN_NUM FROM TFN WHERE DELIV_WAREH_ID = 994931)",
                "DELETE FROM TFN_DTL WHERE TFN_NUM IN (SELECT TFN_NUM FROM TFN WHERE DELIV_WAREH_ID = 994931)",
                "DELETE FROM TFN WHERE DELIV_WAREH_ID = 994931", "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 994931",
                "DELETE FROM XPL WHERE PROD_CLS_ID = 994931", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994931",
                "DELETE FROM SPEC WHERE SPEC_ID IN (994931, 994932)", "DELETE FROM COLOR WHERE COLOR_ID = 994931",
                "DELETE FROM SAT WHERE SAT_ID IN (995331, 995332)", "DELETE FROM SPEC_GRP WHERE SPEC_GRP_ID = 'T99493'",
                "DELETE FROM TFN_TYPE WHERE TFN_TYPE = 'T99493'", "DELETE FROM WAREH_DMODE WHERE WAREH_ID = 994931",
                "DELETE FROM WAREH_DELIV_TASK WHERE WAREH_ID = 994931", "DELETE FROM WAREH_STK_PG WHERE WAREH_ID = 994931",
                "DELETE FROM WAREH_STK WHERE WAREH_ID = 994931", "DELETE FROM WAREH WHERE WAREH_ID IN (994931, 994932)",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994931, 994932)",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994931, 994932)",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994931, 994932)",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'TRANSFER_PRICE_SOURCE'");
        // The client caches may still hold the deleted rows, so they are cleared for whatever
        // loads next.
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
    }

    /**
     * Lines M 1 + L 2 x 3 boxes and M 2 + L 1 x 2 boxes (boxes typed first) at 5 a piece: New line on the box tab gives the
     * grid a new line, and each typed line takes its eigen string, its boxes and its pieces a box, the box tab's totals 5
     * boxes, 15 pieces and 75; saved, TFN_BXI holds each line once, TFN_DTL the pieces M 7, L 8, the note 15 pieces of
     * 75, and reopened the box tab shows both lines again.
     */
    @Test
    public void twoBoxLinesAreTyped() throws Exception {
        TransferNoteFrame frame = newNote();
        try {
            // bxiTdDataSet holds the box grid's rows. boxLines renders each as eigen string, boxes
            // and pieces a box, joined by commas.
            DataSet box = (DataSet) field(frame, "bxiTdDataSet");
            // The new note's header must show box entry on, as the seeded type T99493 has
            // BXI_ENABLED T.
            assertEquals("T", ((DataSet) field(frame, "masterDataSet")).getString("BXI_ENABLED"));
            // sizeCell gives the box grid's column for a size code; M and L are the two seeded
            // sizes.
            String m = sizeCell("T99493M");
            String l = sizeCell("T99493L");
            type(frame, box, false, m, 1, l, 2, 3);
            type(frame, box, true, m, 2, l, 1, 2);
            // No message dialog may be open after typing; one would mean a line was refused.
            assertNull(onEdt(() -> shownMessage()));
            assertEquals(EGN + " 3 3, " + EGN2 + " 2 3", boxLines(box));
            // Worked: 3 + 2 = 5 boxes, 3 x 3 + 2 x 3 = 15 pieces, and 15 x 5 = 75.
            assertEquals("5 15 75", onEdt(() -> box.getBigDecimal("BOX_SUM").intValue() + " "
                    + box.getBigDecimal("BOX_QTY_SUM").intValue() + " " + box.getBigDecimal("BOX_VAL_SUM").intValue()));
            act(frame, "saveAction", 500);
            // waitIdle follows the save so the database is read only after the screen has settled.
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            String num = value("SELECT TFN_NUM FROM TFN WHERE DELIV_WAREH_ID = 994931");
            // Each box line is stored once, numbered 1 and 2 in typing order, with its own box
            // count.
            assertEquals("1 " + EGN + " 3, 2 " + EGN2 + " 2", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', "
                    + "EGN_STR, ' ', ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', ') FROM TFN_BXI WHERE TFN_NUM = '" + num + "'"));
            // Worked: M gets 1 x 3 + 2 x 2 = 7 and L gets 2 x 3 + 1 x 2 = 8, giving one TFN_DTL
            // row per product even though both box lines hold both products.
            assertEquals("994931 7, 994932 8", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) "
                    + "ORDER BY PROD_ID SEPARATOR ', ') FROM TFN_DTL WHERE TFN_NUM = '" + num + "'"));
            // The header totals match the box tab: 15 pieces, valued at 75.
            assertEquals("15 75", value("SELECT CONCAT(ROUND(TTL_QTY), ' ', ROUND(TTL_VAL)) FROM TFN "
                    + "WHERE TFN_NUM = '" + num + "'"));
            // Reloading the saved note rebuilds the box grid from what was stored, which must give
            // back the same two lines.
            act(frame, "refreshAction", 500);
            waitIdle(frame);
            assertEquals(EGN + " 3 3, " + EGN2 + " 2 3", boxLines(box));
        } finally {
            close(frame);
        }
    }

    /**
     * A box line (M 1 + L 2 x 3 boxes, at 5) given the price 8: its value and the box tab's total are 72; saved, each
     * piece line holds 8, the note 72.
     */
    @Test
    public void priceTypedOnABoxLine() throws Exception {
        TransferNoteFrame frame = newNote();
        try {
            DataSet box = (DataSet) field(frame, "bxiTdDataSet");
            type(frame, box, false, sizeCell("T99493M"), 1, sizeCell("T99493L"), 2, 3);
            // Worked: the line holds 1 + 2 = 3 pieces a box over 3 boxes, 9 pieces in all; at 8
            // that is 72, both for the line and, as the only line, for the tab.
            assertEquals("72 72", onEdt(() -> {
                box.setBigDecimal("UNIT_PRICE", new BigDecimal(8));
                // post commits the edited row so BOX_VAL and BOX_VAL_SUM are recomputed before
                // they are read.
                box.post();
                return box.getBigDecimal("BOX_VAL").intValue() + " " + box.getBigDecimal("BOX_VAL_SUM").intValue();
            }));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            String num = value("SELECT TFN_NUM FROM TFN WHERE DELIV_WAREH_ID = 994931");
            // M holds 1 x 3 = 3 pieces and L holds 2 x 3 = 6, both with unit and final price 8; 9
            // x 8 = 72 on the header.
            assertEquals("8 8 3, 8 8 6 / 72", value("SELECT CONCAT(GROUP_CONCAT(CONCAT(ROUND(UNIT_PRICE), ' ', ROUND(FNL_PRICE), "
                    + "' ', ROUND(QTY)) ORDER BY PROD_ID SEPARATOR ', '), ' / ', (SELECT ROUND(TTL_VAL) FROM TFN WHERE TFN_NUM = '"
                    + num + "')) FROM TFN_DTL WHERE TFN_NUM = '" + num + "'"));
        } finally {
            close(frame);
        }
    }

    /**
     * Two box lines of one product (M 1 + L 2 x 3 boxes and M 2 + L 1 x 2, at 5), line 1 given the price 2: its pieces are
     * line 2's too, so line 2 takes 2 as well; the box tab's total is 30, as the note is saved.
     */
    @Test
    public void priceTypedOnABoxLineOfASharedProduct() throws Exception {
        TransferNoteFrame frame = newNote();
        try {
            DataSet box = (DataSet) field(frame, "bxiTdDataSet");
            type(frame, box, false, sizeCell("T99493M"), 1, sizeCell("T99493L"), 2, 3);
            // Both lines use the same class and colour, so their pieces fall on the same two
            // products.
            type(frame, box, false, sizeCell("T99493M"), 2, sizeCell("T99493L"), 1, 2);
            assertEquals(30, (int) onEdt(() -> {
                box.first();
                box.setBigDecimal("UNIT_PRICE", new BigDecimal(2));
                box.post();
                return box.getBigDecimal("BOX_VAL_SUM").intValue();
            }));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // The saved header holds the same 30 as the box tab.
            assertEquals("30", value("SELECT ROUND(TTL_VAL) FROM TFN WHERE DELIV_WAREH_ID = 994931"));
        } finally {
            close(frame);
        }
    }

    /**
     * Two box lines of one class in two colours (M 1 + L 2 x 3 boxes typed at 2; M 1 + L 2 x 1 in the second colour at 5),
     * saved and reopened: line 1 shows its 2, not the class's highest 5; its boxes changed to 4 and saved, the note holds
     * 39 (its pieces at 2).
     */
    @Test
    public void reopenedBoxLineKeepsItsTypedPrice() throws Exception {
        TransferNoteFrame frame = newNote();
        // The second colour's products are inserted after newNote, because its seed deletes every
        // product of class 994931. COLOR 994933 is not in cleanUp's list, so the finally block
        // removes it.
        sql("INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994933, 'T99493D', 'T99493D', 'F')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994933, 'T994933M', 994931, 994933, 994931, 'E1', 'F'), (994934, 'T994933L', 994931, 994933, 994932, 'E1', 'F')");
        try {
            DataSet box = (DataSet) field(frame, "bxiTdDataSet");
            type(frame, box, false, sizeCell("T99493M"), 1, sizeCell("T99493L"), 2, 3);
            onEdt(() -> {
                box.setBigDecimal("UNIT_PRICE", new BigDecimal(2));
                box.post();
                return null;
            });
            // A second line in the new colour, M 1 + L 2 x 1 box, left at the class price of 5.
            act(frame, "bxiNewAction", 300);
            onEdt(() -> {
                box.setString("PROD_CLS_CODE", "T994931");
                box.setBigDecimal("COLOR_ID", new BigDecimal(994933));
                box.setString("COLOR_CODE", "T99493D");
                box.setBigDecimal(sizeCell("T99493M"), BigDecimal.ONE);
                box.setBigDecimal(sizeCell("T99493L"), new BigDecimal(2));
                box.setBigDecimal("BOX", BigDecimal.ONE);
                box.post();
                return null;
            });
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            act(frame, "refreshAction", 500);
            waitIdle(frame);
            assertEquals(2, (int) onEdt(() -> {
                box.first();
                return box.getBigDecimal("FNL_PRICE").intValue();
            }));
            onEdt(() -> {
                box.setBigDecimal("BOX", new BigDecimal(4));
                box.post();
                return null;
            });
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("39", value("SELECT ROUND(TTL_VAL) FROM TFN WHERE DELIV_WAREH_ID = 994931"));
        } finally {
            close(frame);
            sql("DELETE FROM COLOR WHERE COLOR_ID = 994933");
        }
    }

    /**
     * A note saved with a box line of free sizes (M 1 + L 2, no size assortment) x 3 boxes, reopened from the list: the box
     * grid shows the line with its sizes and boxes.
     */
    @Test
    public void savedBoxLineOfFreeSizesReopens() throws Exception {
        // seed inserts no SAT rows, so the stored eigen string matches no size assortment.
        seed();
        // The note is written through the server waiter in commit mode, with no rollback, so it
        // stays for the screen to load; cleanUp removes it later.
        String num = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE",
                "HQ"), TxMode.COMMIT, () -> {
            TransferNoteHome notes = WaiterFactory.getWaiter(TransferNoteHome.class);
            RecordSet[] tfn = DocFixture.structure(notes, 4);
            DocFixture.row(tfn[0], "TFN_TYPE", "T99493", "DOC_DATE", new java.sql.Date(System.currentTimeMillis()),
                    "DELIV_WAREH_ID", 994931, "RCV_WAREH_ID", 994932, "BXI_ENABLED", "T");
            for (int line = 1; line <= 2; line++) {
                // Piece lines: 994931 with 3 at 5 (value 15) and 994932 with 6 at 5 (value 30),
                // which is 3 boxes of 1 M + 2 L.
                DocFixture.row(tfn[1], "LINE_NUM", line, "PROD_ID", 994930 + line, "QTY", 3 * line, "UNIT_PRICE", 5,
                        "DISC_RATE", 1, "FNL_PRICE", 5, "TAX_RATE", 0, "VAL", 15 * line, "TAX", 0);
            }
            // The one box line: 3 pieces a box, 3 boxes, eigen string EGN, in the seeded colour
            // and edition.
            DocFixture.row(tfn[2], "LINE_NUM", 1, "PROD_CLS_ID", 994931, "COLOR_ID", 994931, "EDITION", "E1", "EGN_STR", EGN,
                    "UNIT_QTY", 3, "BOX", 3);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // Unlike the other waiter calls, null is passed for the second holder.
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(tfn), key, null, m));
            // The second element of the key that add fills is the note number, handed back for the
            // screen part to locate.
            return (String) ((Object[]) key.value)[1];
        });
        desktop();
        TransferNoteFrame frame = launch(TransferNoteFrame.class);
        try {
            waitIdle(frame);
            // refreshAction loads the note list, so the note saved above can be found in
            // masterDataSet.
            act(frame, "refreshAction", 300);
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            onEdt(() -> {
                // Locating the note by TFN_NUM makes it the current row, and the box grid read
                // next must then show its line.
                DataRow key = new DataRow(master, "TFN_NUM");
                key.setString("TFN_NUM", num);
                return master.locate(key, Locate.FIRST);
            });
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals(EGN + " 3 3", boxLines((DataSet) field(frame, "bxiTdDataSet")));
        } finally {
            close(frame);
        }
    }

    /**
     * With the size assortments S1 (M 1 + L 2) and S2 (M 2 + L 1): the assisted box input of the box tab (the class, S1 x 3
     * boxes, then S2 x 2) adds two lines that the box grid shows; saved, TFN_BXI holds each once, TFN_DTL the pieces M 7, L 8.
     */
    @Test
    public void assistedBoxInputAddsShownLines() throws Exception {
        seed();
        // S1 and S2 carry the same eigen strings as EGN and EGN2, each with 3 pieces in total, in
        // the seeded size group.
        sql("INSERT INTO SPEC_GRP (SPEC_GRP_ID, SPEC_GRP_NAME) VALUES ('T99493', 'T99493')",
                "INSERT INTO SAT (SAT_ID, SAT_NUM, SAT_NAME, EGN_STR, TTL_QTY, SPEC_GRP_ID) VALUES "
                + "(995331, 'S1', 'S1', '" + EGN + "', 3, 'T99493'), (995332, 'S2', 'S2', '" + EGN2 + "', 3, 'T99493')");
        // The assortments were inserted after seed cleared the caches, so the buffer pool is
        // cleared again before the screen opens.
        BufferPool.clear();
        desktop();
        TransferNoteFrame frame = launch(TransferNoteFrame.class);
        try {
            waitIdle(frame);
            // The header is filled as in newNote, and the assisted input check box is also clicked
            // before input goes through productBxiInputPanel.
            act(frame, "newAction", 300);
            onEdt(() -> {
                DataSet master = (DataSet) field(frame, "masterDataSet");
                master.setString("TFN_TYPE", "T99493");
                master.setString("DELIV_WAREH_NUM", "T994931");
                master.setString("RCV_WAREH_NUM", "T994932");
                ((javax.swing.JCheckBox) field(frame, "bxiAssisInputCheck")).doClick();
                return null;
            });
            ProductBxiInputPanel input = (ProductBxiInputPanel) field(frame, "productBxiInputPanel");
            // Class T994931 with S1 x 3 boxes, then S2 x 2: the same two lines that
            // twoBoxLinesAreTyped types by hand.
            inputBoxLine(input, "T994931", "S1", 3);
            inputBoxLine(input, "T994931", "S2", 2);
            assertNull(shownMessage());
            assertEquals(EGN + " 3 3, " + EGN2 + " 2 3", boxLines((DataSet) field(frame, "bxiTdDataSet")));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            String num = value("SELECT TFN_NUM FROM TFN WHERE DELIV_WAREH_ID = 994931");
            // The assisted lines store the same TFN_BXI rows and TFN_DTL pieces as the hand-typed
            // ones.
            assertEquals(EGN + " 3, " + EGN2 + " 2", value("SELECT GROUP_CONCAT(CONCAT(EGN_STR, ' ', ROUND(BOX)) ORDER BY "
                    + "LINE_NUM SEPARATOR ', ') FROM TFN_BXI WHERE TFN_NUM = '" + num + "'"));
            assertEquals("994931 7, 994932 8", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) "
                    + "ORDER BY PROD_ID SEPARATOR ', ') FROM TFN_DTL WHERE TFN_NUM = '" + num + "'"));
        } finally {
            close(frame);
        }
    }

    /** A typed box line of free sizes (M 1 + L 2 x 3 boxes) saved, confirmed and checked: the note is checked, no message. */
    @Test
    public void boxLineOfFreeSizesIsChecked() throws Exception {
        TransferNoteFrame frame = typedNote();
        try {
            // Save, confirm and check run in this order, each followed by waitIdle; PROGRESS CK
            // shows the check went through.
            act(frame, "saveAction", 500);
            waitIdle(frame);
            act(frame, "confirmAction", 500);
            waitIdle(frame);
            act(frame, "checkAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("CK", value("SELECT PROGRESS FROM TFN WHERE DELIV_WAREH_ID = 994931"));
        } finally {
            close(frame);
        }
    }

    /**
     * The typed box line's unit price cleared (issue 69): the box grid's New line refuses it with "Unit price is required."
     * in a dialog titled as the screen.
     */
    @Test
    public void boxLineWithoutUnitPriceIsRefused() throws Exception {
        TransferNoteFrame frame = typedNote();
        try {
            // The typed line's unit price is set to an assigned null before New line tries to
            // leave the line.
            onEdt(() -> {
                ((DataSet) field(frame, "bxiTdDataSet")).setAssignedNull("UNIT_PRICE");
                return null;
            });
            // The action is put on the event queue without waiting, since it opens a dialog; the
            // sleep gives the dialog time to show before its message and title are read.
            java.awt.EventQueue.invokeLater(() -> ((javax.swing.Action) field(frame, "bxiNewAction")).actionPerformed(null));
            Thread.sleep(500);
            assertEquals("Unit price is required. " + frame.getTitle(), onEdt(() -> shownMessage() + " "
                    + com.jalratro.econnect.ScreenFixture.shownTitle()));
        } finally {
            close(frame);
        }
    }

    /** Clear lines on the box tab of a note with a typed box line: the box grid is empty. */
    @Test
    public void clearLinesClearsTheBoxLines() throws Exception {
        TransferNoteFrame frame = typedNote();
        try {
            // The clear needs no answer here; the grid is read straight after it.
            act(frame, "bxiClearAction", 300);
            assertEquals("", boxLines((DataSet) field(frame, "bxiTdDataSet")));
        } finally {
            close(frame);
        }
    }

    /**
     * A saved note of two box lines, its two piece lines selected on the detail tab: line 2 selected in the box grid, Delete
     * line removes line 2 only; saved, TFN_BXI holds line 1, TFN_DTL its pieces M 3, L 6.
     */
    @Test
    public void deleteLineDeletesTheSelectedBoxLine() throws Exception {
        TransferNoteFrame frame = typedNote();
        try {
            DataSet box = (DataSet) field(frame, "bxiTdDataSet");
            type(frame, box, true, sizeCell("T99493M"), 2, sizeCell("T99493L"), 1, 2);
            act(frame, "saveAction", 500);
            waitIdle(frame);
            // All piece lines are selected on the detail tab, but only row index 1, the second box
            // line, in the box grid; the delete must follow the box grid's selection.
            onEdt(() -> {
                ((JTable) field(frame, "detailTable")).selectAll();
                ((JTable) field(frame, "bxiTable")).setRowSelectionInterval(1, 1);
                return null;
            });
            act(frame, "bxiDeleteAction", 300);
            assertEquals(EGN + " 3 3", boxLines(box));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("1 " + EGN + " 3 / 994931 3, 994932 6", value("SELECT CONCAT(GROUP_CONCAT(DISTINCT CONCAT(B.LINE_NUM, "
                    + "' ', B.EGN_STR, ' ', ROUND(B.BOX))), ' / ', GROUP_CONCAT(DISTINCT CONCAT(D.PROD_ID, ' ', ROUND(D.QTY)) "
                    + "ORDER BY D.PROD_ID SEPARATOR ', ')) FROM TFN T JOIN TFN_BXI B ON B.TFN_NUM = T.TFN_NUM JOIN TFN_DTL D "
                    + "ON D.TFN_NUM = T.TFN_NUM WHERE T.DELIV_WAREH_ID = 994931"));
        } finally {
            close(frame);
        }
    }

    /** Box entry turned off on a note with a typed box line: the box grid is empty; saved, TFN_BXI holds no line. */
    @Test
    public void boxEntryTurnedOffDropsTheBoxLines() throws Exception {
        TransferNoteFrame frame = typedNote();
        try {
            // The box entry combo must be enabled on a note with a box line; only after that check
            // is BXI_ENABLED set to F.
            assertEquals(true, onEdt(() -> {
                boolean on = ((JComponent) field(frame, "bxiEnabledCombo")).isEnabled();
                ((DataSet) field(frame, "masterDataSet")).setString("BXI_ENABLED", "F");
                return on;
            }));
            assertEquals("", boxLines((DataSet) field(frame, "bxiTdDataSet")));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // F 0 means the header keeps box entry off and no TFN_BXI row remains for the note.
            assertEquals("F 0", value("SELECT CONCAT(BXI_ENABLED, ' ', (SELECT COUNT(*) FROM TFN_BXI B WHERE B.TFN_NUM = "
                    + "T.TFN_NUM)) FROM TFN T WHERE DELIV_WAREH_ID = 994931"));
        } finally {
            close(frame);
        }
    }

    /** Clear lines on the box tab of a saved note: Save turns on; saved, the note holds no box or piece line. */
    @Test
    public void clearLinesOfASavedNoteAreSaved() throws Exception {
        TransferNoteFrame frame = typedNote();
        try {
            act(frame, "saveAction", 500);
            waitIdle(frame);
            // A note just saved has Save off, so the clear must turn it on for the emptied note to
            // be saved at all.
            assertEquals(false, onEdt(() -> ((javax.swing.Action) field(frame, "saveAction")).isEnabled()));
            act(frame, "bxiClearAction", 300);
            assertEquals(true, onEdt(() -> ((javax.swing.Action) field(frame, "saveAction")).isEnabled()));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // 0 0 means clearing the box lines also dropped the piece lines made from them.
            assertEquals("0 0", value("SELECT CONCAT((SELECT COUNT(*) FROM TFN_BXI B WHERE B.TFN_NUM = T.TFN_NUM), ' ', "
                    + "(SELECT COUNT(*) FROM TFN_DTL D WHERE D.TFN_NUM = T.TFN_NUM)) FROM TFN T WHERE DELIV_WAREH_ID = 994931"));
        } finally {
            close(frame);
        }
    }

    /**
     * A note saved without box entry with the piece line M x 5: Clear lines of the piece tab, answered yes, turns Save on;
     * saved, the note holds no piece line.
     */
    @Test
    public void clearLinesOfASavedPieceNoteAreSaved() throws Exception {
        TransferNoteFrame frame = newNote();
        try {
            // Box entry is turned off first so the piece tab's New line is used instead of the box
            // tab.
            onEdt(() -> {
                ((DataSet) field(frame, "masterDataSet")).setString("BXI_ENABLED", "F");
                return null;
            });
            act(frame, "detailNewAction", 300);
            onEdt(() -> {
                DataSet detail = (DataSet) field(frame, "detailDataSet");
                // The piece line M x 5 is typed by product code, without a box line behind it.
                detail.setString("PROD_CODE", "T994931M");
                detail.setBigDecimal("QTY", new BigDecimal(5));
                return null;
            });
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertEquals("5", value("SELECT ROUND(SUM(QTY)) FROM TFN_DTL D JOIN TFN T ON T.TFN_NUM = D.TFN_NUM "
                    + "WHERE DELIV_WAREH_ID = 994931"));
            assertEquals(false, onEdt(() -> ((javax.swing.Action) field(frame, "saveAction")).isEnabled()));
            // Clearing piece lines asks for confirmation; answerYes answers the dialog that the
            // action opens.
            com.jalratro.econnect.ScreenFixture.answerYes(() -> ((javax.swing.Action) field(frame, "detailClearAction"))
                    .actionPerformed(null));
            assertEquals(true, onEdt(() -> ((javax.swing.Action) field(frame, "saveAction")).isEnabled()));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("0", value("SELECT COUNT(*) FROM TFN_DTL D JOIN TFN T ON T.TFN_NUM = D.TFN_NUM "
                    + "WHERE DELIV_WAREH_ID = 994931"));
        } finally {
            close(frame);
        }
    }

    /** Box entry turned off on a note with a typed box line: New line of the piece tab is on. */
    @Test
    public void boxEntryTurnedOffTurnsThePieceNewLineOn() throws Exception {
        TransferNoteFrame frame = typedNote();
        try {
            assertEquals(true, onEdt(() -> {
                ((DataSet) field(frame, "masterDataSet")).setString("BXI_ENABLED", "F");
                return ((javax.swing.Action) field(frame, "detailNewAction")).isEnabled();
            }));
        } finally {
            close(frame);
        }
    }

    /**
     * A box line of the class T994939, which has no price: the class shows the code's message; the line goes on, M 1 + L 2
     * x 3 boxes of no value; its class changed to T994931 (at 5), 45; saved, the note holds 45.
     */
    @Test
    public void boxLineOfAClassWithoutPriceGoesOn() throws Exception {
        TransferNoteFrame frame = newNote();
        // Class T994939 is set up like T994931 but has no XPL row, so no price is found for it.
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994939, 'T994939', 'T994939', 'T', 0, "
                + "'T99493', 'T', 'T', 'F', 'E1', 'A', 'T')");
        try {
            DataSet box = (DataSet) field(frame, "bxiTdDataSet");
            act(frame, "bxiNewAction", 300);
            // Worked: setting the class throws with that message, yet the line still takes colour,
            // sizes and boxes with BOX_VAL null; once the class is T994931, the 9 pieces at 5 make
            // 45.
            assertEquals("No sales price found for product T994939. true 45", onEdt(() -> {
                String shown = null;
                try {
                    box.setString("PROD_CLS_CODE", "T994939");
                } catch (com.borland.dx.dataset.DataSetException e) {
                    shown = e.getMessage();
                }
                box.setBigDecimal("COLOR_ID", new BigDecimal(994931));
                box.setString("COLOR_CODE", "T99493C");
                box.setBigDecimal(sizeCell("T99493M"), BigDecimal.ONE);
                box.setBigDecimal(sizeCell("T99493L"), new BigDecimal(2));
                box.setBigDecimal("BOX", new BigDecimal(3));
                boolean noValue = box.isNull("BOX_VAL");
                box.setString("PROD_CLS_CODE", "T994931");
                box.post();
                return shown + " " + noValue + " " + box.getBigDecimal("BOX_VAL").intValue();
            }));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("45", value("SELECT ROUND(TTL_VAL) FROM TFN WHERE DELIV_WAREH_ID = 994931"));
        } finally {
            close(frame);
            // PROD_CLS 994939 is not in cleanUp's list, so it is removed here.
            sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994939");
        }
    }

    /** A new note of the box type between the two warehouses with the typed box line M 1 + L 2 x 3 boxes. */
    private static TransferNoteFrame typedNote() throws Exception {
        TransferNoteFrame frame = newNote();
        // Leaves the note unsaved with its one line of 9 pieces posted in the box grid.
        type(frame, (DataSet) field(frame, "bxiTdDataSet"), false, sizeCell("T99493M"), 1, sizeCell("T99493L"), 2, 3);
        return frame;
    }

    /** Two warehouses, the box transfer type, the class of sizes M and L in one colour, each at 5 a piece. */
    private static void seed() throws Exception {
        // cleanUp runs first, because the rows of earlier tests or runs were committed and the
        // same ids are inserted again.
        cleanUp();
        // TRANSFER_PRICE_SOURCE is set to SP, and the XPL row of type SP prices class 994931 at 5,
        // the price the tests' values rest on. SYS_UNIT_OWNER's UNIT_NUM codes are what newNote
        // types as the warehouses.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994931, 'T994931', 'T994931', 'A'), "
                + "(994932, 'T994932', 'T994932', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994931, 1, 'T994931', 'F'), "
                + "(994932, 1, 'T994932', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994931, 1, 'WH'), (994932, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED) VALUES (994931, 1, 1, 'A', 'T', 'F', 'F', 'F'), (994932, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (994931, 'TRAN', 'F')",
                "INSERT INTO TFN_TYPE (TFN_TYPE, DESCRIPTION, DR_DIFF_JGD, BXI_ENABLED, BXI_ENABLED_ALT, ACTIVE) "
                + "VALUES ('T99493', 'T99493', 'D', 'T', 'T', 'T')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'SP' WHERE PARM_ID = 'TRANSFER_PRICE_SOURCE'",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, "
                + "PRC_PLCY) VALUES (994931, 'SP', 'R', 1, 0, 5, 1, 5, 'D')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994931, 'T99493M', 'T99493M', 'M', 'T99493', 'F'), (994932, 'T99493L', 'T99493L', 'L', 'T99493', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994931, 'T99493C', 'T99493C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994931, 'T994931', 'T994931', 'T', 0, "
                + "'T99493', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994931, 'T994931M', 994931, 994931, 994931, 'E1', 'F'), "
                + "(994932, 'T994931L', 994931, 994931, 994932, 'E1', 'F')");
        // The rows went straight into the database, so the client caches are cleared before the
        // screen reads them.
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
    }

    /** The screen, after the seed, on a new note of the box type between the two warehouses. */
    private static TransferNoteFrame newNote() throws Exception {
        seed();
        desktop();
        TransferNoteFrame frame = launch(TransferNoteFrame.class);
        waitIdle(frame);
        // The type T99493 and the warehouses' unit numbers fill the header; tests later find the
        // saved note by DELIV_WAREH_ID 994931.
        act(frame, "newAction", 300);
        onEdt(() -> {
            DataSet master = (DataSet) field(frame, "masterDataSet");
            master.setString("TFN_TYPE", "T99493");
            master.setString("DELIV_WAREH_NUM", "T994931");
            master.setString("RCV_WAREH_NUM", "T994932");
            return null;
        });
        return frame;
    }

    /** New line on the box tab, then class, colour and the sizes and boxes of a line, the boxes first when asked. */
    private static void type(TransferNoteFrame frame, DataSet box, boolean boxesFirst, String m, int mQty, String l, int lQty,
            int boxes) throws Exception {
        act(frame, "bxiNewAction", 300);
        // New line must have opened a new row, or the values below would overwrite the current
        // line.
        assertEquals(true, onEdt(() -> box.isEditingNewRow()));
        onEdt(() -> {
            box.setString("PROD_CLS_CODE", "T994931");
            box.setBigDecimal("COLOR_ID", new BigDecimal(994931));
            box.setString("COLOR_CODE", "T99493C");
            // With boxesFirst the box count is set before the sizes, otherwise after them; either
            // way post ends the row and updates the tab's totals.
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
}
