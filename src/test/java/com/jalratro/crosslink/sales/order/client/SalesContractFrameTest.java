/*
 * End-to-end tests of the sales contract screen, run against a live database. Each test seeds its
 * own rows under a private id range (992771, 99493x, 99538x, 99542x, 996101, 996571) and launches
 * the frame on a desktop. It then drives the frame's actions and data sets, which the screen
 * fixture reaches by field name, and checks both what the screen shows and what was written. The
 * box-type tests share newBoxContract, typeBoxLine and dropBoxContract, and the purchase tests
 * share checkedContract and cleanUp. Every test removes its rows in finally, deleting child rows
 * before the rows they refer to, so a failed assertion does not leave seed behind to clash with
 * the next run.
 */
package com.jalratro.crosslink.sales.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.boxLines;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.disposeDialogs;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.Action;

import org.junit.Test;

/**
 * The sales contract screen, opened from the desktop: New leaves the type to choose among the seeded
 * contract types (it fills one in only when there is one) and the box lines empty; a saved contract
 * can be confirmed, then checked, and checked it registers its demand under the headquarters' policy;
 * box lines typed on a contract of a box type are saved once each; a checked contract can be adjusted, turned to a
 * purchase contract and joined to purchase.
 */
public class SalesContractFrameTest {

    @Test
    public void newContractLeavesTheTypeToChooseAndNoBoxLine() throws Exception {
        desktop();
        // A one-element array lets the lambda in finally read the frame. The slot stays null if
        // launch throws, which is why the null check guards dispose.
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            frame[0] = launch(SalesContractFrame.class);
            // A fixed pause after launch gives the screen time to load before New is pressed. The
            // later tests call waitIdle on the frame instead.
            Thread.sleep(1500);
            act(frame[0], "newAction", 500);
            // Both reads are taken straight after New, before anything is typed: the type is left
            // for the user to choose and no box line exists yet.
            assertEquals("", ((StorageDataSet) field(frame[0], "masterDataSet")).getString("SLC_TYPE"));
            assertEquals(0, ((StorageDataSet) field(frame[0], "bxiDataSet")).rowCount());
        } finally {
            // The frame is disposed on the event thread with invokeAndWait, so the test returns
            // only after it is gone. This test seeds nothing, so there is no SQL to undo.
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
        }
    }

    @Test
    public void savedContractCanBeConfirmedThenChecked() throws Exception {
        desktop();
        // Seeds unit 992771 as a vendee with an agreement to vender 1 under control 'R', and one
        // product of a shared class priced at 12 with discount rate 1. The STD contract type is
        // not seeded; the test relies on it being present.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992771, 'T992771', 'T992771', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992771, 1, 'T992771', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992771, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992771, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (992771, 1, 'A', 'R')",
                "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 992771)",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (992771, 'T992771', 'T992771', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (992771, 'T992771', 992771, 'F')",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                + "VALUES (992771, 'SP', 'R', 1, 0, 12, 1, 12, 'D')");
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            frame[0] = launch(SalesContractFrame.class);
            Thread.sleep(1500);
            act(frame[0], "newAction", 500);
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            // Type and vendee are set directly on the master row, on the event thread, where the
            // screen's data-set listeners run. The vendee is given by its number T992771.
            EventQueue.invokeAndWait(() -> {
                master.setString("SLC_TYPE", "STD");
                master.setString("VENDEE_NUM", "T992771");
            });
            // A detail line is opened before its fields are set, so the product and quantity below
            // land on that new row.
            act(frame[0], "detailNewAction", 500);
            StorageDataSet detail = (StorageDataSet) field(frame[0], "detailDataSet");
            EventQueue.invokeAndWait(() -> {
                detail.setString("PROD_CODE", "T992771");
                // The line is 3 pieces of the product at the seeded price of 12.
                detail.setBigDecimal("QTY", BigDecimal.valueOf(3));
            });
            // After Save the progress reads PG and Confirm is offered. Each of Confirm and Check
            // then moves the progress one step (PG to CN to CK) and must leave the next action
            // enabled.
            act(frame[0], "saveAction", 500);
            assertEquals("PG", master.getString("PROGRESS"));
            assertTrue(((Action) field(frame[0], "confirmAction")).isEnabled());
            act(frame[0], "confirmAction", 500);
            assertEquals("CN", master.getString("PROGRESS"));
            assertTrue(((Action) field(frame[0], "checkAction")).isEnabled());
            act(frame[0], "checkAction", 500);
            assertEquals("CK", master.getString("PROGRESS"));
            // Check registers demand: the DMD row of document type SLC for the product must carry
            // the typed 3 as expected bound quantity. The CAST to SIGNED makes the stored value
            // come back as the string "3".
            assertEquals("3", value("SELECT CAST(EXPD_BND_QTY AS SIGNED) FROM DMD WHERE DMD_DOC_TYPE = 'SLC' AND PROD_ID = 992771"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            // Cleanup follows the write path back. It removes demand properties and demand, then
            // delivery tasks and SLC rows found through the vendee's PSC, then details, contracts
            // and the seed. The PSC rows were never seeded; they are the ones Save made, found
            // through VENDEE_ID 992771.
            sql("DELETE FROM DMD_PROP WHERE DMD_DOC_TYPE = 'SLC' AND DMD_DOC_NUM IN (SELECT DMD_DOC_NUM FROM DMD WHERE PROD_ID = 992771)",
                    "DELETE FROM DMD WHERE PROD_ID = 992771",
                    "DELETE FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM IN "
                    + "(SELECT SLC_NUM FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992771))",
                    "DELETE FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992771)",
                    "DELETE FROM PSC_DTL WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992771)",
                    "DELETE FROM PSC WHERE VENDEE_ID = 992771", "DELETE FROM XPL WHERE PROD_CLS_ID = 992771",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 992771", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992771",
                    "DELETE FROM PSA WHERE VENDEE_ID = 992771", "DELETE FROM VENDEE WHERE VENDEE_ID = 992771",
                    "DELETE FROM PARTNER WHERE PTNR_ID = 992771", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992771",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992771", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992771");
        }
    }

    /**
     * A contract of a box type (free size quantities allowed): two box lines of sizes M and L typed after New line,
     * the second with its boxes before its sizes. Each stands once in the box lines behind the grid, with its eigen
     * string and boxes, and the grid shows the two lines with their pieces a box. Saved, PSC_BXI holds each once (lines
     * 1 and 2), PSC_DTL the pieces M 7, L 8, the contract 15 pieces in 5 boxes of 150; reopened, the grid shows both.
     */
    @Test
    public void typedBoxLinesStandOnceEach() throws Exception {
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            // Seeds the box setup and opens a new contract of type T994931. The frame is stored in
            // frame[0] inside the helper, so dropBoxContract can close it even if a later step
            // fails.
            newBoxContract(frame);
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX"}, new int[] {1, 2, 3});
            typeBoxLine(frame[0], new String[] {"BOX", sizeCell("T9949M"), sizeCell("T9949L")}, new int[] {2, 2, 1});
            // The last line is still being edited; posting it commits it to the box lines before
            // they are read.
            onEdt(() -> {
                ((DataSet) field(frame[0], "bxiTdDataSet")).post();
                return null;
            });
            assertNull(shownMessage());
            assertEquals("994931=1|994932=2 3, 994931=2|994932=1 2", onEdt(() -> {
                StorageDataSet bxi = (StorageDataSet) field(frame[0], "bxiDataSet");
                StringBuilder lines = new StringBuilder();
                for (int i = 0; i < bxi.getRowCount(); i++) {
                    bxi.goToRow(i);
                    lines.append(i > 0 ? ", " : "").append(bxi.getString("EGN_STR")).append(' ')
                            .append(bxi.getBigDecimal("BOX").intValue());
                }
                return lines.toString();
            }));
            // On the grid side, QTY$SUM is the pieces in a box (1+2 = 3 and 2+1 = 3), shown beside
            // the boxes 3 and 2.
            assertEquals("3 3, 3 2", onEdt(() -> {
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                StringBuilder lines = new StringBuilder();
                for (int i = 0; i < grid.getRowCount(); i++) {
                    grid.goToRow(i);
                    lines.append(i > 0 ? ", " : "").append(grid.getBigDecimal("QTY$SUM").intValue()).append(' ')
                            .append(grid.getBigDecimal("BOX").intValue());
                }
                return lines.toString();
            }));
            // Save is queued with invokeLater rather than run through onEdt, so the test thread
            // goes on even while Save holds the event thread, for example with a message dialog
            // open.
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            // The pause lets the queued Save start before waitIdle is called.
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            // Save numbered the contract itself; it is found by the seeded vendee, which this test
            // gives only one contract.
            String num = value("SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994931");
            // Line numbers 1 and 2 follow typing order, and each line appears once with its eigen
            // string and boxes.
            assertEquals("1 994931=1|994932=2 3, 2 994931=2|994932=1 2", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', "
                    + "EGN_STR, ' ', ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', ') FROM PSC_BXI WHERE PSC_NUM = '" + num + "'"));
            // Pieces per size: M = 1x3 + 2x2 = 7 and L = 2x3 + 1x2 = 8.
            assertEquals("994931 7, 994932 8", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                    + "SEPARATOR ', ') FROM PSC_DTL WHERE PSC_NUM = '" + num + "'"));
            // Contract totals: 7 + 8 = 15 pieces, 3 + 2 = 5 boxes, and 15 x 10 = 150 at the seeded
            // class price.
            assertEquals("15 5 150", value("SELECT CONCAT(ROUND(TTL_QTY), ' ', ROUND(TTL_BOX), ' ', ROUND(TTL_VAL)) FROM PSC "
                    + "WHERE PSC_NUM = '" + num + "'"));
            // Refresh reloads the saved contract, so the grid must rebuild both lines (eigen
            // string, pieces a box and boxes) from what was stored.
            act(frame[0], "refreshAction", 500);
            waitIdle(frame[0]);
            assertEquals("994931=1|994932=2 3 3, 994931=2|994932=1 3 2", onEdt(() -> {
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                StringBuilder lines = new StringBuilder();
                for (int i = 0; i < grid.getRowCount(); i++) {
                    grid.goToRow(i);
                    lines.append(i > 0 ? ", " : "").append(grid.getString("EGN_STR")).append(' ')
                            .append(grid.getBigDecimal("QTY$SUM").intValue()).append(' ').append(grid.getBigDecimal("BOX").intValue());
                }
                return lines.toString();
            }));
        } finally {
            dropBoxContract(frame);
        }
    }

    /**
     * A box line (M 1 + L 2 x 3 boxes, at 10) given the price 20, then the discount 0.8: its final price is 16, its value
     * and the grid's total 144; saved, each piece line holds 20, 0.8 and 16, the contract 144.
     */
    @Test
    public void priceTypedOnABoxLine() throws Exception {
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            newBoxContract(frame);
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX"}, new int[] {1, 2, 3});
            // Price 20 times discount 0.8 gives a final price of 16. The line has 3 pieces a box
            // times 3 boxes = 9 pieces, and 9 x 16 = 144. As the only line, its value is the grid
            // total too.
            assertEquals("16 144 144", onEdt(() -> {
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                grid.setBigDecimal("UNIT_PRICE", BigDecimal.valueOf(20));
                grid.setBigDecimal("DISC_RATE", new BigDecimal("0.8"));
                grid.post();
                return grid.getBigDecimal("FNL_PRICE").intValue() + " " + grid.getBigDecimal("BOX_VAL").intValue() + " "
                        + grid.getBigDecimal("BOX_VAL_SUM").intValue();
            }));
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            String num = value("SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994931");
            // Each size's piece line carries the box line's price: M 1x3 = 3 and L 2x3 = 6 pieces,
            // both at 20 / 0.8 / 16. ROUND(DISC_RATE, 1) keeps 0.8 from being rounded to 1, and
            // the contract total 144 is read in the same query.
            assertEquals("20 0.8 16 3, 20 0.8 16 6 / 144", value("SELECT CONCAT(GROUP_CONCAT(CONCAT(ROUND(UNIT_PRICE), ' ', "
                    + "ROUND(DISC_RATE, 1), ' ', ROUND(FNL_PRICE), ' ', ROUND(QTY)) ORDER BY PROD_ID SEPARATOR ', '), ' / ', "
                    + "(SELECT ROUND(TTL_VAL) FROM PSC WHERE PSC_NUM = '" + num + "')) FROM PSC_DTL WHERE PSC_NUM = '" + num + "'"));
        } finally {
            dropBoxContract(frame);
        }
    }

    /**
     * Two box lines of one product (M 2 + L 1 x 3 boxes at 100 / 0.9, then M 1 + L 3 x 2 at the final price 95): their
     * pieces hold one price, so the price typed last is set on both; the grid shows 95 on line 1 and 1615, as saved.
     */
    @Test
    public void boxLinesOfOneProductShowOnePrice() throws Exception {
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            newBoxContract(frame);
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX", "UNIT_PRICE"},
                    new int[] {2, 1, 3, 100});
            onEdt(() -> {
                ((DataSet) field(frame[0], "bxiTdDataSet")).setBigDecimal("DISC_RATE", new BigDecimal("0.9"));
                return null;
            });
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX", "FNL_PRICE"},
                    new int[] {1, 3, 2, 95});
            assertEquals("95 1615", onEdt(() -> {
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                grid.post();
                grid.first();
                return grid.getBigDecimal("FNL_PRICE").intValue() + " " + grid.getBigDecimal("BOX_VAL_SUM").intValue();
            }));
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            // The saved contract total must agree with the grid's 1615.
            assertEquals("1615", value("SELECT ROUND(TTL_VAL) FROM PSC WHERE VENDEE_ID = 994931"));
        } finally {
            dropBoxContract(frame);
        }
    }

    /**
     * Two box lines of one class in two colours (M 1 + L 2 x 3 boxes at 100 / 0.9; M 1 + L 2 x 2 in the second colour at the
     * final price 95), saved and reopened: each line shows the prices of its pieces (90, 95; not the class's highest of
     * each price, 100 / 1 / 95), the grid 1380 as saved.
     */
    @Test
    public void reopenedBoxLinesShowTheirPiecesPrices() throws Exception {
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            newBoxContract(frame);
            // A second colour, T9949D, is added to the same class with its own M and L products,
            // 994935 and 994936. It is seeded after the screen is already open.
            sql("INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994935, 'T9949D', 'T9949D', 'F')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(994935, 'T994935M', 994931, 994935, 994931, '', 'F'), (994936, 'T994935L', 994931, 994935, 994932, '', 'F')");
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX", "UNIT_PRICE"},
                    new int[] {1, 2, 3, 100});
            act(frame[0], "bxiNewAction", 200);
            onEdt(() -> {
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                grid.setString("PROD_CLS_CODE", "T994931");
                grid.setBigDecimal("COLOR_ID", BigDecimal.valueOf(994935));
                grid.setString("COLOR_CODE", "T9949D");
                grid.setBigDecimal(sizeCell("T9949M"), BigDecimal.ONE);
                grid.setBigDecimal(sizeCell("T9949L"), BigDecimal.valueOf(2));
                grid.setBigDecimal("BOX", BigDecimal.valueOf(2));
                grid.setBigDecimal("FNL_PRICE", BigDecimal.valueOf(95));
                grid.post();
                grid.first();
                grid.setBigDecimal("DISC_RATE", new BigDecimal("0.9"));
                grid.post();
                return null;
            });
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            act(frame[0], "refreshAction", 500);
            waitIdle(frame[0]);
            assertEquals("90 95 1380 1380", onEdt(() -> {
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                grid.first();
                // Rounding through doubleValue makes a stored 90.00 and a computed 90 read alike.
                String first = Math.round(grid.getBigDecimal("FNL_PRICE").doubleValue()) + " ";
                grid.next();
                return first + Math.round(grid.getBigDecimal("FNL_PRICE").doubleValue()) + " "
                        + Math.round(grid.getBigDecimal("BOX_VAL_SUM").doubleValue()) + " "
                        + value("SELECT ROUND(TTL_VAL) FROM PSC WHERE VENDEE_ID = 994931");
            }));
        } finally {
            dropBoxContract(frame);
            // The second colour's products and the colour itself are dropped only after
            // dropBoxContract has removed the contract lines that use them.
            sql("DELETE FROM PRODUCT WHERE PROD_ID IN (994935, 994936)", "DELETE FROM COLOR WHERE COLOR_ID = 994935");
        }
    }

    /** A box line typed after another and not left before Save (M 2 + L 1 x 2 boxes) is saved as line 2, with its pieces. */
    @Test
    public void boxLineTypedLastIsSaved() throws Exception {
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            newBoxContract(frame);
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX"}, new int[] {1, 2, 3});
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX"}, new int[] {2, 1, 2});
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            String num = value("SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994931");
            assertEquals("1 994931=1|994932=2 3, 2 994931=2|994932=1 2 / 7 8", value("SELECT CONCAT(GROUP_CONCAT(CONCAT(LINE_NUM, "
                    + "' ', EGN_STR, ' ', ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', '), ' / ', (SELECT GROUP_CONCAT(ROUND(QTY) "
                    + "ORDER BY PROD_ID SEPARATOR ' ') FROM PSC_DTL WHERE PSC_NUM = '" + num + "')) FROM PSC_BXI WHERE PSC_NUM = '"
                    + num + "'"));
        } finally {
            dropBoxContract(frame);
        }
    }

    /**
     * A box line saved (M 1 + L 2 x 1 box), reopened and its boxes set to 2: Save turns on; saved, PSC_BXI holds the line at
     * 2 boxes, PSC_DTL one line per size, M 2, L 4.
     */
    @Test
    public void boxesEditedOnASavedLineTurnSaveOn() throws Exception {
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            newBoxContract(frame);
            // A single line: M 1 + L 2, one box.
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX"}, new int[] {1, 2, 1});
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            // The contract is reloaded from the database, so the edit that follows is made on a
            // saved row.
            act(frame[0], "refreshAction", 500);
            waitIdle(frame[0]);
            assertEquals("false true", onEdt(() -> {
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                // Save must be off on the freshly reloaded contract before anything is edited.
                boolean reopened = ((Action) field(frame[0], "saveAction")).isEnabled();
                grid.first();
                // Boxes go from 1 to 2 and the row is posted; Save must be on afterwards.
                grid.setBigDecimal("BOX", BigDecimal.valueOf(2));
                grid.post();
                return reopened + " " + ((Action) field(frame[0], "saveAction")).isEnabled();
            }));
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            String num = value("SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994931");
            // PSC_BXI keeps one line, now at 2 boxes, and the pieces double: M 1x2 = 2 and L 2x2 =
            // 4, one PSC_DTL row per size.
            assertEquals("2 / 2 4", value("SELECT CONCAT(GROUP_CONCAT(ROUND(BOX)), ' / ', (SELECT GROUP_CONCAT(ROUND(QTY) ORDER BY "
                    + "PROD_ID SEPARATOR ' ') FROM PSC_DTL WHERE PSC_NUM = '" + num + "')) FROM PSC_BXI WHERE PSC_NUM = '" + num + "'"));
        } finally {
            dropBoxContract(frame);
        }
    }

    /** A box line saved (M 1 + L 2 x 1 box), reopened and its boxes typed (2): Save turns on before the line is left. */
    @Test
    public void boxesTypedOnASavedLineTurnSaveOnAtOnce() throws Exception {
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            newBoxContract(frame);
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX"}, new int[] {1, 2, 1});
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            act(frame[0], "refreshAction", 500);
            waitIdle(frame[0]);
            assertEquals("false true", onEdt(() -> {
                boolean reopened = ((Action) field(frame[0], "saveAction")).isEnabled();
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                grid.first();
                // Unlike the previous test, nothing is posted here: Save must turn on as soon as
                // the cell changes.
                grid.setBigDecimal("BOX", BigDecimal.valueOf(2));
                return reopened + " " + ((Action) field(frame[0], "saveAction")).isEnabled();
            }));
        } finally {
            dropBoxContract(frame);
        }
    }

    /**
     * A box line of a class without a sales price: the class shows the code's message; the line goes on, M 1 + L 2 x 3
     * boxes of no value, then the final price 10 typed by hand, 90.
     */
    @Test
    public void boxLineOfAClassWithoutPriceTakesATypedPrice() throws Exception {
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            newBoxContract(frame);
            // The class's price row is deleted after the screen is open, so the class is picked
            // with no sales price.
            sql("DELETE FROM XPL WHERE PROD_CLS_ID = 994931");
            act(frame[0], "bxiNewAction", 200);
            assertEquals("No sales price found for product T994931. true 90", onEdt(() -> {
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                String shown = null;
                // Setting the class throws a DataSetException carrying the message. It is caught
                // so the line can go on being typed.
                try {
                    grid.setString("PROD_CLS_CODE", "T994931");
                } catch (com.borland.dx.dataset.DataSetException e) {
                    shown = e.getMessage();
                }
                grid.setBigDecimal("COLOR_ID", BigDecimal.valueOf(994931));
                grid.setString("COLOR_CODE", "T9949C");
                grid.setBigDecimal(sizeCell("T9949M"), BigDecimal.ONE);
                grid.setBigDecimal(sizeCell("T9949L"), BigDecimal.valueOf(2));
                grid.setBigDecimal("BOX", BigDecimal.valueOf(3));
                // With 3 pieces a box x 3 boxes and no price, BOX_VAL stays null rather than zero.
                boolean noValue = grid.isNull("BOX_VAL");
                // Once the final price of 10 is typed, the value is 9 pieces x 10 = 90.
                grid.setBigDecimal("FNL_PRICE", BigDecimal.TEN);
                return shown + " " + noValue + " " + grid.getBigDecimal("BOX_VAL").intValue();
            }));
        } finally {
            dropBoxContract(frame);
        }
    }

    /**
     * A saved contract of a box type with two box lines typed with their own sizes (no size assortment) and their piece
     * lines, opened: the box grid shows both lines with their sizes and boxes.
     */
    @Test
    public void savedBoxLinesShowWhenOpened() throws Exception {
        desktop();
        // Seeds a whole saved contract without using the screen: T994932 of type STD with
        // BXI_ENABLED set, two piece lines (M 7 and L 8 at 10), and two box lines with no SAT_ID,
        // so their sizes exist only in their eigen strings.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (994932, 'T994932', 'T994932', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994932, 1, 'T994932', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994932, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (994932, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (994932, 1, 'A', 'R')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994933, 'T9949M', 'T9949M', 'M', 'T9949', 'F'), (994934, 'T9949L', 'T9949L', 'L', 'T9949', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994932, 'T9949C', 'T9949C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (994932, 'T994932', 'T994932', 0, 'T9949', 'T', 'T', 'F', 'A', 'T')",
                "INSERT INTO PSC (PSC_NUM, VENDER_ID, VENDEE_ID, DOC_DATE, BXI_ENABLED, PROGRESS, CANCELLED, EFFECTIVE) VALUES "
                + "('T994932', 1, 994932, CURRENT_DATE, 'T', 'PG', 'F', 'F')",
                "INSERT INTO SLC (UNIT_ID, SLC_NUM, PSC_NUM, SLC_TYPE, SUSPENDED) VALUES (1, 'T994932', 'T994932', 'STD', 'F')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994933, 'T994932M', 994932, 994932, 994933, '', 'F'), (994934, 'T994932L', 994932, 994932, 994934, '', 'F')",
                "INSERT INTO PSC_DTL (PSC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL) VALUES "
                + "('T994932', 1, 994933, 7, 10, 1, 10, 0, 70), ('T994932', 2, 994934, 8, 10, 1, 10, 0, 80)",
                "INSERT INTO PSC_BXI (PSC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX) VALUES "
                + "('T994932', 1, 994932, 994932, '', '994933=1|994934=2', 3, 3), "
                + "('T994932', 2, 994932, 994932, '', '994933=2|994934=1', 3, 2)");
        // The caches are cleared after seeding and before launch, so the screen starts from the
        // newly seeded class and specs.
        BufferPool.clear();
        SpecHelper.clear();
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            frame[0] = launch(SalesContractFrame.class);
            waitIdle(frame[0]);
            // Refresh is expected to land on the seeded contract; the SLC_NUM at the head of the
            // asserted string checks that.
            act(frame[0], "refreshAction", 300);
            waitIdle(frame[0]);
            assertNull(shownMessage());
            // Each line is rebuilt from its eigen string: 1+2 = 3 and 2+1 = 3 pieces a box, with 3
            // and 2 boxes as stored.
            assertEquals("T994932: 994933=1|994934=2 3 3, 994933=2|994934=1 3 2", onEdt(() -> {
                DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
                StringBuilder lines = new StringBuilder(((DataSet) field(frame[0], "masterDataSet")).getString("SLC_NUM") + ": ");
                for (int i = 0; i < grid.getRowCount(); i++) {
                    grid.goToRow(i);
                    lines.append(i > 0 ? ", " : "").append(grid.getString("EGN_STR")).append(' ')
                            .append(grid.getBigDecimal("QTY$SUM").intValue()).append(' ').append(grid.getBigDecimal("BOX").intValue());
                }
                return lines.toString();
            }));
        } finally {
            if (frame[0] != null) {
                close(frame[0]);
            }
            sql("DELETE FROM PSC_BXI WHERE PSC_NUM = 'T994932'", "DELETE FROM PSC_DTL WHERE PSC_NUM = 'T994932'",
                    "DELETE FROM SLC WHERE PSC_NUM = 'T994932'", "DELETE FROM PSC WHERE PSC_NUM = 'T994932'",
                    "DELETE FROM PRODUCT WHERE PROD_ID IN (994933, 994934)", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994932",
                    "DELETE FROM COLOR WHERE COLOR_ID = 994932", "DELETE FROM SPEC WHERE SPEC_ID IN (994933, 994934)",
                    "DELETE FROM VENDEE WHERE VENDEE_ID = 994932", "DELETE FROM PARTNER WHERE PTNR_ID = 994932",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 994932", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 994932",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID = 994932");
        }
    }

    /**
     * A vendee, a contract type of boxes (free size quantities allowed) and a class of sizes M and L at 10; the screen
     * (frame[0]) on a new contract of that type for the vendee.
     */
    private static void newBoxContract(SalesContractFrame[] frame) throws Exception {
        desktop();
        // Seeds vendee 994931 and its agreement, a contract type T994931 copied from STD with
        // BXI_ENABLED set, and a sales contract type on it. It also adds sizes M (spec 994931) and
        // L (994932) of group T9949, colour T9949C, a class with one product per size, the class
        // price 10, and turns FREE_PRODUCT_BXI_ENABLED on. The INSERT ... SELECT needs the STD
        // type to exist.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (994931, 'T994931', 'T994931', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994931, 1, 'T994931', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994931, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (994931, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (994931, 1, 'A', 'R')",
                "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 994931)",
                "INSERT INTO PSC_TYPE (PSC_TYPE, DESCRIPTION, DR_DIFF_JGD, PRC_SITE, RQD_CTRL, EXBL_RATE, PS_STL_MTHD, PS_MFZ_SITE, "
                + "DPST_RATE, GM_RATE, BXI_ENABLED, BXI_ENABLED_ALT) SELECT 'T994931', 'T994931', DR_DIFF_JGD, PRC_SITE, RQD_CTRL, "
                + "EXBL_RATE, PS_STL_MTHD, PS_MFZ_SITE, DPST_RATE, GM_RATE, 'T', 'F' FROM PSC_TYPE WHERE PSC_TYPE = 'STD'",
                "INSERT INTO SLC_TYPE (SLC_TYPE, DESCRIPTION, PSC_TYPE, SL_BRDG_MODE, SL_BRDG_MODE_ALT, AF_REQD, AF_REQD_ALT, ACTIVE) "
                + "VALUES ('T994931', 'T994931', 'T994931', 'D', 'F', 'F', 'F', 'T')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994931, 'T9949M', 'T9949M', 'M', 'T9949', 'F'), (994932, 'T9949L', 'T9949L', 'L', 'T9949', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994931, 'T9949C', 'T9949C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (994931, 'T994931', 'T994931', 0, 'T9949', 'T', 'T', 'F', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994931, 'T994931M', 994931, 994931, 994931, '', 'F'), (994932, 'T994931L', 994931, 994931, 994932, '', 'F')",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                + "VALUES (994931, 'SP', 'R', 1, 0, 10, 1, 10, 'D')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
        // The parameter helper and caches are cleared after seeding and before launch, so the
        // screen reads the new rows and the parameter set just above.
        SysParameterHelper.clear();
        BufferPool.clear();
        SpecHelper.clear();
        frame[0] = launch(SalesContractFrame.class);
        waitIdle(frame[0]);
        // New is pressed, then the new type and the vendee are set; the caller types its lines
        // from here.
        act(frame[0], "newAction", 300);
        onEdt(() -> {
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            master.setString("SLC_TYPE", "T994931");
            master.setString("VENDEE_NUM", "T994931");
            return null;
        });
    }

    /** Closes the screen (frame[0]) and drops the contracts for the vendee and the seed of newBoxContract. */
    private static void dropBoxContract(SalesContractFrame[] frame) throws Exception {
        // frame[0] is null when newBoxContract failed before launch; the rows are dropped either
        // way.
        if (frame[0] != null) {
            close(frame[0]);
        }
        // Contracts are found by the vendee, and their box lines, piece lines and SLC rows are
        // removed before their PSC row.
        sql("DELETE FROM PSC_BXI WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994931)",
                "DELETE FROM PSC_DTL WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994931)",
                "DELETE FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994931)",
                "DELETE FROM PSC WHERE VENDEE_ID = 994931");
        // The parameter is set back to 'F' and the seed is removed, child rows before the class,
        // specs and types they name.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                "DELETE FROM XPL WHERE PROD_CLS_ID = 994931", "DELETE FROM PRODUCT WHERE PROD_ID IN (994931, 994932)",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994931", "DELETE FROM COLOR WHERE COLOR_ID = 994931",
                "DELETE FROM SPEC WHERE SPEC_ID IN (994931, 994932)", "DELETE FROM SLC_TYPE WHERE SLC_TYPE = 'T994931'",
                "DELETE FROM PSC_TYPE WHERE PSC_TYPE = 'T994931'", "DELETE FROM PSA WHERE VENDEE_ID = 994931",
                "DELETE FROM VENDEE WHERE VENDEE_ID = 994931", "DELETE FROM PARTNER WHERE PTNR_ID = 994931",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 994931", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 994931",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID = 994931");
        // The helper is cleared again, so later screens read the restored parameter.
        SysParameterHelper.clear();
    }

    /**
     * A contract of a box type, its class in one colour with the size assortments S1 (M 1 + L 2) and S2 (M 2 + L 1): the
     * quick input (S1 x 3 boxes, S2 x 2) and Select Box Items (another class of those sizes, its S1 to S4, a box each) add
     * lines that the box grid shows beside the imported ones; saved, PSC_BXI holds the lines once each with their eigen
     * strings and boxes, PSC_DTL the pieces of each class.
     */
    @Test
    public void quickInputAndSelectBoxItemsAddShownLines() throws Exception {
        desktop();
        // Seeds vendee 995381 with box type T995381, sizes M and L of group T99538, and
        // assortments S1 to S4 (M 1 L 2, M 2 L 1, M 3 L 1, M 1 L 3). It adds two single-colour
        // classes, 995381 and 995383, priced at 10. It also adds a checked purchase contract,
        // T995381P, with box lines S3 x 2 and S4 x 1 to import from.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (995381, 'T995381', 'T995381', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (995381, 1, 'T995381', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (995381, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (995381, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (995381, 1, 'A', 'R')",
                "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 995381)",
                "INSERT INTO PSC_TYPE (PSC_TYPE, DESCRIPTION, DR_DIFF_JGD, PRC_SITE, RQD_CTRL, EXBL_RATE, PS_STL_MTHD, PS_MFZ_SITE, "
                + "DPST_RATE, GM_RATE, BXI_ENABLED, BXI_ENABLED_ALT) SELECT 'T995381', 'T995381', DR_DIFF_JGD, PRC_SITE, RQD_CTRL, "
                + "EXBL_RATE, PS_STL_MTHD, PS_MFZ_SITE, DPST_RATE, GM_RATE, 'T', 'F' FROM PSC_TYPE WHERE PSC_TYPE = 'STD'",
                "INSERT INTO SLC_TYPE (SLC_TYPE, DESCRIPTION, PSC_TYPE, SL_BRDG_MODE, SL_BRDG_MODE_ALT, AF_REQD, AF_REQD_ALT, ACTIVE) "
                + "VALUES ('T995381', 'T995381', 'T995381', 'D', 'F', 'F', 'F', 'T')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(995381, 'T9953M', 'T9953M', 'M', 'T99538', 'F'), (995382, 'T9953L', 'T9953L', 'L', 'T99538', 'F')",
                "INSERT INTO SPEC_GRP (SPEC_GRP_ID, SPEC_GRP_NAME) VALUES ('T99538', 'T99538')",
                "INSERT INTO SAT (SAT_ID, SAT_NUM, SAT_NAME, EGN_STR, TTL_QTY, SPEC_GRP_ID) VALUES "
                + "(995381, 'S1', 'S1', '995381=1|995382=2', 3, 'T99538'), (995382, 'S2', 'S2', '995381=2|995382=1', 3, 'T99538'), "
                + "(995383, 'S3', 'S3', '995381=3|995382=1', 4, 'T99538'), (995384, 'S4', 'S4', '995381=1|995382=3', 4, 'T99538')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (995381, 'T9953C', 'T9953C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, COLOR_ID, MULTI_SPEC, "
                + "MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (995381, 'T995381', 'T995381', 0, 'T99538', 'F', 995381, 'T', "
                + "'F', '', 'A', 'T')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, COLOR_ID, MULTI_SPEC, "
                + "MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (995383, 'T995383', 'T995383', 0, 'T99538', 'F', 995381, 'T', "
                + "'F', '', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(995381, 'T995381M', 995381, 995381, 995381, '', 'F'), (995382, 'T995381L', 995381, 995381, 995382, '', 'F'), "
                + "(995383, 'T995383M', 995383, 995381, 995381, '', 'F'), (995384, 'T995383L', 995383, 995381, 995382, '', 'F')",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                + "VALUES (995381, 'SP', 'R', 1, 0, 10, 1, 10, 'D'), (995383, 'SP', 'R', 1, 0, 10, 1, 10, 'D')",
                "INSERT INTO PSC (PSC_NUM, VENDER_ID, VENDEE_ID, DOC_DATE, BXI_ENABLED, PROGRESS, CANCELLED, EFFECTIVE) VALUES "
                + "('T995381P', 995381, 1, CURRENT_DATE, 'T', 'CK', 'F', 'T')",
                "INSERT INTO PUC (PSC_NUM, UNIT_ID, PUC_NUM, PUC_TYPE, SUSPENDED) VALUES ('T995381P', 1, 'T995381P', 'STD', 'F')",
                "INSERT INTO PSC_DTL (PSC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL) VALUES "
                + "('T995381P', 1, 995381, 7, 10, 1, 10, 0, 70), ('T995381P', 2, 995382, 5, 10, 1, 10, 0, 50)",
                "INSERT INTO PSC_BXI (PSC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX) VALUES "
                + "('T995381P', 1, 995381, 995381, '', '995381=3|995382=1', 995383, 4, 2), "
                + "('T995381P', 2, 995381, 995381, '', '995381=1|995382=3', 995384, 4, 1)");
        BufferPool.clear();
        SpecHelper.clear();
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            frame[0] = launch(SalesContractFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "newAction", 300);
            // Type, vendee and source document are set first, and then the box input check box is
            // clicked on the event thread.
            onEdt(() -> {
                StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
                master.setString("SLC_TYPE", "T995381");
                master.setString("VENDEE_NUM", "T995381");
                master.setString("SRC_DOC_TYPE", "PUC");
                master.setString("SRC_DOC_NUM", "T995381P");
                ((javax.swing.JCheckBox) field(frame[0], "bxiInputCheckBox")).doClick();
                return null;
            });
            // Generating from the source imports its box lines S3 x 2 and S4 x 1 of class T995381.
            act(frame[0], "srcDocGenerateAction", 300);
            waitIdle(frame[0]);
            ProductBxiInputPanel input = (ProductBxiInputPanel) field(frame[0], "productBxiInputPanel");
            // Quick input adds S1 x 3 boxes and S2 x 2 boxes of the same class through the input
            // panel.
            inputBoxLine(input, "T995381", "S1", 3);
            inputBoxLine(input, "T995381", "S2", 2);
            assertNull(shownMessage());
            DataSet grid = (DataSet) field(frame[0], "bxiTdDataSet");
            String s1 = "995381=1|995382=2", s2 = "995381=2|995382=1", s3 = "995381=3|995382=1", s4 = "995381=1|995382=3";
            // The imported lines come first and the quick-input lines follow. Each shows its eigen
            // string, boxes and pieces a box: 4 for S3 and S4, 3 for S1 and S2.
            assertEquals(s3 + " 2 4, " + s4 + " 1 4, " + s1 + " 3 3, " + s2 + " 2 3", boxLines(grid));
            // Select Box Items is queued rather than awaited, since it opens a dialog that
            // selectBoxItems then works for class T995383.
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "bxiBatchAction")).actionPerformed(null));
            // Of another class: a line of a class, colour, edition and sizes the contract has is refused (issue 65).
            selectBoxItems("T995383");
            assertNull(shownMessage());
            // Four more lines must follow, one per assortment of class T995383 at a box each. None
            // is refused, because their class differs from the lines already there.
            assertEquals(s3 + " 2 4, " + s4 + " 1 4, " + s1 + " 3 3, " + s2 + " 2 3, " + s1 + " 1 3, " + s2 + " 1 3, " + s3
                    + " 1 4, " + s4 + " 1 4", boxLines(grid));
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            String num = value("SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 995381");
            // The eight lines are stored in grid order, each once, with the boxes shown.
            assertEquals(s3 + " 2, " + s4 + " 1, " + s1 + " 3, " + s2 + " 2, " + s1 + " 1, " + s2 + " 1, " + s3 + " 1, " + s4 + " 1", value("SELECT GROUP_CONCAT(CONCAT(EGN_STR, ' ', "
                    + "ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', ') FROM PSC_BXI WHERE PSC_NUM = '" + num + "'"));
            // Class 995381 gives M = 3x2 + 1x1 + 1x3 + 2x2 = 14 and L = 1x2 + 3x1 + 2x3 + 1x2 =
            // 13. Class 995383, at a box of each assortment, gives M = 1+2+3+1 = 7 and L = 2+1+1+3
            // = 7.
            assertEquals("995381 14, 995382 13, 995383 7, 995384 7", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) "
                    + "ORDER BY PROD_ID SEPARATOR ', ') FROM PSC_DTL WHERE PSC_NUM = '" + num + "'"));
        } finally {
            if (frame[0] != null) {
                close(frame[0]);
            }
            // The new contract goes before the source purchase contract, products before their
            // classes, and assortments before their spec group and specs.
            sql("DELETE FROM PSC_BXI WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 995381)",
                    "DELETE FROM PSC_DTL WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 995381)",
                    "DELETE FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 995381)",
                    "DELETE FROM PSC WHERE VENDEE_ID = 995381", "DELETE FROM XPL WHERE PROD_CLS_ID IN (995381, 995383)",
                    "DELETE FROM PSC_BXI WHERE PSC_NUM = 'T995381P'", "DELETE FROM PSC_DTL WHERE PSC_NUM = 'T995381P'",
                    "DELETE FROM PUC WHERE PSC_NUM = 'T995381P'", "DELETE FROM PSC WHERE PSC_NUM = 'T995381P'",
                    "DELETE FROM PRODUCT WHERE PROD_ID BETWEEN 995381 AND 995384",
                    "DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (995381, 995383)",
                    "DELETE FROM COLOR WHERE COLOR_ID = 995381", "DELETE FROM SAT WHERE SAT_ID BETWEEN 995381 AND 995384",
                    "DELETE FROM SPEC_GRP WHERE SPEC_GRP_ID = 'T99538'",
                    "DELETE FROM SPEC WHERE SPEC_ID IN (995381, 995382)", "DELETE FROM SLC_TYPE WHERE SLC_TYPE = 'T995381'",
                    "DELETE FROM PSC_TYPE WHERE PSC_TYPE = 'T995381'", "DELETE FROM PSA WHERE VENDEE_ID = 995381",
                    "DELETE FROM VENDEE WHERE VENDEE_ID = 995381", "DELETE FROM PARTNER WHERE PTNR_ID = 995381",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 995381", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 995381",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID = 995381");
        }
    }

    /**
     * Adjust on a checked contract opens a new contract on its base; with a line of 2 more it is saved as the
     * adjusting contract of the base, which Adjust is not offered on.
     */
    @Test
    public void adjustMakesTheAdjustingContract() throws Exception {
        // The test starts on checked contract T995421 holding 3 pieces; cleanUp closes the screen
        // and drops every contract it led to.
        SalesContractFrame frame = checkedContract();
        try {
            // On a checked contract both Adjust and its history are offered.
            assertTrue(((Action) field(frame, "adjustAction")).isEnabled());
            assertTrue(((Action) field(frame, "adjustHistoryAction")).isEnabled());
            // Adjust opens a new contract on the base, and the new detail line below adds 2 more
            // pieces of the same product.
            act(frame, "adjustAction", 500);
            act(frame, "detailNewAction", 500);
            onEdt(() -> {
                StorageDataSet detail = (StorageDataSet) field(frame, "detailDataSet");
                detail.setString("PROD_CODE", "T995421");
                detail.setBigDecimal("QTY", BigDecimal.valueOf(2));
                return null;
            });
            EventQueue.invokeLater(() -> ((Action) field(frame, "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // Only the new contract has a BASE_SLC_NUM. It must point at T995421 in both SLC and
            // PSC, and its total must be the 2 added, not 3 + 2.
            assertEquals("T995421 T995421 2", value("SELECT CONCAT(A.BASE_SLC_NUM, ' ', B.BASE_PSC_NUM, ' ', ROUND(B.TTL_QTY)) "
                    + "FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.BASE_SLC_NUM IS NOT NULL"));
            // Adjust is off on the adjusting contract the screen now holds.
            assertFalse(((Action) field(frame, "adjustAction")).isEnabled());
        } finally {
            cleanUp(frame);
        }
    }

    /** Turn to Purchase on a checked contract, vender T995422 chosen: the vender's purchase contract of its line. */
    @Test
    public void turnToPurchaseMakesThePurchaseContract() throws Exception {
        SalesContractFrame frame = checkedContract();
        try {
            assertTrue(((Action) field(frame, "turnToPurchaseAction")).isEnabled());
            // The action is queued because it opens the transfer dialog on the event thread.
            EventQueue.invokeLater(() -> ((Action) field(frame, "turnToPurchaseAction")).actionPerformed(null));
            SalesContractTransferDialog dialog = null;
            // Polls the open windows up to 100 times, 100 ms apart (about 10 s), for a showing
            // SalesContractTransferDialog. The sleep sits in the loop's update step, so it runs
            // only after a pass that found none.
            for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100)) {
                for (Window w : Window.getWindows()) {
                    dialog = w instanceof SalesContractTransferDialog && w.isShowing() ? (SalesContractTransferDialog) w : dialog;
                }
            }
            // The dialog is copied to an effectively final local so the lambdas can use it.
            SalesContractTransferDialog d = dialog;
            // The test waits on the dialog's field named worker before typing, and again after
            // Generate.
            idle(d, "worker");
            // Vender T995422 and progress CN are set on the dialog's master row, then Generate is
            // run in the same event-thread call.
            onEdt(() -> {
                ((DataSet) field(d, "masterDataSet")).setString("VENDER_NUM", "T995422");
                ((DataSet) field(d, "masterDataSet")).setString("PROGRESS", "CN");
                ((Action) field(d, "generateAction")).actionPerformed(null);
                return null;
            });
            idle(d, "worker");
            assertEquals("Done.", onEdt(() -> shownMessage()));
            // The purchase contract is found by its source document T995421. It must have progress
            // CN, vender 995422, and the 3 pieces at the vender's price of 7, so 3 x 7 = 21.
            assertEquals("CN 995422 3 21", value("SELECT CONCAT(B.PROGRESS, ' ', B.VENDER_ID, ' ', ROUND(B.TTL_QTY), ' ', "
                    + "ROUND(B.TTL_VAL)) FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.SRC_DOC_NUM = 'T995421'"));
        } finally {
            cleanUp(frame);
        }
    }

    /**
     * A checked contract offers Join Purchase only; joined, Quit and Finish; finished, Restart; restarted, Quit,
     * which takes it out of purchasing again, offering Join.
     */
    @Test
    public void checkedContractJoinsPurchase() throws Exception {
        SalesContractFrame frame = checkedContract();
        try {
            // At first only Join is on; the SLC row was seeded with PU_CTRL 'I'.
            assertEquals("join", purchaseActions(frame));
            for (String[] step : new String[][] {{"join", "P quit finish"}, {"finish", "F restart"}, {"restart", "P quit finish"},
                    {"quit", "I join"}}) {
                act(frame, step[0] + "PurchaseAction", 500);
                waitIdle(frame);
                assertEquals(step[1], value("SELECT PU_CTRL FROM SLC WHERE SLC_NUM = 'T995421'") + " " + purchaseActions(frame));
            }
        } finally {
            cleanUp(frame);
        }
    }

    /** The purchase actions on, by name. */
    private static String purchaseActions(SalesContractFrame frame) throws Exception {
        // Each enabled action appends " name" and the result is trimmed, for example "quit
        // finish", or an empty string when none is on. The order is always join, quit, finish,
        // restart.
        return onEdt(() -> {
            StringBuilder on = new StringBuilder();
            for (String a : new String[] {"join", "quit", "finish", "restart"}) {
                on.append(((Action) field(frame, a + "PurchaseAction")).isEnabled() ? " " + a : "");
            }
            return on.toString().trim();
        });
    }

    /** What a contract takes from its type. */
    private static final String TYPE = "PSC_TYPE, IMPL_BY_INS, BXI_ENABLED, IS_CMS, IS_SPOT, IS_SL_ITMD, IS_PU_ITMD, PLAN_CTRL, "
            + "SPL_ENABLED, PRC_SITE, RQD_CTRL, PUC_AUTO_GEN, PUC_AUTO_CHK, SLC_AUTO_GEN, SLC_AUTO_CHK, DR_DIFF_JGD, MULTI_IMPL, "
            + "PS_STL_MTHD, MFZ_ENABLED, GM_ENABLED, EXBL_RATE, PS_MFZ_SITE";

    /**
     * The screen on contract T995421 of vendee T995421, checked, 3 of product T995421 at 12; vender T995422 sells the
     * product at 7.
     */
    private static SalesContractFrame checkedContract() throws Exception {
        desktop();
        // Seeds vendee 995421 (agreement with vender 1 under 'R') and vender 995422 (agreement
        // with unit 1 under 'E'), and one product priced at 12 under 'R' and at 7 from vender
        // 995422. It then seeds contract T995421 already at CK. PSC copies the TYPE columns from
        // STD by naming the same list on both sides of INSERT ... SELECT, with totals 3 and 36,
        // its SLC row has PU_CTRL 'I', and its one line is 3 x 12 = 36.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES "
                + "(995421, 'T995421', 'T995421', 'A', 1), (995422, 'T995422', 'T995422', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (995421, 1, 'T995421', 'F'), "
                + "(995422, 1, 'T995422', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (995421, 1, 'VE'), (995422, 1, 'VD')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (995421, 1, 'A'), (995422, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (995421, 1, 'A', 'R')",
                "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS, PSA_CTLR) VALUES (995422, 1, 'A', 'E')",
                "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 995421), ('E', 995422, 1)",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (995421, 'T995421', 'T995421', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (995421, 'T995421', 995421, 'F')",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                + "VALUES (995421, 'SP', 'R', 1, 0, 12, 1, 12, 'D'), (995421, 'SP', 'E', 995422, 1, 7, 1, 7, 'D')",
                "INSERT INTO PSC (PSC_NUM, VENDER_ID, VENDEE_ID, DOC_DATE, PROGRESS, CANCELLED, EFFECTIVE, RENEWED, TTL_QTY, TTL_VAL, "
                + TYPE + ") SELECT 'T995421', 1, 995421, CURRENT_DATE, 'CK', 'F', 'T', 'F', 3, 36, " + TYPE
                + " FROM PSC_TYPE WHERE PSC_TYPE = 'STD'",
                "INSERT INTO SLC (UNIT_ID, SLC_NUM, PSC_NUM, SLC_TYPE, SUSPENDED, PU_CTRL, PU_FWDD, SL_BRDG_MODE, AF_REQD, AF_BND) "
                + "VALUES (1, 'T995421', 'T995421', 'STD', 'F', 'I', 'F', 'D', 'F', 'F')",
                "INSERT INTO PSC_DTL (PSC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL) VALUES "
                + "('T995421', 1, 995421, 3, 12, 1, 12, 0, 36)");
        SalesContractFrame frame = launch(SalesContractFrame.class);
        waitIdle(frame);
        // Refresh is expected to land on T995421; the assertion stops the caller if it shows any
        // other contract.
        act(frame, "refreshAction", 300);
        waitIdle(frame);
        assertEquals("T995421", onEdt(() -> ((DataSet) field(frame, "masterDataSet")).getString("SLC_NUM")));
        return frame;
    }

    /**
     * Closes the screen, then drops every contract of vendee 995421 or vender 995422. That covers
     * the seeded contract, any adjusting contract and any purchase contract made from it, and then
     * the seed.
     */
    private static void cleanUp(SalesContractFrame frame) throws Exception {
        close(frame);
        // The subquery is shared by the four contract deletes; PSC is deleted last of them,
        // because the subquery reads it.
        String contracts = "(SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 995421 OR VENDER_ID = 995422)";
        sql("DELETE FROM PSC_DTL WHERE PSC_NUM IN " + contracts, "DELETE FROM SLC WHERE PSC_NUM IN " + contracts,
                "DELETE FROM PUC WHERE PSC_NUM IN " + contracts, "DELETE FROM PSC WHERE PSC_NUM IN " + contracts,
                "DELETE FROM XPL WHERE PROD_CLS_ID = 995421", "DELETE FROM PRODUCT WHERE PROD_ID = 995421",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 995421", "DELETE FROM PSA WHERE VENDEE_ID = 995421 OR VENDER_ID = 995422",
                "DELETE FROM VENDEE WHERE VENDEE_ID = 995421", "DELETE FROM VENDER WHERE VENDER_ID = 995422",
                "DELETE FROM PARTNER WHERE PTNR_ID IN (995421, 995422)", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (995421, 995422)",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (995421, 995422)", "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (995421, 995422)");
    }

    /**
     * A saved box contract (two lines of one class typed by sizes, M 1 + L 2 x 3 and M 2 + L 1 x 2, and one of the assortment
     * S1, M 2 + L 2 x 1), confirmed and checked: its box demand stands in DMD_BXI line by line as expected bound boxes.
     */
    @Test
    public void checkedBoxContractRegistersItsBoxDemand() throws Exception {
        desktop();
        // Seeds contract T996101 at PG. BXI_ENABLED is set to T by an UPDATE after the TYPE copy
        // from STD. It has three box lines: two without an assortment (M 1 + L 2 x 3 and M 2 + L 1
        // x 2) and one of assortment 996101 (M 2 + L 2 x 1).
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (996101, 'T996101', 'T996101', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (996101, 1, 'T996101', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (996101, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (996101, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (996101, 1, 'A', 'R')",
                "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 996101)",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(996101, 'T9961M', 'T9961M', 'M', 'T9961', 'F'), (996102, 'T9961L', 'T9961L', 'L', 'T9961', 'F')",
                "INSERT INTO SAT (SAT_ID, SAT_NUM, SAT_NAME, EGN_STR, TTL_QTY, SPEC_GRP_ID) VALUES "
                + "(996101, 'T9961S', 'T9961S', '996101=2|996102=2', 4, 'T9961')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (996101, 'T9961C', 'T9961C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (996101, 'T996101', 'T996101', 0, 'T9961', 'T', 'T', 'F', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(996101, 'T996101M', 996101, 996101, 996101, '', 'F'), (996102, 'T996101L', 996101, 996101, 996102, '', 'F')",
                "INSERT INTO PSC (PSC_NUM, VENDER_ID, VENDEE_ID, DOC_DATE, PROGRESS, CANCELLED, EFFECTIVE, RENEWED, TTL_QTY, TTL_VAL, "
                + TYPE + ") SELECT 'T996101', 1, 996101, CURRENT_DATE, 'PG', 'F', 'F', 'F', 21, 210, " + TYPE
                + " FROM PSC_TYPE WHERE PSC_TYPE = 'STD'", "UPDATE PSC SET BXI_ENABLED = 'T' WHERE PSC_NUM = 'T996101'",
                "INSERT INTO SLC (UNIT_ID, SLC_NUM, PSC_NUM, SLC_TYPE, SUSPENDED, PU_CTRL, PU_FWDD, SL_BRDG_MODE, AF_REQD, AF_BND) "
                + "VALUES (1, 'T996101', 'T996101', 'STD', 'F', 'I', 'F', 'D', 'F', 'F')",
                "INSERT INTO PSC_DTL (PSC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL) VALUES "
                + "('T996101', 1, 996101, 9, 10, 1, 10, 0, 90), ('T996101', 2, 996102, 12, 10, 1, 10, 0, 120)",
                "INSERT INTO PSC_BXI (PSC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX) VALUES "
                + "('T996101', 1, 996101, 996101, '', '996101=1|996102=2', NULL, 3, 3), "
                + "('T996101', 2, 996101, 996101, '', '996101=2|996102=1', NULL, 3, 2), "
                + "('T996101', 3, 996101, 996101, '', '996101=2|996102=2', 996101, 4, 1)");
        BufferPool.clear();
        SpecHelper.clear();
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            frame[0] = launch(SalesContractFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "refreshAction", 300);
            waitIdle(frame[0]);
            // Confirm and then Check run from the seeded PG, each awaited before the next.
            act(frame[0], "confirmAction", 500);
            waitIdle(frame[0]);
            act(frame[0], "checkAction", 500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            // DMD_BXI rows are ordered by eigen string. COALESCE shows a null SAT_ID as '-', and
            // EXPD_BND_BOX must carry each line's boxes: 3, 2 and 1.
            assertEquals("996101=1|996102=2 - 3, 996101=2|996102=1 - 2, 996101=2|996102=2 996101 1", value("SELECT GROUP_CONCAT("
                    + "CONCAT(EGN_STR, ' ', COALESCE(SAT_ID, '-'), ' ', ROUND(EXPD_BND_BOX)) ORDER BY EGN_STR SEPARATOR ', ') FROM "
                    + "DMD_BXI WHERE DMD_DOC_TYPE = 'SLC' AND DMD_DOC_NUM = 'T996101'"));
        } finally {
            if (frame[0] != null) {
                close(frame[0]);
            }
            // Box demand, demand properties and delivery tasks are removed first, then the
            // contract lines, the contract and the seed.
            sql("DELETE FROM DMD_BXI WHERE DMD_DOC_NUM = 'T996101'", "DELETE FROM DMD_PROP WHERE DMD_DOC_NUM = 'T996101'",
                    "DELETE FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM = 'T996101'",
                    "DELETE FROM PSC_BXI WHERE PSC_NUM = 'T996101'", "DELETE FROM PSC_DTL WHERE PSC_NUM = 'T996101'",
                    "DELETE FROM SLC WHERE PSC_NUM = 'T996101'", "DELETE FROM PSC WHERE PSC_NUM = 'T996101'",
                    "DELETE FROM PRODUCT WHERE PROD_ID IN (996101, 996102)", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 996101",
                    "DELETE FROM COLOR WHERE COLOR_ID = 996101", "DELETE FROM SAT WHERE SAT_ID = 996101",
                    "DELETE FROM SPEC WHERE SPEC_ID IN (996101, 996102)", "DELETE FROM PSA WHERE VENDEE_ID = 996101",
                    "DELETE FROM VENDEE WHERE VENDEE_ID = 996101", "DELETE FROM PARTNER WHERE PTNR_ID = 996101",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 996101", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 996101",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID = 996101");
        }
    }

    /**
     * A product typed on a second line of the contract (issue 65): Save refuses the line with a message naming the
     * product, and the screen goes on; the line changed to another product, the contract is saved with one line each.
     */
    @Test
    public void secondLineOfAProductIsRefused() throws Exception {
        desktop();
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (996571, 'T996571', 'T996571', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (996571, 1, 'T996571', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (996571, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (996571, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (996571, 1, 'A', 'R')",
                "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 996571)",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (996571, 'T996571', 'T996571', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (996571, 'T996571A', 996571, 'F'), "
                + "(996572, 'T996571B', 996571, 'F')",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                + "VALUES (996571, 'SP', 'R', 1, 0, 12, 1, 12, 'D')");
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            frame[0] = launch(SalesContractFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "newAction", 300);
            StorageDataSet detail = (StorageDataSet) field(frame[0], "detailDataSet");
            onEdt(() -> {
                StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
                master.setString("SLC_TYPE", "STD");
                master.setString("VENDEE_NUM", "T996571");
                return null;
            });
            // Adds two lines of the same product T996571A, with 3 and then 2 pieces; qty is a
            // fresh variable on each pass, so the lambda can read it.
            for (int qty : new int[] {3, 2}) {
                act(frame[0], "detailNewAction", 300);
                onEdt(() -> {
                    detail.setString("PROD_CODE", "T996571A");
                    detail.setBigDecimal("QTY", BigDecimal.valueOf(qty));
                    return null;
                });
            }
            // There is no waitIdle here: Save is expected to stop on a message, which is read
            // after the pause.
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            String message = onEdt(() -> shownMessage());
            // The message must name the product; assertTrue reports the message itself on failure.
            assertTrue(message, message != null && message.contains("T996571A already exists"));
            onEdt(() -> {
                // The message dialog is disposed, and the current detail row, the second line, is
                // changed to product B.
                disposeDialogs();
                detail.setString("PROD_CODE", "T996571B");
                return null;
            });
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            // One line each: A with 3 pieces and B with 2.
            assertEquals("996571 3, 996572 2", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                    + "SEPARATOR ', ') FROM PSC_DTL WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 996571)"));
        } finally {
            if (frame[0] != null) {
                close(frame[0]);
            }
            sql("DELETE FROM PSC_DTL WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 996571)",
                    "DELETE FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 996571)",
                    "DELETE FROM PSC WHERE VENDEE_ID = 996571", "DELETE FROM XPL WHERE PROD_CLS_ID = 996571",
                    "DELETE FROM PRODUCT WHERE PROD_ID IN (996571, 996572)", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 996571",
                    "DELETE FROM PSA WHERE VENDEE_ID = 996571", "DELETE FROM VENDEE WHERE VENDEE_ID = 996571",
                    "DELETE FROM PARTNER WHERE PTNR_ID = 996571", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 996571",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 996571", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 996571");
        }
    }

    /**
     * Box lines of one class and colour (issue 65): M 1, then M 1 + L 2 typed size by size on the next line, are taken; a
     * third line of M 1 again is refused at Save with a message, and the screen goes on: the line changed to M 1 + L 3,
     * the contract is saved with the three lines.
     */
    @Test
    public void secondBoxLineOfTheSameSizesIsRefused() throws Exception {
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            newBoxContract(frame);
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), "BOX"}, new int[] {1, 1});
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), sizeCell("T9949L"), "BOX"}, new int[] {1, 2, 1});
            typeBoxLine(frame[0], new String[] {sizeCell("T9949M"), "BOX"}, new int[] {1, 2});
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            String message = onEdt(() -> shownMessage());
            // The refusal names the repeated eigen string.
            assertTrue(message, message != null && message.contains("994931=1 already exists"));
            onEdt(() -> {
                disposeDialogs();
                ((DataSet) field(frame[0], "bxiTdDataSet")).setBigDecimal(sizeCell("T9949L"), BigDecimal.valueOf(3));
                return null;
            });
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("1 994931=1 1, 2 994931=1|994932=2 1, 3 994931=1|994932=3 2", value("SELECT GROUP_CONCAT(CONCAT("
                    + "LINE_NUM, ' ', EGN_STR, ' ', ROUND(BOX)) ORDER BY LINE_NUM SEPARATOR ', ') FROM PSC_BXI WHERE PSC_NUM IN "
                    + "(SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994931)"));
        } finally {
            dropBoxContract(frame);
        }
    }

    /** New line on the box grid, then the class, its colour and the given cells in that order. */
    private static void typeBoxLine(SalesContractFrame frame, String[] columns, int[] values) throws Exception {
        // The New line action is queued with invokeLater, followed by a fixed pause before the
        // cells are set.
        EventQueue.invokeLater(() -> ((Action) field(frame, "bxiNewAction")).actionPerformed(null));
        Thread.sleep(200);
        // A message at this point could only come from the New line action.
        assertNull(onEdt(() -> shownMessage()));
        onEdt(() -> {
            DataSet grid = (DataSet) field(frame, "bxiTdDataSet");
            // The class is set before the colour and the size cells, in the order a user types
            // them.
            grid.setString("PROD_CLS_CODE", "T994931");
            // The colour picked from the cell's list: its id, then its code.
            grid.setBigDecimal("COLOR_ID", BigDecimal.valueOf(994931));
            grid.setString("COLOR_CODE", "T9949C");
            // Columns and values are paired by index; extra values are ignored, and too few values
            // throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < columns.length; i++) {
                grid.setBigDecimal(columns[i], BigDecimal.valueOf(values[i]));
            }
            return null;
        });
    }
}
