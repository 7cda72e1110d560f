/*
 * Drives the internal contract screen against the database reached through sql and value. Before
 * every test it seeds warehouses, a box-enabled contract type, and a product class with sizes M
 * and L in one colour, then opens the screen on a new contract. Each test types or imports box
 * lines on the box grid and checks both what the screen shows and what Save writes to IBC, IBC_BXI
 * and IBC_DTL. cleanUp runs before seeding and after each test, so the same fixed keys can be
 * reused. Grid and action access goes through fields looked up by name, and lambdas run on the
 * event thread through onEdt. Each box line carries an eigen string of spec id=pieces a box, so M
 * 1 + L 2 is 994901=1|994902=2, 3 pieces a box.
 */
package com.jalratro.crosslink.internalbusiness.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.boxLines;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.disposeDialogs;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.inputBoxLine;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.selectBoxItems;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sizeCell;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The internal contract screen as SA, on a contract of a box type (the box tab with its size columns M and L): box
 * lines are typed on the box grid.
 */
public class InternalContractFrameTest {
    /**
     * The screen under test; set by open and reset to null by cleanUp, so a cleanUp with no open
     * screen only runs the SQL.
     */
    private InternalContractFrame frame;

    @Before
    public void seed() throws Exception {
        desktop();
        // Teardown runs before seeding too, so rows left by an interrupted earlier run do not
        // collide with the fixed keys inserted next; frame is still null here, so only the SQL
        // part runs.
        cleanUp();
        // Seeds a contract type with BXI_ENABLED 'T', two active warehouses each backed by a unit,
        // and sizes M (994901) and L (994902) in size group T9949. It adds one colour, class
        // T994901 of that group at list price 5, and one product per size in that colour. The
        // system parameter switched on here is switched back off in cleanUp.
        sql("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, RQD_CTRL, DR_DIFF_JGD, IS_SPOT, ACTIVE) "
                + "VALUES ('T994901', 'T', 'T', 'F', 0, 'T', 'FR', 'D', 'F', 'T')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994901, 'T994901', 'T994901', 'A'), "
                + "(994902, 'T994902', 'T994902', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994901, 1, 'T994901', 'F'), "
                + "(994902, 1, 'T994902', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994901, 1, 'WH'), (994902, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (994901, 1, 1, 'A'), (994902, 1, 1, 'A')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994901, 'T994M', 'T994M', 'M', 'T9949', 'F'), (994902, 'T994L', 'T994L', 'L', 'T9949', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994901, 'T994C', 'T994C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED, LST_PRICE) VALUES (994901, 'T994901', 'T994901', 0, 'T9949', 'T', 'T', 'F', 'A', 'T', 5)",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, DELETED) VALUES "
                + "(994901, 'T994901', 994901, 994901, 994901, 'F'), (994902, 'T994902', 994901, 994901, 994902, 'F')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
        // The caches are cleared after the inserts and before open, so the screen reads the rows
        // just seeded rather than values buffered by an earlier test.
        com.jalratro.workbench.clientutil.BufferPool.clear();
        com.jalratro.workbench.config.client.SysParameterHelper.clear();
        com.jalratro.crosslink.product.config.client.SpecHelper.clear();
        open();
    }

    /** Opens the screen and starts a new contract of the box type between the two warehouses. */
    private void open() throws Exception {
        // Each call replaces frame, so a test that reopens must close the previous screen first.
        frame = launch(InternalContractFrame.class);
        waitIdle(frame);
        // newAction starts an empty contract; the type and warehouse numbers are then written into
        // its master row on the event thread, and T994901 is the box-enabled type seeded above.
        act(frame, "newAction", 300);
        onEdt(() -> {
            DataSet master = (DataSet) field(frame, "masterDataSet");
            master.setString("IBC_TYPE", "T994901");
            master.setString("DELIV_WAREH_NUM", "T994901");
            master.setString("RCV_WAREH_NUM", "T994902");
            return null;
        });
        waitIdle(frame);
        // A message here would mean the type or a warehouse was refused, so the test stops before
        // touching any grid.
        assertNull(shownMessage());
    }

    @After
    public void cleanUp() throws Exception {
        // Guard for the call from seed, and for a second call after the frame was already closed.
        if (frame != null) {
            close(frame);
            frame = null;
        }
        // Removes intent rows, then the test type's contract lines and headers, then products,
        // class, colour, sizes, assortments, size group, warehouses, units and the type, so rows
        // naming a key go before the rows they name. SAT and SPEC_GRP rows exist only when
        // assortments ran; deleting absent rows does nothing.
        sql("DELETE FROM IBI_BXI WHERE IBI_NUM = 'T995391'", "DELETE FROM IBI_DTL WHERE IBI_NUM = 'T995391'",
                "DELETE FROM IBI WHERE IBI_NUM = 'T995391'",
                "DELETE FROM IBC_BXI WHERE IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901')",
                "DELETE FROM IBC_DTL WHERE IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901')",
                "DELETE FROM IBC WHERE IBC_TYPE = 'T994901'", "DELETE FROM PRODUCT WHERE PROD_ID IN (994901, 994902)",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994901", "DELETE FROM COLOR WHERE COLOR_ID = 994901",
                "DELETE FROM SPEC WHERE SPEC_ID IN (994901, 994902)", "DELETE FROM SAT WHERE SAT_ID IN (995301, 995302)",
                "DELETE FROM SPEC_GRP WHERE SPEC_GRP_ID = 'T9949'",
                "DELETE FROM WAREH WHERE WAREH_ID IN (994901, 994902)",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994901, 994902)",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994901, 994902)",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994901, 994902)", "DELETE FROM IBC_TYPE WHERE IBC_TYPE = 'T994901'",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
        // Cleared again so the parameter reset to 'F' is reread by whatever runs next.
        com.jalratro.workbench.config.client.SysParameterHelper.clear();
    }

    /** The class code typed on a new box line is taken: the line shows the class's name. */
    @Test
    public void boxLineTakesATypedClass() throws Exception {
        // Setting the class code on an unposted new row fills PROD_NAME from the class at once;
        // the seeded class has code and name both T994901, hence the repeated text.
        assertEquals("T994901 T994901", onEdt(() -> {
            DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
            grid.insertRow(false);
            grid.setString("PROD_CLS_CODE", "T994901");
            return grid.getString("PROD_CLS_CODE") + " " + grid.getString("PROD_NAME");
        }));
    }

    /** Boxes typed on a new box line before its sizes are taken; the line's pieces a box are then 0. */
    @Test
    public void boxesTypedBeforeSizes() throws Exception {
        // With no size cells set, the pieces-a-box sum QTY$SUM stays 0 while BOX already holds 2,
        // so boxes are accepted before sizes.
        assertEquals("2 0", onEdt(() -> {
            DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
            grid.insertRow(false);
            grid.setString("PROD_CLS_CODE", "T994901");
            grid.setBigDecimal("BOX", new java.math.BigDecimal(2));
            return grid.getBigDecimal("BOX").intValue() + " " + grid.getBigDecimal("QTY$SUM").intValue();
        }));
    }

    /**
     * New line on the box grid shows a new line there; typed (class, colour, 1 of M and 2 of L a box, 3 boxes), it is
     * kept by the next New line as one box line of the box data set, with its eigen string and boxes.
     */
    @Test
    public void newBoxLineIsTypedOnTheGrid() throws Exception {
        // bxiTdDataSet is the editable grid; bxiDataSet, read later, is a separate set that
        // receives the line only once it is left.
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        newLine();
        // "1 true": New line added exactly one row and is still editing it, not yet posted.
        assertEquals("1 true", onEdt(() -> grid.getRowCount() + " " + grid.isEditingNewRow()));
        onEdt(() -> {
            grid.setString("PROD_CLS_CODE", "T994901");
            grid.setBigDecimal("COLOR_ID", new java.math.BigDecimal(994901));
            grid.setBigDecimal(sizeCell("T994M"), java.math.BigDecimal.ONE);
            grid.setBigDecimal(sizeCell("T994L"), new java.math.BigDecimal(2));
            grid.setBigDecimal("BOX", new java.math.BigDecimal(3));
            return null;
        });
        // The second New line leaves the typed row. The grid now has 2 rows, the kept line and a
        // fresh one, while bxiDataSet holds only the kept line: 1 of M and 2 of L a box, 3 boxes.
        newLine();
        assertEquals("2 1 994901=1|994902=2 3", onEdt(() -> {
            DataSet boxes = (DataSet) field(frame, "bxiDataSet");
            boxes.first();
            return grid.getRowCount() + " " + boxes.getRowCount() + " " + boxes.getString("EGN_STR") + " "
                    + boxes.getBigDecimal("BOX").intValue();
        }));
    }

    /**
     * Two box lines typed (M 1 + L 2 x 3 boxes; M 2 + L 1 x 2 boxes, its boxes first) and saved: IBC_BXI holds each once
     * (lines 1 and 2) with its eigen string and boxes, IBC_DTL the pieces M 7, L 8, the contract 15 pieces in 5 boxes;
     * reopened, the box grid shows both lines again.
     */
    @Test
    public void typedBoxLinesAreSavedAndReopen() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        // The second line is typed boxes first, covering the other entry order; the saved result
        // must not depend on it.
        typeLine(grid, false, 1, 2, 3);
        typeLine(grid, true, 2, 1, 2);
        save();
        String num = value("SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901'");
        // Read ordered by LINE_NUM, so the expected text also checks that the numbering follows
        // the typing order.
        assertEquals("1 994901=1|994902=2 3, 2 994901=2|994902=1 2", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', EGN_STR, "
                + "' ', ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', ') FROM IBC_BXI WHERE IBC_NUM = '" + num + "'"));
        assertEquals("994901 7, 994902 8", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                + "SEPARATOR ', ') FROM IBC_DTL WHERE IBC_NUM = '" + num + "'"));
        assertEquals("15 5", value("SELECT CONCAT(ROUND(TTL_QTY), ' ', ROUND(TTL_BOX)) FROM IBC WHERE IBC_NUM = '" + num + "'"));
        // refreshAction rereads the saved contract; the loop rebuilds each grid row's eigen string
        // and boxes in row order.
        act(frame, "refreshAction", 500);
        waitIdle(frame);
        assertEquals("994901=1|994902=2 3, 994901=2|994902=1 2", onEdt(() -> {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < grid.getRowCount(); i++) {
                grid.goToRow(i);
                b.append(i == 0 ? "" : ", ").append(grid.getString("EGN_STR")).append(' ').append(grid.getBigDecimal("BOX").intValue());
            }
            return b.toString();
        }));
    }

    /**
     * Two box lines of the same class, colour and assortment (1 and 4 boxes) in a stored contract (which the screen no
     * longer takes typed, issue 65: the second stored beside the first saved), reopened, stand as two rows.
     */
    @Test
    public void repeatedBoxLinesStandAsTwoRows() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 1);
        save();
        sql("INSERT INTO IBC_BXI (UNIT_ID, IBC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX) "
                + "SELECT UNIT_ID, IBC_NUM, 2, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, 4 FROM IBC_BXI WHERE "
                + "IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901')");
        act(frame, "refreshAction", 500);
        waitIdle(frame);
        // Reopened, the identical lines stay two rows, at 1 and 4 boxes, rather than being merged.
        assertEquals("994901=1|994902=2 1 3, 994901=1|994902=2 4 3", boxLines(grid));
    }

    /**
     * A box line (M 1 + L 2 x 3 boxes) given the price 20, then the discount 0.5: the line's final price is 10, its value
     * and the box tab's 90; saved, each piece line holds 20, 0.5 and 10, the contract 90.
     */
    @Test
    public void priceTypedOnABoxLine() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 3);
        // Final price is 20 x 0.5 = 10. The line holds 1 + 2 = 3 pieces a box over 3 boxes, 9
        // pieces, so its value is 10 x 9 = 90; post keeps the line, and as the only line the tab
        // total is also 90.
        assertEquals("10 90 90", onEdt(() -> {
            grid.setBigDecimal("UNIT_PRICE", new java.math.BigDecimal(20));
            grid.setBigDecimal("DISC_RATE", new java.math.BigDecimal("0.5"));
            grid.post();
            return grid.getBigDecimal("FNL_PRICE").intValue() + " " + grid.getBigDecimal("BOX_VAL").intValue() + " "
                    + grid.getBigDecimal("BOX_VAL_SUM").intValue();
        }));
        save();
        String num = value("SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901'");
        // Each piece line keeps the typed price, discount and final price: M 3 and L 6 pieces at
        // 10 give the contract 9 x 10 = 90. ROUND(DISC_RATE, 1) keeps the 0.5 from rounding to a
        // whole number.
        assertEquals("20 0.5 10 3, 20 0.5 10 6 / 90", value("SELECT CONCAT(GROUP_CONCAT(CONCAT(ROUND(UNIT_PRICE), ' ', "
                + "ROUND(DISC_RATE, 1), ' ', ROUND(FNL_PRICE), ' ', ROUND(QTY)) ORDER BY PROD_ID SEPARATOR ', '), ' / ', "
                + "(SELECT ROUND(TTL_VAL) FROM IBC WHERE IBC_NUM = '" + num + "')) FROM IBC_DTL WHERE IBC_NUM = '" + num + "'"));
    }

    /** A box line typed after another and not left before Save (M 2 + L 1 x 2 boxes) is saved as line 2. */
    @Test
    public void boxLineTypedLastIsSaved() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 3);
        newLine();
        onEdt(() -> {
            grid.setString("PROD_CLS_CODE", "T994901");
            grid.setBigDecimal("COLOR_ID", new java.math.BigDecimal(994901));
            grid.setBigDecimal(sizeCell("T994M"), new java.math.BigDecimal(2));
            grid.setBigDecimal(sizeCell("T994L"), java.math.BigDecimal.ONE);
            grid.setBigDecimal("BOX", new java.math.BigDecimal(2));
            return null;
        });
        save();
        assertEquals("1 994901=1|994902=2 3, 2 994901=2|994902=1 2", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', EGN_STR, "
                + "' ', ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', ') FROM IBC_BXI WHERE IBC_NUM IN "
                + "(SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901')"));
    }

    /**
     * With the size assortments S1 (M 1 + L 2) and S2 (M 2 + L 1), at the default price source (the class's list price 5):
     * New lines on the box tab, the class's S1 and S2 selected in its list, adds two lines of a box each that the box grid
     * shows; the assisted box input of S1 x 2 boxes, accumulating, adds to S1's line; saved, IBC_BXI holds S1 x 3 and
     * S2 x 1, IBC_DTL M 5, L 7 at 5.
     */
    @Test
    public void selectedBoxItemsAreShownAndSaved() throws Exception {
        // Assortments must exist before the batch action, which lists them for the class.
        assortments();
        // Queued with invokeLater so the test thread stays free to drive the selection list
        // through selectBoxItems.
        java.awt.EventQueue.invokeLater(() -> ((javax.swing.Action) field(frame, "bxiBatchAction")).actionPerformed(null));
        selectBoxItems("T994901");
        assertNull(shownMessage());
        // Each selected assortment becomes its own line of 1 box: S1 (M 1 + L 2) and S2 (M 2 + L
        // 1).
        assertEquals("994901=1|994902=2 1 3, 994901=2|994902=1 1 3", boxLines((DataSet) field(frame, "bxiTdDataSet")));
        // With accumulation on, S1 x 2 is added to S1's existing line, taking it from 1 to 3 boxes
        // instead of adding a third line.
        inputBoxLine(assistedInput(), "T994901", "S1", 2);
        save();
        String num = value("SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901'");
        assertEquals("994901=1|994902=2 3, 994901=2|994902=1 1", value("SELECT GROUP_CONCAT(CONCAT(EGN_STR, ' ', ROUND(BOX)) "
                + "ORDER BY LINE_NUM SEPARATOR ', ') FROM IBC_BXI WHERE IBC_NUM = '" + num + "'"));
        // S1 x 3 gives M 3 and L 6; S2 x 1 gives M 2 and L 1. The totals are M 5 and L 7, each at
        // the class list price 5 seeded in seed.
        assertEquals("994901 5 5, 994902 7 5", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY), ' ', ROUND(UNIT_PRICE)) "
                + "ORDER BY PROD_ID SEPARATOR ', ') FROM IBC_DTL WHERE IBC_NUM = '" + num + "'"));
    }

    /**
     * A box line typed (M 1 + L 2 x 3 boxes, no edition), then the assisted box input, accumulating (the class, S1 x 1 box,
     * S2 x 2): saved, IBC_BXI holds the typed line at 4 boxes and S2's line, IBC_DTL M 8, L 10; reopened, the grid shows both.
     */
    @Test
    public void assistedBoxInputAddsShownLines() throws Exception {
        assortments();
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 3);
        ProductBxiInputPanel input = assistedInput();
        // The typed line has the same class, colour and pieces as S1, so S1 x 1 accumulates onto
        // it (3 + 1 = 4 boxes), while S2 x 2 adds a second line.
        inputBoxLine(input, "T994901", "S1", 1);
        inputBoxLine(input, "T994901", "S2", 2);
        assertNull(shownMessage());
        save();
        String num = value("SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901'");
        assertEquals("994901=1|994902=2 4, 994901=2|994902=1 2", value("SELECT GROUP_CONCAT(CONCAT(EGN_STR, ' ', ROUND(BOX)) "
                + "ORDER BY LINE_NUM SEPARATOR ', ') FROM IBC_BXI WHERE IBC_NUM = '" + num + "'"));
        // M is 1x4 + 2x2 = 8 and L is 2x4 + 1x2 = 10.
        assertEquals("994901 8, 994902 10", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                + "SEPARATOR ', ') FROM IBC_DTL WHERE IBC_NUM = '" + num + "'"));
        act(frame, "refreshAction", 500);
        waitIdle(frame);
        assertEquals("994901=1|994902=2 4 3, 994901=2|994902=1 2 3", boxLines(grid));
    }

    /** The assisted box input, S1 x 1 box submitted, then its class typed again and left: its colour and both assortments. */
    @Test
    public void assistedInputListsTheClassAgainAfterSubmit() throws Exception {
        assortments();
        ProductBxiInputPanel input = assistedInput();
        inputBoxLine(input, "T994901", "S1", 1);
        // After a submit, the class field is typed again and left. The expected "1 2" is the one
        // seeded colour in the colour list and both S1 and S2 in the assortment list.
        assertEquals("994901=1|994902=2 1 3 / 1 2", boxLines((DataSet) field(frame, "bxiTdDataSet")) + " / " + onEdt(() -> {
            javax.swing.JTextField code = (javax.swing.JTextField) field(input, "singleLineProdClsCodeField");
            code.setText("T994901");
            for (java.awt.event.FocusListener l : code.getFocusListeners()) {
                // focusLost is called on each listener directly, so the check does not depend on
                // the window really holding focus.
                l.focusLost(new java.awt.event.FocusEvent(code, java.awt.event.FocusEvent.FOCUS_LOST));
            }
            return ((javax.swing.JComboBox<?>) field(input, "colorCombo")).getItemCount() + " "
                    + ((javax.swing.JComboBox<?>) field(input, "satNumCombo")).getItemCount();
        }));
    }

    /**
     * An internal intent of the two box lines S1 x 2 and S2 x 1 imported as the source document: the box grid shows both
     * lines with their assortments; saved, IBC_BXI holds each once, IBC_DTL M 4, L 5.
     */
    @Test
    public void sourceBoxLinesAreShownAndSaved() throws Exception {
        assortments();
        // An effective intent from warehouse 994901 to 994902 with box lines S1 x 2 and S2 x 1.
        // Its piece lines match them: M 1x2 + 2x1 = 4 and L 2x2 + 1x1 = 5.
        sql("INSERT INTO IBI (UNIT_ID, IBI_NUM, BXI_ENABLED, EFFECTIVE, DELIV_WAREH_ID, RCV_WAREH_ID) "
                + "VALUES (1, 'T995391', 'T', 'T', 994901, 994902)",
                "INSERT INTO IBI_BXI (UNIT_ID, IBI_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EGN_STR, SAT_ID, UNIT_QTY, BOX) VALUES "
                + "(1, 'T995391', 1, 994901, 994901, '994901=1|994902=2', 995301, 3, 2), "
                + "(1, 'T995391', 2, 994901, 994901, '994901=2|994902=1', 995302, 3, 1)",
                "INSERT INTO IBI_DTL (UNIT_ID, IBI_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE) VALUES "
                + "(1, 'T995391', 994901, 4, 5, 1, 5, 0), (1, 'T995391', 994902, 5, 5, 1, 5, 0)");
        // The source type and number are set on the master row before importSrcDocAction, which
        // reads the document they name.
        onEdt(() -> {
            DataSet master = (DataSet) field(frame, "masterDataSet");
            master.setString("SRC_DOC_TYPE", "IBI");
            master.setString("SRC_DOC_NUM", "T995391");
            return null;
        });
        act(frame, "importSrcDocAction", 300);
        waitIdle(frame);
        assertNull(shownMessage());
        assertEquals("994901=1|994902=2 2 3, 994901=2|994902=1 1 3", boxLines((DataSet) field(frame, "bxiTdDataSet")));
        save();
        String num = value("SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901'");
        // SAT_NUM is looked up through SAT_ID, checking that each saved line keeps the assortment
        // it was imported with.
        assertEquals("994901=1|994902=2 S1 2, 994901=2|994902=1 S2 1", value("SELECT GROUP_CONCAT(CONCAT(EGN_STR, ' ', "
                + "(SELECT SAT_NUM FROM SAT S WHERE S.SAT_ID = B.SAT_ID), ' ', ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', ') "
                + "FROM IBC_BXI B WHERE IBC_NUM = '" + num + "'"));
        assertEquals("994901 4, 994902 5", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                + "SEPARATOR ', ') FROM IBC_DTL WHERE IBC_NUM = '" + num + "'"));
    }

    /**
     * A checked contract of a box line (M 1 + L 2 x 2 boxes) adjusted: the adjustment preview, its line set to 3 boxes and
     * confirmed, gives the adjusting contract the line at 1 box; saved, its IBC_BXI holds it, IBC_DTL M 1, L 2.
     */
    @Test
    public void adjustPreviewAddsALine() throws Exception {
        typeLine((DataSet) field(frame, "bxiTdDataSet"), false, 1, 2, 2);
        save();
        // Sets the saved contract's progress and effective flag directly, so Adjust works on a
        // stored contract in that state.
        sql("UPDATE IBC SET PROGRESS = 'CK', EFFECTIVE = 'T' WHERE IBC_TYPE = 'T994901'");
        act(frame, "refreshAction", 500);
        waitIdle(frame);
        act(frame, "adjustAction", 500);
        // The preview button is queued and followed by a sleep, because the dialog it opens must
        // be showing before it is looked up.
        java.awt.EventQueue.invokeLater(() -> ((javax.swing.JButton) field(frame, "bxiAdjustPreviewButton")).doClick());
        Thread.sleep(1500);
        // Takes the first showing preview dialog among all windows; get() throws when none is
        // showing, ending the test.
        Object d = onEdt(() -> com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog.class.cast(
                java.util.Arrays.stream(java.awt.Window.getWindows()).filter(w -> w.isShowing()
                        && w instanceof com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog).findFirst().get()));
        DataSet preview = (DataSet) field(field(d, "previewPanel"), "bxiTdDataSet");
        // The first preview line goes from 2 to 3 boxes, and confirm runs in the same event-thread
        // step.
        onEdt(() -> {
            preview.first();
            preview.setBigDecimal("BOX", new java.math.BigDecimal(3));
            ((javax.swing.Action) field(d, "confirmAction")).actionPerformed(null);
            return null;
        });
        waitIdle(frame);
        assertNull(shownMessage());
        save();
        // The adjusting contract shares the type with the checked one and is told apart by its
        // BASE_IBC_NUM.
        String num = value("SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901' AND BASE_IBC_NUM IS NOT NULL");
        // One line at 1 box, the 3 set in the preview less the checked 2, which gives M 1x1 = 1
        // and L 2x1 = 2.
        assertEquals("994901=1|994902=2 1", value("SELECT GROUP_CONCAT(CONCAT(EGN_STR, ' ', ROUND(BOX)) "
                + "ORDER BY LINE_NUM SEPARATOR ', ') FROM IBC_BXI WHERE IBC_NUM = '" + num + "'"));
        assertEquals("994901 1, 994902 2", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                + "SEPARATOR ', ') FROM IBC_DTL WHERE IBC_NUM = '" + num + "'"));
    }

    /** Shows the box tab's assisted box input, accumulating. */
    private ProductBxiInputPanel assistedInput() throws Exception {
        // The panel is read before the checkbox click; the click shows it on the box tab, then
        // accumulation is switched on so repeated input of one assortment adds boxes to its line.
        ProductBxiInputPanel input = (ProductBxiInputPanel) field(frame, "productBxiInputPanel");
        onEdt(() -> {
            ((javax.swing.JCheckBox) field(frame, "bxiAssistInputCheckBox")).doClick();
            input.setAccumulative(true);
            return null;
        });
        return input;
    }

    /** The size assortments S1 (M 1 + L 2) and S2 (M 2 + L 1) of the class's size group. */
    private void assortments() throws Exception {
        // Inserts the size group and two assortments whose eigen strings match lines typed
        // elsewhere: S1 = M 1 + L 2 and S2 = M 2 + L 1, 3 pieces a box each. The buffer pool is
        // cleared so the screen lists them.
        sql("INSERT INTO SPEC_GRP (SPEC_GRP_ID, SPEC_GRP_NAME) VALUES ('T9949', 'T9949')",
                "INSERT INTO SAT (SAT_ID, SAT_NUM, SAT_NAME, EGN_STR, TTL_QTY, SPEC_GRP_ID) VALUES "
                + "(995301, 'S1', 'S1', '994901=1|994902=2', 3, 'T9949'), (995302, 'S2', 'S2', '994901=2|994902=1', 3, 'T9949')");
        com.jalratro.workbench.clientutil.BufferPool.clear();
    }

    /** Clicks Save; it must show no message. */
    private void save() throws Exception {
        // Queued with invokeLater so a dialog raised by Save cannot hold the test thread; the
        // sleep lets the save start before waitIdle, and any message shown ends the test.
        java.awt.EventQueue.invokeLater(() -> ((javax.swing.Action) field(frame, "saveAction")).actionPerformed(null));
        Thread.sleep(500);
        waitIdle(frame);
        assertNull(onEdt(() -> shownMessage()));
    }

    /**
     * Two box lines saved (M 1 + L 2 x 3, its edition cell typed and cleared; M 2 + L 1 x 2), reopened, M of line 1
     * changed to 3 and saved: IBC_BXI keeps lines 1 and 2, line 1 with M 3, and IBC_DTL its two piece lines, now M 13, L 8.
     */
    @Test
    public void editOfASavedBoxLineKeepsItsLine() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 3);
        onEdt(() -> {
            grid.setString("EDITION", "");
            grid.post();
            return null;
        });
        typeLine(grid, false, 2, 1, 2);
        save();
        act(frame, "refreshAction", 500);
        waitIdle(frame);
        onEdt(() -> {
            grid.first();
            grid.setBigDecimal(sizeCell("T994M"), new java.math.BigDecimal(3));
            grid.post();
            return null;
        });
        save();
        String num = value("SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901'");
        assertEquals("1 994901=3|994902=2 3, 2 994901=2|994902=1 2", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', EGN_STR, "
                + "' ', ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', ') FROM IBC_BXI WHERE IBC_NUM = '" + num + "'"));
        assertEquals("994901 13, 994902 8", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                + "SEPARATOR ', ') FROM IBC_DTL WHERE IBC_NUM = '" + num + "'"));
    }

    /**
     * A box line saved (M 1 + L 2 x 3 boxes, at 5), reopened, the price 20 typed on it and Save clicked with the line
     * not left: IBC_BXI keeps line 1 alone, each piece line holds 20, the contract 180.
     */
    @Test
    public void priceTypedOnASavedBoxLine() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 3);
        save();
        act(frame, "refreshAction", 500);
        waitIdle(frame);
        onEdt(() -> {
            grid.first();
            // No post follows, so Save runs while the row is still being edited.
            grid.setBigDecimal("UNIT_PRICE", new java.math.BigDecimal(20));
            return null;
        });
        save();
        String num = value("SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901'");
        assertEquals("1 994901=1|994902=2 3", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', EGN_STR, ' ', ROUND(BOX)) "
                + "ORDER BY LINE_NUM SEPARATOR ', ') FROM IBC_BXI WHERE IBC_NUM = '" + num + "'"));
        assertEquals("20 3, 20 6 / 180", value("SELECT CONCAT(GROUP_CONCAT(CONCAT(ROUND(FNL_PRICE), ' ', ROUND(QTY)) ORDER BY "
                + "PROD_ID SEPARATOR ', '), ' / ', (SELECT ROUND(TTL_VAL) FROM IBC WHERE IBC_NUM = '" + num + "')) FROM IBC_DTL "
                + "WHERE IBC_NUM = '" + num + "'"));
    }

    /**
     * A box line saved (M 1 + L 2 x 1 box), reopened and its boxes set to 2: Save turns on; saved, IBC_BXI holds line 1 at
     * 2 boxes, IBC_DTL M 2, L 4.
     */
    @Test
    public void boxesEditedOnASavedLineTurnSaveOn() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 1);
        save();
        act(frame, "refreshAction", 500);
        waitIdle(frame);
        // "false true": right after refresh nothing has changed and Save is off; posting a new box
        // count turns it on.
        assertEquals("false true", onEdt(() -> {
            javax.swing.Action saveAction = (javax.swing.Action) field(frame, "saveAction");
            boolean reopened = saveAction.isEnabled();
            grid.first();
            grid.setBigDecimal("BOX", new java.math.BigDecimal(2));
            grid.post();
            return reopened + " " + saveAction.isEnabled();
        }));
        save();
        String num = value("SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901'");
        // 2 boxes of M 1 + L 2 give M 2 and L 4.
        assertEquals("1 2 / 994901 2, 994902 4", value("SELECT CONCAT((SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', ROUND(BOX))) "
                + "FROM IBC_BXI WHERE IBC_NUM = '" + num + "'), ' / ', GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY "
                + "PROD_ID SEPARATOR ', ')) FROM IBC_DTL WHERE IBC_NUM = '" + num + "'"));
    }

    /**
     * Two box lines of one class in two colours (M 1 + L 2 x 3 boxes typed at 2; M 1 + L 2 x 1 in the second colour at the
     * list price 5), saved and reopened: line 1 shows its 2, not the class's highest 5; its boxes changed to 4 and saved,
     * its pieces keep 2 (M 4, L 8), the contract 39.
     */
    @Test
    public void reopenedBoxLineKeepsItsTypedPrice() throws Exception {
        // A second colour and its two products exist for this test only and are removed in
        // finally, since cleanUp deletes only colour 994901 and products 994901 and 994902.
        sql("INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994902, 'T994D', 'T994D', 'F')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, DELETED) VALUES "
                + "(994903, 'T994903', 994901, 994902, 994901, 'F'), (994904, 'T994904', 994901, 994902, 994902, 'F')");
        try {
            DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
            typeLine(grid, false, 1, 2, 3);
            onEdt(() -> {
                grid.setBigDecimal("UNIT_PRICE", new java.math.BigDecimal(2));
                grid.post();
                return null;
            });
            newLine();
            onEdt(() -> {
                grid.setString("PROD_CLS_CODE", "T994901");
                // The second line uses colour 994902, whose products take the class list price 5.
                grid.setBigDecimal("COLOR_ID", new java.math.BigDecimal(994902));
                grid.setBigDecimal(sizeCell("T994M"), java.math.BigDecimal.ONE);
                grid.setBigDecimal(sizeCell("T994L"), new java.math.BigDecimal(2));
                grid.setBigDecimal("BOX", java.math.BigDecimal.ONE);
                grid.post();
                return null;
            });
            save();
            act(frame, "refreshAction", 500);
            waitIdle(frame);
            assertEquals(2, (int) onEdt(() -> {
                grid.first();
                return grid.getBigDecimal("FNL_PRICE").intValue();
            }));
            onEdt(() -> {
                // 4 boxes give M 4 and L 8, at 2 a piece.
                grid.setBigDecimal("BOX", new java.math.BigDecimal(4));
                grid.post();
                return null;
            });
            save();
            // By product: 994901 M 4 and 994902 L 8 at 2, then 994903 M 1 and 994904 L 2 at 5, for
            // a total of 24 + 15 = 39.
            assertEquals("2 4, 2 8, 5 1, 5 2 / 39", value("SELECT CONCAT(GROUP_CONCAT(CONCAT(ROUND(FNL_PRICE), ' ', ROUND(QTY)) "
                    + "ORDER BY PROD_ID SEPARATOR ', '), ' / ', (SELECT ROUND(TTL_VAL) FROM IBC WHERE IBC_TYPE = 'T994901')) "
                    + "FROM IBC_DTL WHERE IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901')"));
        } finally {
            sql("DELETE FROM PRODUCT WHERE PROD_ID IN (994903, 994904)", "DELETE FROM COLOR WHERE COLOR_ID = 994902");
        }
    }

    /**
     * Two box lines of one product (M 1 + L 2 x 3 boxes and M 2 + L 1 x 2, at 5), line 1 given the price 20: its pieces are
     * line 2's too, so line 2 takes 20 as well; the box tab's total is 300, as the contract is saved.
     */
    @Test
    public void priceTypedOnABoxLineOfASharedProduct() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 3);
        typeLine(grid, false, 2, 1, 2);
        assertEquals(300, (int) onEdt(() -> {
            grid.first();
            grid.setBigDecimal("UNIT_PRICE", new java.math.BigDecimal(20));
            grid.post();
            return grid.getBigDecimal("BOX_VAL_SUM").intValue();
        }));
        save();
        assertEquals("300", value("SELECT ROUND(TTL_VAL) FROM IBC WHERE IBC_TYPE = 'T994901'"));
    }

    /** New line, then class, colour, M and L a box and the boxes (first when asked) of a box line. */
    private void typeLine(DataSet grid, boolean boxesFirst, int m, int l, int boxes) throws Exception {
        // boxesFirst sets BOX before the size cells to cover both entry orders; the final post
        // keeps the line.
        newLine();
        onEdt(() -> {
            grid.setString("PROD_CLS_CODE", "T994901");
            grid.setBigDecimal("COLOR_ID", new java.math.BigDecimal(994901));
            if (boxesFirst) {
                grid.setBigDecimal("BOX", new java.math.BigDecimal(boxes));
            }
            grid.setBigDecimal(sizeCell("T994M"), new java.math.BigDecimal(m));
            grid.setBigDecimal(sizeCell("T994L"), new java.math.BigDecimal(l));
            if (!boxesFirst) {
                grid.setBigDecimal("BOX", new java.math.BigDecimal(boxes));
            }
            grid.post();
            return null;
        });
    }

    /** Clicks New line of the box grid; it must show no message. */
    private void newLine() throws Exception {
        // Queued and followed by a short sleep, so a refusal raised on leaving the current row can
        // appear without holding the test thread.
        java.awt.EventQueue.invokeLater(() -> ((javax.swing.Action) field(frame, "bxiNewAction")).actionPerformed(null));
        Thread.sleep(300);
        assertNull(onEdt(() -> shownMessage()));
    }

    /**
     * A box line (M 1 + L 2 x 3 boxes at 5), then one of a class without a list price (the default price source's, so
     * the line takes no price): M 1 + L 2 x 2 boxes typed on it are of no value, its final price 10 typed gives 60; the
     * line deleted, the contract is saved with line 1 alone.
     */
    @Test
    public void boxLineOfAClassWithoutPriceGoesOn() throws Exception {
        // A second class in the same size group with no LST_PRICE; it is deleted in finally
        // because cleanUp removes only class 994901.
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (994905, 'T994905', 'T994905', 0, 'T9949', 'T', 'T', 'F', 'A', 'T')");
        try {
            DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
            typeLine(grid, false, 1, 2, 3);
            newLine();
            assertEquals("true 60", onEdt(() -> {
                grid.setString("PROD_CLS_CODE", "T994905");
                grid.setBigDecimal("COLOR_ID", new java.math.BigDecimal(994901));
                grid.setBigDecimal(sizeCell("T994M"), java.math.BigDecimal.ONE);
                grid.setBigDecimal(sizeCell("T994L"), new java.math.BigDecimal(2));
                grid.setBigDecimal("BOX", new java.math.BigDecimal(2));
                // No price is found, so BOX_VAL is still null after sizes and boxes; typing
                // FNL_PRICE 10 then gives 10 x 3 pieces x 2 boxes = 60.
                boolean noValue = grid.isNull("BOX_VAL");
                grid.setBigDecimal("FNL_PRICE", java.math.BigDecimal.TEN);
                int value = grid.getBigDecimal("BOX_VAL").intValue();
                grid.deleteRow();
                return noValue + " " + value;
            }));
            save();
            assertEquals("1 994901=1|994902=2 3", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', EGN_STR, ' ', ROUND(BOX)) "
                    + "ORDER BY LINE_NUM SEPARATOR ', ') FROM IBC_BXI WHERE IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE "
                    + "IBC_TYPE = 'T994901')"));
        } finally {
            sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994905");
        }
    }

    /**
     * A box line saved (M 1 + L 2 x 1 box), reopened and its boxes typed (2), the line not left: Save turns on at once;
     * saved, IBC_BXI holds line 1 at 2 boxes.
     */
    @Test
    public void boxesTypedOnASavedLineTurnSaveOnAtOnce() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 1);
        save();
        act(frame, "refreshAction", 500);
        waitIdle(frame);
        assertEquals("false true", onEdt(() -> {
            javax.swing.Action saveAction = (javax.swing.Action) field(frame, "saveAction");
            boolean reopened = saveAction.isEnabled();
            grid.first();
            // Unlike boxesEditedOnASavedLineTurnSaveOn there is no post: Save must turn on as soon
            // as the cell changes.
            grid.setBigDecimal("BOX", new java.math.BigDecimal(2));
            return reopened + " " + saveAction.isEnabled();
        }));
        save();
        assertEquals("1 2", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', ROUND(BOX))) FROM IBC_BXI WHERE IBC_NUM IN "
                + "(SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901')"));
    }

    /**
     * A box line (M 1 + L 2 x 1 box), the same typed again x 3 and left by New line: refused with a message (issue 65);
     * New line again and M 2 + L 1 x 2 typed and left: refused while the repeat stands (not written into the repeat); that
     * line dropped (Esc) and the repeat deleted (Delete line), the contract is saved with line 1 alone.
     */
    @Test
    public void lineTypedAfterARefusedRepeatLeavesItAlone() throws Exception {
        DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
        typeLine(grid, false, 1, 2, 1);
        newLine();
        String first = typedAndLeft(grid, 1, 2, 3);
        newLine();
        String second = typedAndLeft(grid, 2, 1, 2);
        assertEquals(first, second);
        // The last 33 characters are the 17-character eigen string followed by " already exists.".
        assertEquals("994901=1|994902=2 already exists.", second.substring(second.length() - 33));
        onEdt(() -> {
            // cancel drops the unposted third row; row index 1 is the refused repeat, which
            // bxiDeleteAction then removes.
            grid.cancel();
            grid.goToRow(1);
            return null;
        });
        act(frame, "bxiDeleteAction", 300);
        save();
        assertEquals("1 994901=1|994902=2 1", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', EGN_STR, ' ', ROUND(BOX)) "
                + "SEPARATOR ', ') FROM IBC_BXI WHERE IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901')"));
    }

    /**
     * A new contract of a type without boxes, product lines T994901, T994902 and T994901 again typed, Save clicked with the
     * last line not left: refused with a message naming the product (issue 65); the line's quantity then typed, the lines
     * stay editable with New line and Delete line on (issue 69 item 2); the line deleted, the contract is saved.
     */
    @Test
    public void linesOfANewContractRefusedAtSaveStayEditable() throws Exception {
        close(frame);
        // The type is switched to BXI_ENABLED 'F' between close and open, with the buffer pool
        // cleared so the reopened screen reads the change and lines go on the detail grid.
        sql("UPDATE IBC_TYPE SET BXI_ENABLED = 'F' WHERE IBC_TYPE = 'T994901'");
        com.jalratro.workbench.clientutil.BufferPool.clear();
        open();
        DataSet detail = (DataSet) field(frame, "detailDataSet");
        // Three product lines of quantity 1; the third repeats T994901.
        for (String code : new String[] {"T994901", "T994902", "T994901"}) {
            act(frame, "detailNewAction", 300);
            onEdt(() -> {
                detail.setString("PROD_CODE", code);
                detail.setBigDecimal("QTY", java.math.BigDecimal.ONE);
                return null;
            });
        }
        // Save is queued without waitIdle because it is expected to show a message, which is read
        // after the sleep.
        java.awt.EventQueue.invokeLater(() -> ((javax.swing.Action) field(frame, "saveAction")).actionPerformed(null));
        Thread.sleep(500);
        String message = onEdt(() -> shownMessage());
        assertTrue(message, message != null && message.contains("T994901 already exists"));
        // After the message is closed, the last line's QTY is typed, and the table and both line
        // actions must still be usable.
        assertEquals("true true true", onEdt(() -> {
            disposeDialogs();
            detail.setBigDecimal("QTY", new java.math.BigDecimal(2));
            return ((com.borland.dbswing.JdbTable) field(frame, "detailTable")).isEditable() + " "
                    + ((javax.swing.Action) field(frame, "detailNewAction")).isEnabled() + " "
                    + ((javax.swing.Action) field(frame, "detailDeleteAction")).isEnabled();
        }));
        // Deleting the still-current third line removes the repeat, so the save keeps T994901 and
        // T994902 at 1 each.
        act(frame, "detailDeleteAction", 300);
        save();
        assertEquals("994901 1, 994902 1", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                + "SEPARATOR ', ') FROM IBC_DTL WHERE IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994901')"));
    }

    /** Class, colour, M and L a box and the boxes typed on the new line, left by New line: the message shown (closed). */
    private String typedAndLeft(DataSet grid, int m, int l, int boxes) throws Exception {
        // Unlike typeLine it does not post: the row is left by New line, where a repeat is
        // refused, and the message is returned with its dialog disposed so later steps are not
        // held up.
        onEdt(() -> {
            grid.setString("PROD_CLS_CODE", "T994901");
            grid.setBigDecimal("COLOR_ID", new java.math.BigDecimal(994901));
            grid.setBigDecimal(sizeCell("T994M"), new java.math.BigDecimal(m));
            grid.setBigDecimal(sizeCell("T994L"), new java.math.BigDecimal(l));
            grid.setBigDecimal("BOX", new java.math.BigDecimal(boxes));
            return null;
        });
        java.awt.EventQueue.invokeLater(() -> ((javax.swing.Action) field(frame, "bxiNewAction")).actionPerformed(null));
        Thread.sleep(300);
        return onEdt(() -> {
            String shown = shownMessage();
            disposeDialogs();
            return shown;
        });
    }
}
