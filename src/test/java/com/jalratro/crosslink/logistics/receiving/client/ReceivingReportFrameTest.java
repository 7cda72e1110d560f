/*
 * Tests the receiving report screen against a live database, seeding rows under fixed test keys
 * and driving the screen through its named actions and data sets. Each test first clears those
 * keys, inserts the records it needs, clears three helper caches, opens the screen and then acts
 * on it. The last two tests also read the tables back. The results are checked through the message
 * shown after posting and saving, through the text of a grid, or through a query on the saved
 * rows. The private newReport helper builds a shared base receipt for the last three tests and
 * accepts extra statements that change it per test.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.boxLines;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sizeCell;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The receiving report screen, as SA: a saved report with a box line of free sizes reopens (box mode); a typed piece line
 * and a typed box line of a class without a sales date are saved.
 */
public class ReceivingReportFrameTest {
    /**
     * Runs once after the class and also at the start of every test, so a run that stopped halfway
     * leaves nothing that clashes with the fixed keys inserted next. Child rows are removed before
     * the rows they name, and the FREE_PRODUCT_BXI_ENABLED parameter that some tests set to 'T' is
     * put back to 'F'.
     */
    @AfterClass
    public static void cleanUp() throws Exception {
        // Rows tied to the T994701 receipt are found through GRN_NUM, because the report number is
        // assigned when the screen saves and the test never learns it.
        sql("DELETE FROM RCR_BXI_PROC WHERE RCR_NUM = 'T994981'", "DELETE FROM RCR_BXI WHERE RCR_NUM = 'T994981'",
                "DELETE FROM RCR_DTL WHERE RCR_NUM = 'T994981'", "DELETE FROM RCR WHERE RCR_NUM = 'T994981'",
                "DELETE FROM STB WHERE STB_NUM = 'T994981'", "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 994981",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994981", "DELETE FROM SPEC WHERE SPEC_ID IN (994981, 994982)",
                "DELETE FROM COLOR WHERE COLOR_ID = 994981",
                "DELETE FROM RCR_DTL_PROC WHERE RCR_NUM IN (SELECT RCR_NUM FROM RCR WHERE GRN_NUM = 'T994701')",
                "DELETE FROM RCR_BXI_PROC WHERE RCR_NUM IN (SELECT RCR_NUM FROM RCR WHERE GRN_NUM = 'T994701')",
                "DELETE FROM RCR_BXI WHERE RCR_NUM IN (SELECT RCR_NUM FROM RCR WHERE GRN_NUM = 'T994701')",
                "DELETE FROM RCR_BOX WHERE RCR_NUM IN (SELECT RCR_NUM FROM RCR WHERE GRN_NUM = 'T994701')",
                "DELETE FROM BOX_DTL WHERE BOX_CODE LIKE 'T99470B_'", "DELETE FROM BOX WHERE BOX_CODE LIKE 'T99470B_'",
                "DELETE FROM STB_BXI WHERE STB_NUM = 'T994701'",
                "DELETE FROM RCR_DTL WHERE RCR_NUM IN (SELECT RCR_NUM FROM RCR WHERE GRN_NUM = 'T994701')",
                "DELETE FROM RCR WHERE GRN_NUM = 'T994701'", "DELETE FROM GRN WHERE GRN_NUM = 'T994701'",
                "DELETE FROM STB WHERE STB_NUM = 'T994701'", "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 994701",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994701", "DELETE FROM SPEC WHERE SPEC_ID = 994701",
                "DELETE FROM COLOR WHERE COLOR_ID = 994701", "DELETE FROM WAREH WHERE WAREH_ID = 994701",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 994701", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 994701",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID = 994701",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
        // The same three clear calls follow every change of rows in this class, so the next screen
        // opened does not start from values held from before the change.
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
    }

    /**
     * A report on a box-mode receipt holding the box line M 1 + L 2 (no size assortment) x 2 boxes received, accepted in
     * one processing item, and its pieces, opened from the list: both box grids load, the processing grid shows the line,
     * no message.
     */
    @Test
    public void savedBoxLineOfFreeSizesReopens() throws Exception {
        // Cleaning first lets this test run on its own, without relying on the class-level
        // clean-up of an earlier run.
        cleanUp();
        // Worked numbers for the seed: the box line holds M 1 and L 2, so its unit quantity is 1 +
        // 2 = 3. Two boxes give 3 x 2 = 6 for both received and accepted totals. The piece lines
        // are M 1 x 2 = 2 and L 2 x 2 = 4, and the one processing item accepts both boxes.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994981, 'T99498M', 'T99498M', 'M', 'T99498', 'F'), (994982, 'T99498L', 'T99498L', 'L', 'T99498', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994981, 'T99498C', 'T99498C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994981, 'T994981', 'T994981', 'T', 0, "
                + "'T99498', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994981, 'T994981M', 994981, 994981, 994981, 'E1', 'F'), (994982, 'T994981L', 994981, 994981, 994982, 'E1', 'F')",
                "INSERT INTO STB (UNIT_ID, STB_NUM, DOC_DATE, BXI_ENABLED, EFFECTIVE) VALUES (1, 'T994981', CURRENT_DATE, 'T', 'T')",
                "INSERT INTO RCR (UNIT_ID, RCR_NUM, DOC_DATE, GRN_NUM, TTL_RCV_QTY, TTL_RCV_BOX, TTL_ACPT_QTY, TTL_ACPT_BOX, OPR_ID, "
                + "OP_TIME, PROGRESS, SUSPENDED) VALUES (1, 'T994981', CURRENT_DATE, 'T994981', 6, 2, 6, 2, 1, NOW(), 'ED', 'F')",
                "INSERT INTO RCR_DTL (UNIT_ID, RCR_NUM, LINE_NUM, ROW_NUM, PROD_ID, RCV_QTY, ACPT_QTY) VALUES "
                + "(1, 'T994981', 1, 1, 994981, 2, 2), (1, 'T994981', 2, 2, 994982, 4, 4)",
                "INSERT INTO RCR_BXI (UNIT_ID, RCR_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, RCV_BOX, ACPT_BOX) "
                + "VALUES (1, 'T994981', 1, 994981, 994981, 'E1', '994981=1|994982=2', 3, 2, 2)",
                "INSERT INTO RCR_BXI_PROC (UNIT_ID, RCR_NUM, LINE_NUM, ITEM_NUM, ACCEPTED, BOX) VALUES (1, 'T994981', 1, 1, 'T', 2)");
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
        // The desktop must exist before launch opens the screen inside it.
        desktop();
        ReceivingReportFrame frame = launch(ReceivingReportFrame.class);
        try {
            waitIdle(frame);
            // Refresh fills the master list so that the seeded report can be found in it.
            act(frame, "refreshAction", 300);
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            // Moving the master cursor to the seeded report is the step that opens it. The locate
            // runs on the event thread because the data set belongs to a live Swing screen.
            onEdt(() -> {
                DataRow key = new DataRow(master, "RCR_NUM");
                key.setString("RCR_NUM", "T994981");
                return master.locate(key, Locate.FIRST);
            });
            waitIdle(frame);
            // A null result means no message was on screen after the report loaded.
            assertNull(onEdt(() -> shownMessage()));
            // The expected text is built from the seeded values: the EGN_STR of the line, its 2
            // boxes and its unit quantity 3.
            assertEquals("994981=1|994982=2 2 3", boxLines((DataSet) field(frame, "bxiProcTdDataSet")));
        } finally {
            // Closing in finally keeps a failed assertion from leaving the screen open for the
            // next test.
            close(frame);
        }
    }

    /**
     * A piece line of a class without a sales date (PROD_CLS.SALES_DATE is nullable and none is seeded) typed on a new
     * report on a receipt awaiting acceptance, 2 received, saved: no message, RCR_DTL holds the line, 2 received and
     * accepted.
     */
    @Test
    public void typedLineOfClassWithoutSalesDateIsSaved() throws Exception {
        // newReport leaves a new, unsaved report already tied to the T994701 receipt.
        ReceivingReportFrame frame = newReport();
        try {
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            // The new-line action must run before the fields are set, so that the values land on a
            // fresh row rather than overwriting the current one.
            act(frame, "detailNewAction", 300);
            onEdt(() -> {
                detail.setString("PROD_CODE", "T994701M");
                detail.setBigDecimal("RCV_QTY", new BigDecimal(2));
                // Posting the row is what runs the screen's checks on the class that has no sales
                // date; the next line asserts that none of them raised a message.
                detail.post();
                return null;
            });
            assertNull(onEdt(() -> shownMessage()));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // Only 2 received was typed, yet 2 accepted is expected, so the save must fill the
            // accepted quantity from the received one. ROUND strips the decimal places so the text
            // compares as "994701 2 2".
            assertEquals("994701 2 2", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(RCV_QTY), ' ', ROUND(ACPT_QTY))) "
                    + "FROM RCR_DTL WHERE RCR_NUM IN (SELECT RCR_NUM FROM RCR WHERE GRN_NUM = 'T994701')"));
        } finally {
            close(frame);
        }
    }

    /**
     * A box line of a class without a sales date typed on the box grid of a new report on a receipt of box lines (M 2 x 3
     * boxes awaiting acceptance): New line, the class (its one colour taken), M 2, 3 boxes received and accepted, saved: no
     * message, RCR_BXI holds the line.
     */
    @Test
    public void typedBoxLineOfClassWithoutSalesDateIsSaved() throws Exception {
        // These extra statements turn the base receipt into one of box lines: the parameter and
        // BXI_ENABLED are set to 'T', and one STB_BXI line carries size M 2 per box for 3 boxes.
        ReceivingReportFrame frame = newReport(
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                "UPDATE STB SET BXI_ENABLED = 'T' WHERE STB_NUM = 'T994701'",
                "INSERT INTO STB_BXI (UNIT_ID, STB_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX) VALUES "
                + "(1, 'T994701', 1, 994701, 994701, 'E1', '994701=2', 2, 3)");
        try {
            DataSet box = (DataSet) field(frame, "bxiTdDataSet");
            act(frame, "bxiNewAction", 300);
            onEdt(() -> {
                box.setString("PROD_CLS_CODE", "T994701");
                // sizeCell turns the spec code of size M into the name of the grid column that
                // holds its per-box count.
                box.setBigDecimal(sizeCell("T99470M"), new BigDecimal(2));
                box.setBigDecimal("RCV_BOX", new BigDecimal(3));
                box.setBigDecimal("ACPT_BOX", new BigDecimal(3));
                box.post();
                return null;
            });
            assertNull(onEdt(() -> shownMessage()));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // Expected: class 994701, size string 994701=2, and 3 boxes both received and
            // accepted.
            assertEquals("994701 994701=2 3 3", value("SELECT GROUP_CONCAT(CONCAT(PROD_CLS_ID, ' ', EGN_STR, ' ', ROUND(RCV_BOX), "
                    + "' ', ROUND(ACPT_BOX))) FROM RCR_BXI WHERE RCR_NUM IN (SELECT RCR_NUM FROM RCR WHERE GRN_NUM = 'T994701')"));
        } finally {
            close(frame);
        }
    }

    /**
     * Box T99470B1 (M 3) on line 1 of the box tab and again on line 2: refused, the pieces stay M 3; line 2 given T99470B2
     * (M 2), then T99470B1 again: refused, and Delete line takes out B2 alone; saved: RCR_DTL holds 3 received, RCR_BOX
     * one box.
     */
    @Test
    public void boxTypedTwiceIsRefusedAndAddsNoPieces() throws Exception {
        // Two boxes of the one product: B1 holds 3 pieces and B2 holds 2. They let a repeated code
        // be told apart from a new one by the piece total.
        ReceivingReportFrame frame = newReport("INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, COLOR_ID, EDITION, TTL_QTY, BXI_ENABLED, "
                + "EFFECTIVE) VALUES ('T99470B1', 994701, 994701, 'E1', 3, 'F', 'T'), ('T99470B2', 994701, 994701, 'E1', 2, 'F', 'T')",
                "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, ROW_NUM, PROD_ID, QTY) VALUES ('T99470B1', 1, 1, 994701, 3), "
                + "('T99470B2', 1, 1, 994701, 2)");
        try {
            DataSet box = (DataSet) field(frame, "boxDataSet");
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            // This is the exact message the screen must show when a box code is typed a second
            // time.
            String refused = "Box code T99470B1 already exists.";
            act(frame, "boxNewAction", 300);
            // As the assertions use it, postBox returns the message shown on posting, or null when
            // the box was taken.
            assertNull(GoodsReceiptNoteFrameTest.postBox(box, "T99470B1"));
            act(frame, "boxNewAction", 300);
            // The second B1 is refused and the piece lines still read "3", so the refused box
            // added nothing.
            assertEquals(refused + " 3", GoodsReceiptNoteFrameTest.postBox(box, "T99470B1") + " " + pieces(detail));
            assertNull(GoodsReceiptNoteFrameTest.postBox(box, "T99470B2"));
            assertEquals(refused, GoodsReceiptNoteFrameTest.postBox(box, "T99470B1"));
            // If Delete line had removed B1 as well, no pieces would remain. "3" therefore shows
            // that only B2's 2 pieces left with it.
            act(frame, "boxDeleteAction", 300);
            assertEquals("3", pieces(detail));
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // The expected "3 1" reads as piece quantities 3, then a count of 1 RCR_BOX row for
            // the saved report, grouped per report number.
            assertEquals("3 1", value("SELECT CONCAT(GROUP_CONCAT(ROUND(RCV_QTY)), ' ', (SELECT COUNT(*) FROM RCR_BOX B WHERE "
                    + "B.RCR_NUM = D.RCR_NUM)) FROM RCR_DTL D WHERE RCR_NUM IN (SELECT RCR_NUM FROM RCR WHERE GRN_NUM = 'T994701') "
                    + "GROUP BY RCR_NUM"));
        } finally {
            close(frame);
        }
    }

    /** The received quantities of the piece lines. */
    private static String pieces(DataSet detail) throws Exception {
        // The walk moves the detail cursor, so the current row afterwards is the last row. Rows
        // are joined with ", ", so two lines would read "3, 2".
        return onEdt(() -> {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < detail.getRowCount(); i++) {
                detail.goToRow(i);
                b.append(i == 0 ? "" : ", ").append(detail.getBigDecimal("RCV_QTY").intValue());
            }
            return b.toString();
        });
    }

    /**
     * A warehouse, the class T994701 of one product (size M, one colour) with no sales date, a receipt to it awaiting
     * acceptance, then the statements given; the receiving report screen with a new report on that receipt.
     */
    private static ReceivingReportFrame newReport(String... seed) throws Exception {
        // Builds the base data: a warehouse unit, a class with one size M product and one colour,
        // and a receipt awaiting acceptance with box lines disabled.
        cleanUp();
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994701, 'T994701', 'T994701', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994701, 1, 'T994701', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994701, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED) VALUES (994701, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994701, 'T99470M', 'T99470M', 'M', 'T99470', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994701, 'T99470C', 'T99470C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, COLOR_ID, EDITION, PROD_STATUS, SHARED) VALUES (994701, 'T994701', 'T994701', "
                + "'T', 0, 'T99470', 'F', 'F', 'F', 994701, 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994701, 'T994701M', 994701, 994701, 994701, 'E1', 'F')",
                "INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID, DOC_DATE, BXI_ENABLED, EFFECTIVE) VALUES "
                + "(1, 'T994701', 994701, CURRENT_DATE, 'F', 'T')",
                "INSERT INTO GRN (UNIT_ID, GRN_NUM, RCV_MODE, ACPT_REQD, PROGRESS) VALUES (1, 'T994701', 'DISR', 'T', 'TI')");
        // The extra statements run after the base rows, so they can both update those rows and add
        // new ones.
        sql(seed);
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
        desktop();
        ReceivingReportFrame frame = launch(ReceivingReportFrame.class);
        waitIdle(frame);
        // The report is created with the new action before GRN_NUM is set, so the receipt number
        // goes onto the new master row.
        act(frame, "newAction", 300);
        onEdt(() -> {
            ((DataSet) field(frame, "masterDataSet")).setString("GRN_NUM", "T994701");
            return null;
        });
        return frame;
    }
}
