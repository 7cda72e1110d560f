/*
 * Seeds a delivering warehouse, a receiving warehouse, a product and checked internal contracts,
 * in box mode also with box lines and box stock. It then opens the document admeasure screen,
 * lists the contracts of the warehouse, selects them all and launches the allocating screen over
 * them. The tests drive that child's actions through ScreenFixture field lookups on the event
 * thread, wait for its wireWorker, and compare the saved internal orders, lines and box lines read
 * back by SQL. Every test starts through open, which calls cleanUp first, so each works on fresh
 * seed rows rather than on what an earlier test saved.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.frame;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * From the document admeasure screen, checked internal business contracts of the warehouse are
 * allocated: the allocating screen opens from them and loads the contracts' products.
 */
public class DocumentAllocatingFrameTest {

    @AfterClass
    public static void cleanUp() throws Exception {
        // The IBO_BXI and IBO_DTL deletes find their orders through a subquery on IBO by contract
        // number, so they must run before the IBO rows themselves are deleted, or those lines
        // would no longer be found and would be left behind.
        sql("DELETE FROM IBO_BXI WHERE UNIT_ID = 1 AND IBO_NUM IN (SELECT IBO_NUM FROM IBO WHERE IBC_NUM IN ('T991235', 'T991236'))",
                "DELETE FROM IBC_BXI WHERE UNIT_ID = 1 AND IBC_NUM IN ('T991235', 'T991236')", "DELETE FROM WAREH_AST WHERE WAREH_ID = 991231",
                "DELETE FROM IBO_DTL WHERE UNIT_ID = 1 AND IBO_NUM IN (SELECT IBO_NUM FROM IBO WHERE IBC_NUM IN ('T991231', 'T991233', 'T991234', 'T991235', 'T991236'))",
                "DELETE FROM IBO WHERE UNIT_ID = 1 AND IBC_NUM IN ('T991231', 'T991233', 'T991234', 'T991235', 'T991236')",
                "DELETE FROM IBC_DTL WHERE UNIT_ID = 1 AND IBC_NUM IN ('T991231', 'T991233', 'T991234', 'T991235', 'T991236')",
                "DELETE FROM IBC WHERE UNIT_ID = 1 AND IBC_NUM IN ('T991231', 'T991233', 'T991234', 'T991235', 'T991236')",
                "DELETE FROM WAREH_STK WHERE WAREH_ID = 991231", "DELETE FROM PRODUCT WHERE PROD_ID IN (991231, 991232, 991233)",
                "DELETE FROM SPEC WHERE SPEC_ID IN (991201, 991202)", "DELETE FROM COLOR WHERE COLOR_ID = 991231",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 991231", "DELETE FROM WAREH WHERE WAREH_ID IN (991231, 991232)",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (991231, 991232)",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (991231, 991232)",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (991231, 991232)", "DELETE FROM SPEC WHERE SPEC_ID = 991231");
        com.jalratro.workbench.clientutil.BufferPool.clear();
        com.jalratro.crosslink.product.config.client.SpecHelper.clear();
    }

    @Test
    public void allocatingScreenOpensFromTheAdmeasureScreen() throws Exception {
        // The contract has one product line, so the allocating screen holds one row.
        DocumentAllocatingFrame child = open(false, "T991231");
        assertEquals(1, (int) onEdt(() -> ((com.borland.dx.dataset.DataSet) field(child, "allocDataSet")).getRowCount()));
        // Allocated and saved, the quantity becomes the internal order's line.
        onEdt(() -> {
            com.borland.dx.dataset.DataSet alloc = (com.borland.dx.dataset.DataSet) field(child, "allocDataSet");
            alloc.setBigDecimal("ALLOC_QTY", new java.math.BigDecimal(3));
            alloc.post();
            ((javax.swing.Action) field(child, "saveAction")).actionPerformed(null);
            return null;
        });
        // Saving hands work to wireWorker, so the test pauses and waits for it to go idle before
        // checking that no message was shown and reading the database.
        Thread.sleep(500);
        idle(child, "wireWorker");
        assertNull(onEdt(() -> shownMessage()));
        // "1 3" is one internal order whose lines add up to the 3 allocated.
        assertEquals("1 3", orders());
    }

    /** An allocation saved and then cleared (emptied) and saved again takes its order line off. */
    @Test
    public void clearedAllocationTakesItsLineOff() throws Exception {
        DocumentAllocatingFrame child = open(false, "T991231");
        com.borland.dx.dataset.DataSet alloc = (com.borland.dx.dataset.DataSet) field(child, "allocDataSet");
        onEdt(() -> {
            alloc.setBigDecimal("ALLOC_QTY", new java.math.BigDecimal(3));
            alloc.post();
            return null;
        });
        act(child, "saveAction");
        assertEquals("1 3", orders());
        onEdt(() -> {
            // Setting the quantity to null, rather than to zero, is the emptied allocation that
            // the second save has to take off the order.
            alloc.setAssignedNull("ALLOC_QTY");
            alloc.post();
            return null;
        });
        act(child, "saveAction");
        // orders() inner-joins the order lines, so once the only line is removed nothing matches;
        // SUM is then SQL NULL, and getInt returns 0 for it, giving "0 0".
        assertEquals("0 0", orders());
    }

    /** Two contracts allocated together ("Allocate all") become one internal order each. */
    @Test
    public void twoContractsAllocatedTogetherBecomeOneOrderEach() throws Exception {
        DocumentAllocatingFrame child = open(false, "T991233", "T991234");
        // Two contracts with one product line each give two rows.
        assertEquals(2, (int) onEdt(() -> ((com.borland.dx.dataset.DataSet) field(child, "allocDataSet")).getRowCount()));
        // The allocation, the save and the radio choice run in one event-thread task, so the
        // allocation is in place before the save starts.
        onEdt(() -> {
            ((javax.swing.AbstractButton) field(child, "allocAllRadio")).setSelected(true);
            ((javax.swing.Action) field(child, "allocAction")).actionPerformed(null);
            ((javax.swing.Action) field(child, "saveAction")).actionPerformed(null);
            return null;
        });
        Thread.sleep(500);
        idle(child, "wireWorker");
        assertNull(onEdt(() -> shownMessage()));
        // Each contract is allocated its 3 and gets its own order: two orders holding 3 + 3 = 6.
        assertEquals("2 6", orders());
    }

    /**
     * Of two contracts allocated 3 each, the chosen row hidden (Delete) leaves the screen and takes its 3 off
     * the stock row; Restore brings it back unallocated, and the save makes an order line of the other only.
     */
    @Test
    public void hiddenRowIsRestoredUnallocated() throws Exception {
        DocumentAllocatingFrame child = open(false, "T991235", "T991236");
        com.borland.dx.dataset.DataSet alloc = (com.borland.dx.dataset.DataSet) field(child, "allocDataSet");
        com.borland.dx.dataset.DataSet stock = (com.borland.dx.dataset.DataSet) field(child, "stockDataSet");
        javax.swing.Action restore = (javax.swing.Action) field(child, "unShieldAction");
        // With "Allocate all", both rows get 3, and the hide then removes the first row.
        act(child, "allocAction", "shieldAction");
        // One row is left, the stock row's allocated quantity falls from 6 to 3 and Restore
        // becomes available.
        assertEquals("1 3 true", onEdt(() -> alloc.getRowCount() + " " + stock.getBigDecimal("ALLOC_QTY") + " " + restore.isEnabled()));
        // kept is the contract of the row still on screen after the hide.
        String kept = onEdt(() -> alloc.getString("DOC_NUM"));
        act(child, "unShieldAction");
        // After Restore there are two rows again, and the current row is the restored one: its
        // DOC_NUM differs from kept, its quantity and value are null, and Restore is disabled
        // because nothing is hidden.
        assertEquals("2 true null null false", onEdt(() -> alloc.getRowCount() + " " + !alloc.getString("DOC_NUM").equals(kept) + " "
                + alloc.getBigDecimal("ALLOC_QTY") + " " + alloc.getBigDecimal("ALLOC_VAL") + " " + restore.isEnabled()));
        act(child, "saveAction");
        assertEquals("1 3", orders());
        // The one saved order must belong to the contract that stayed allocated, not to the
        // restored one.
        assertEquals(kept, value("SELECT A.IBC_NUM FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = "
                + "B.IBO_NUM) WHERE A.UNIT_ID = 1 AND A.IBC_NUM IN ('T991235', 'T991236')"));
    }

    /**
     * In box mode the same: of a contract's two box lines of 3 boxes each, allocated, the chosen one hidden (Delete)
     * leaves the screen; Restore brings it back unallocated, and the save writes the other line only (3 boxes, and its
     * pieces to IBO_DTL); closing then asks nothing.
     */
    @Test
    public void hiddenBoxRowIsRestoredUnallocated() throws Exception {
        DocumentAllocatingFrame child = open(true, "T991235");
        com.borland.dx.dataset.DataSet alloc = (com.borland.dx.dataset.DataSet) field(child, "allocTdDataSet");
        javax.swing.Action restore = (javax.swing.Action) field(child, "unShieldAction");
        act(child, "allocAction", "shieldAction");
        // Box quantities come back with scale 4, hence 3.0000.
        assertEquals("1 3.0000 true", onEdt(() -> alloc.getRowCount() + " " + alloc.getBigDecimal("ALLOC_BOX") + " " + restore.isEnabled()));
        String kept = onEdt(() -> alloc.getString("EGN_STR"));
        act(child, "unShieldAction");
        assertEquals("2 true null null null false", onEdt(() -> alloc.getRowCount() + " " + !alloc.getString("EGN_STR").equals(kept) + " "
                + alloc.getBigDecimal("ALLOC_BOX") + " " + alloc.getBigDecimal("ALLOC_BOX_QTY") + " " + alloc.getBigDecimal("ALLOC_VAL")
                + " " + restore.isEnabled()));
        act(child, "saveAction");
        assertEquals(kept + " 3", boxes());
        // The seed gives box line =1 one piece per box and line =2 two pieces per box, so 3 boxes
        // make 3 pieces for line =1 or 6 for line =2 on the single order.
        assertEquals("1 " + (kept.endsWith("=1") ? 3 : 6), orders());
        assertClosesWithoutQuestion(child);
    }

    /**
     * Box mode over two contracts of the same two box lines: the screen lists the two contracts' lines of the chosen box;
     * allocated, one hidden and restored unallocated, the save writes the other three.
     */
    @Test
    public void twoBoxContractsAreAllocatedHiddenRestoredAndSaved() throws Exception {
        DocumentAllocatingFrame child = open(true, "T991235", "T991236");
        com.borland.dx.dataset.DataSet alloc = (com.borland.dx.dataset.DataSet) field(child, "allocTdDataSet");
        // The two contracts seed four box lines in all, two each.
        assertEquals(2, (int) onEdt(() -> alloc.getRowCount()));
        act(child, "allocAction", "shieldAction", "unShieldAction");
        assertEquals("2 null", onEdt(() -> alloc.getRowCount() + " " + alloc.getBigDecimal("ALLOC_BOX")));
        act(child, "saveAction");
        // Of the four box lines, the restored one stays unallocated, so three lines of 3 boxes are
        // written: "3 9".
        assertEquals("3 9", value("SELECT CONCAT(COUNT(*), ' ', ROUND(SUM(B.BOX))) FROM IBO A INNER JOIN IBO_BXI B ON (A.UNIT_ID = "
                + "B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) WHERE A.UNIT_ID = 1 AND A.IBC_NUM IN ('T991235', 'T991236')"));
        assertClosesWithoutQuestion(child);
    }

    /**
     * Box mode: both box lines allocated 3 boxes and saved; the chosen line hidden (Delete), restored unallocated and
     * saved again takes its box line and its pieces off the order, the other stays; closing then asks nothing.
     */
    @Test
    public void hiddenSavedBoxRowTakesItsLineOff() throws Exception {
        DocumentAllocatingFrame child = open(true, "T991235");
        act(child, "allocAction");
        act(child, "saveAction");
        // Before any hide, both box lines are saved with 3 boxes each; GROUP_CONCAT joins them
        // with its default comma.
        assertEquals("991231=1 3,991231=2 3", boxes());
        act(child, "shieldAction");
        // Read after the hide, so kept is the line still shown, the one that must survive the
        // second save.
        String kept = onEdt(() -> ((com.borland.dx.dataset.DataSet) field(child, "allocTdDataSet")).getString("EGN_STR"));
        act(child, "unShieldAction");
        act(child, "saveAction");
        assertEquals(kept + " 3", boxes());
        // The pieces follow the remaining line: 3 × 1 for line =1, 3 × 2 for line =2.
        assertEquals("1 " + (kept.endsWith("=1") ? 3 : 6), orders());
        assertClosesWithoutQuestion(child);
    }

    /**
     * "Allocate all", then the named actions (the first row chosen for a hide); a save is waited for and must show no
     * message.
     */
    private static void act(DocumentAllocatingFrame child, String... actions) throws Exception {
        // "Allocate all" is selected before every action list, so an allocAction always allocates
        // every row.
        onEdt(() -> {
            ((javax.swing.AbstractButton) field(child, "allocAllRadio")).setSelected(true);
            for (String action : actions) {
                // A hide works on the selected table row, so the first row is selected just before
                // each shieldAction.
                if (action.equals("shieldAction")) {
                    ((JTable) field(child, "detailTable")).setRowSelectionInterval(0, 0);
                }
                ((javax.swing.Action) field(child, action)).actionPerformed(null);
            }
            return null;
        });
        // Only a list that starts with saveAction is waited on and checked for a message; where a
        // save is not first, the caller adds its own wait.
        if (actions[0].equals("saveAction")) {
            Thread.sleep(500);
            idle(child, "wireWorker");
            assertNull(onEdt(() -> shownMessage()));
        }
    }

    /**
     * Seeds the warehouses, the product and a checked contract of 3 for each number (in box mode with two box lines of
     * 3 boxes, EGN_STR 991231=1 and 991231=2 of the spec 991231, and their box stock); opens them allocating.
     */
    private static DocumentAllocatingFrame open(boolean box, String... contracts) throws Exception {
        return open(new String[0], box, contracts);
    }

    /** The same with more seed statements run after the seed. */
    private static DocumentAllocatingFrame open(String[] seed, boolean box, String... contracts) throws Exception {
        // Removes what an earlier test or an earlier run left, so the count checks below see only
        // this test's rows.
        cleanUp();
        // The IBC insert builds one row per contract number from a UNION ALL derived table: for
        // T991235 and T991236 the join yields SELECT 'T991235' AS IBC_NUM UNION ALL SELECT
        // 'T991236' AS IBC_NUM. BXI_ENABLED follows box. Each contract gets one IBC_DTL line of 3
        // at price 5 (value 15). Only box-enabled contracts also get IBC_BXI lines N = 1 and 2,
        // with EGN_STR 991231=N, UNIT_QTY N and 3 boxes. WAREH_AST holds 10 boxes of each EGN_STR
        // for the delivering warehouse.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES "
                + "(991231, 'T991231', 'T991231', 'A'), (991232, 'T991232', 'T991232', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (991231, 1, 'T991231', 'F'), "
                + "(991232, 1, 'T991232', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (991231, 1, 'WH'), (991232, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED) VALUES (991231, 1, 1, 'A', 'T', 'F', 'F', 'F'), (991232, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, PROD_STATUS, SHARED) VALUES (991231, 'T991231', 'T991231', 'T', 0, 'T991231', 'F', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES (991231, 'T991231', 991231, 0, 991231, 'E1', 'F')",
                "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                + "(991231, 991231, 10, 0, 0, 0, 0)",
                "INSERT INTO IBC (UNIT_ID, IBC_NUM, DOC_DATE, BXI_ENABLED, EFFECTIVE, DELIV_WAREH_ID, RCV_WAREH_ID, PROGRESS, "
                + "SUSPENDED, CANCELLED, IMPL_BY_INS, PLAN_CTRL, TTL_QTY, TTL_VAL, TTL_DELIV_QTY, TTL_DELIV_VAL, OPR_ID, CHK_TIME) "
                + "SELECT 1, A.IBC_NUM, CURRENT_DATE, '" + (box ? "T" : "F") + "', 'T', 991231, 991232, 'CK', 'F', 'F', 'T', 'F', 3, 15, 0, 0, 1, NOW() "
                + "FROM (SELECT '" + String.join("' AS IBC_NUM UNION ALL SELECT '", contracts) + "' AS IBC_NUM) A",
                "INSERT INTO IBC_DTL (UNIT_ID, IBC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, "
                + "TAX, DELIV_QTY, RCV_QTY, ADM_QTY) SELECT 1, IBC_NUM, 1, 991231, 3, 5, 1, 5, 0, 15, 0, 0, 0, 0 FROM IBC "
                + "WHERE UNIT_ID = 1 AND DELIV_WAREH_ID = 991231",
                "INSERT INTO IBC_BXI (UNIT_ID, IBC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX, "
                + "DELIV_BOX) SELECT 1, IBC_NUM, N, 991231, 0, 'E1', CONCAT('991231=', N), 0, N, 3, 0 FROM IBC, (SELECT 1 AS N UNION ALL "
                + "SELECT 2) A WHERE UNIT_ID = 1 AND DELIV_WAREH_ID = 991231 AND BXI_ENABLED = 'T'",
                "INSERT INTO WAREH_AST (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, STK_ON_HAND, QTY_CMTD) "
                + "VALUES (991231, 991231, 0, 'E1', '991231=1', 0, 1, 10, 0), (991231, 991231, 0, 'E1', '991231=2', 0, 2, 10, 0)",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_GRP_ID, SPEC_NUM, SPEC_NAME, DELETED) VALUES (991231, 'T991231', 'T991231', 'T1', 'T1', 'F')");
        // The extra seed runs after the base seed because its UPDATE and DELETE statements work on
        // the rows just inserted.
        sql(seed);
        // The spec helper is cleared after seeding, not only in cleanUp, so it starts empty when
        // the screens open over the newly inserted SPEC rows.
        com.jalratro.crosslink.product.config.client.SpecHelper.clear();
        ServerFixture.start();
        assertNull(Workbench.login("SA", "Sa-12345"));
        // Disposing every open internal frame leaves only the frames launched from here for
        // frame(...) to find.
        onEdt(() -> {
            Workbench.openDesktop("MAIN");
            for (javax.swing.JInternalFrame f : Workbench.workArea.getAllFrames()) {
                f.dispose();
            }
            Workbench.launchFunction(DocumentAdmeasureFrame.class.getName(), null, null);
            return null;
        });
        DocumentAdmeasureFrame parent = frame(DocumentAdmeasureFrame.class);
        idle(parent, "worker");
        // The box switch and the warehouse number have to be set before refresh, since refresh
        // lists the contracts for the current settings.
        onEdt(() -> {
            ((javax.swing.AbstractButton) field(parent, "bxiEnabledCheck")).setSelected(box);
            ((com.borland.dx.dataset.DataSet) field(parent, "warehDataSet")).setString("WAREH_NUM", "T991231");
            ((javax.swing.Action) field(parent, "refreshAction")).actionPerformed(null);
            return null;
        });
        idle(parent, "worker");
        // The list must hold exactly the seeded contracts, so selecting rows 0 to length − 1
        // selects them all for the allocation.
        assertEquals(contracts.length, (int) onEdt(() -> ((com.borland.dx.dataset.DataSet) field(parent, "dataSet")).getRowCount()));
        onEdt(() -> {
            ((JTable) field(parent, "listTable")).setRowSelectionInterval(0, contracts.length - 1);
            ((javax.swing.Action) field(parent, "allocateAction")).actionPerformed(null);
            return null;
        });
        DocumentAllocatingFrame child = frame(DocumentAllocatingFrame.class);
        Thread.sleep(1000);
        idle(child, "wireWorker");
        assertNull(onEdt(() -> shownMessage()));
        return child;
    }

    /** Closes the screen as its close button does: it must close without a question. */
    private static void assertClosesWithoutQuestion(DocumentAllocatingFrame child) throws Exception {
        onEdt(() -> {
            child.doDefaultCloseAction();
            return null;
        });
        Thread.sleep(300);
        // "null true" means no message was shown and the frame did close.
        assertEquals("null true", onEdt(() -> shownMessage() + " " + child.isClosed()));
    }

    /** The box lines written for the seeded contracts, as "EGN_STR boxes" per line. */
    private static String boxes() throws Exception {
        return value("SELECT GROUP_CONCAT(CONCAT(B.EGN_STR, ' ', ROUND(B.BOX)) ORDER BY B.EGN_STR) FROM IBO A INNER JOIN "
                + "IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) WHERE A.UNIT_ID = 1 AND A.IBC_NUM IN "
                + "('T991235', 'T991236')");
    }

    /** The internal orders of the seeded contracts and their quantity, as "count sum". */
    private static String orders() throws Exception {
        // COUNT(DISTINCT IBO_NUM) counts orders and SUM(QTY) adds their line quantities. Because
        // of the inner join, an order with no lines is not counted.
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                java.sql.ResultSet r = st.executeQuery("SELECT COUNT(DISTINCT A.IBO_NUM), SUM(B.QTY) FROM IBO A INNER JOIN IBO_DTL B "
                        + "ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) WHERE A.UNIT_ID = 1 AND A.IBC_NUM IN "
                        + "('T991231', 'T991233', 'T991234', 'T991235', 'T991236')")) {
            r.next();
            return r.getInt(1) + " " + r.getInt(2);
        }
    }

    /**
     * Box mode over one contract with a box line of one size (M x 1, 3 boxes) and one of two sizes (M x 1 and L x 1, 2
     * boxes): allocated all and saved (twice), the order holds each box line once with its boxes and the pieces M 5, L 2.
     */
    @Test
    public void allocatedBoxLinesAreSavedOnceEach() throws Exception {
        DocumentAllocatingFrame child = open(TWO_SIZES, true, "T991235");
        act(child, "allocAction");
        act(child, "saveAction");
        // A second save finds nothing left to send.
        act(child, "saveAction");
        // Closing would ask to save changes while the screen counts as changed (busy2).
        assertEquals(false, onEdt(() -> field(child, "busy2")));
        assertEquals("991201=1 3, 991201=1|991202=1 2", value("SELECT GROUP_CONCAT(CONCAT(B.EGN_STR, ' ', ROUND(B.BOX)) ORDER BY "
                + "B.EGN_STR SEPARATOR ', ') FROM IBO A INNER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) "
                + "WHERE A.UNIT_ID = 1 AND A.IBC_NUM = 'T991235'"));
        // The pieces follow the box lines: M (991232) gets 3 × 1 + 2 × 1 = 5, and L (991233) gets
        // 2 × 1 = 2.
        assertEquals("991232 5, 991233 2", value("SELECT GROUP_CONCAT(CONCAT(B.PROD_ID, ' ', ROUND(B.QTY)) ORDER BY B.PROD_ID "
                + "SEPARATOR ', ') FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) "
                + "WHERE A.UNIT_ID = 1 AND A.IBC_NUM = 'T991235'"));
    }

    /**
     * Box mode, the contract of a one-size and a two-size box line: the two-size line hidden, restored, allocated again
     * with the other and saved is written once (2 boxes; the pieces M 5, L 2).
     */
    @Test
    public void restoredTwoSizeBoxLineIsSavedOnce() throws Exception {
        DocumentAllocatingFrame child = open(TWO_SIZES, true, "T991235");
        onEdt(() -> {
            com.borland.dx.dataset.DataSet alloc = (com.borland.dx.dataset.DataSet) field(child, "allocTdDataSet");
            // Moves the cursor to the first row whose EGN_STR holds '|', the two-size line, whose
            // row number is then selected in the table for the hide.
            for (alloc.first(); !alloc.getString("EGN_STR").contains("|"); alloc.next()) {
            }
            ((JTable) field(child, "detailTable")).setRowSelectionInterval(alloc.getRow(), alloc.getRow());
            ((javax.swing.Action) field(child, "shieldAction")).actionPerformed(null);
            return null;
        });
        // Restoring and allocating again in one list is the path that must still write the
        // two-size line once.
        act(child, "unShieldAction", "allocAction");
        act(child, "saveAction");
        assertEquals("991201=1 3, 991201=1|991202=1 2", value("SELECT GROUP_CONCAT(CONCAT(B.EGN_STR, ' ', ROUND(B.BOX)) ORDER BY "
                + "B.EGN_STR SEPARATOR ', ') FROM IBO A INNER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) "
                + "WHERE A.UNIT_ID = 1 AND A.IBC_NUM = 'T991235'"));
        assertEquals("991232 5, 991233 2", value("SELECT GROUP_CONCAT(CONCAT(B.PROD_ID, ' ', ROUND(B.QTY)) ORDER BY B.PROD_ID "
                + "SEPARATOR ', ') FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) "
                + "WHERE A.UNIT_ID = 1 AND A.IBC_NUM = 'T991235'"));
    }

    /**
     * The seed of a contract (T991235) with a box line of one size (M x 1, 3 boxes) and one of two sizes (M x 1 and L x 1,
     * 2 boxes), and their box stock.
     */
    private static final String[] TWO_SIZES = {
            "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
            + "(991201, 'T991M', 'T991M', 'M', 'T9912', 'F'), (991202, 'T991L', 'T991L', 'L', 'T9912', 'F')",
            "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (991231, 'T991C', 'T991C', 'F')",
            "UPDATE PROD_CLS SET SPEC_GRP_ID = 'T9912', SHARED = 'T', PROD_STATUS = 'A', MULTI_COLOR = 'T', MULTI_SPEC = 'T', "
            + "MULTI_EDITION = 'T' WHERE PROD_CLS_ID = 991231",
            "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
            + "(991232, 'T991232', 991231, 991231, 991201, 'E1', 'F'), (991233, 'T991233', 991231, 991231, 991202, 'E1', 'F')",
            "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
            + "(991231, 991232, 10, 0, 0, 0, 0), (991231, 991233, 10, 0, 0, 0, 0)",
            "DELETE FROM IBC_DTL WHERE UNIT_ID = 1 AND IBC_NUM = 'T991235'",
            "INSERT INTO IBC_DTL (UNIT_ID, IBC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, "
            + "TAX, DELIV_QTY, RCV_QTY, ADM_QTY) VALUES (1, 'T991235', 1, 991232, 5, 5, 1, 5, 0, 25, 0, 0, 0, 0), "
            + "(1, 'T991235', 2, 991233, 2, 5, 1, 5, 0, 10, 0, 0, 0, 0)",
            "UPDATE IBC SET TTL_QTY = 7, TTL_VAL = 35 WHERE UNIT_ID = 1 AND IBC_NUM = 'T991235'",
            "UPDATE IBC_BXI SET COLOR_ID = 991231 WHERE UNIT_ID = 1 AND IBC_NUM = 'T991235'",
            "UPDATE WAREH_AST SET COLOR_ID = 991231 WHERE WAREH_ID = 991231",
            "UPDATE IBC_BXI SET EGN_STR = '991201=1', UNIT_QTY = 1 WHERE UNIT_ID = 1 AND IBC_NUM = 'T991235' AND LINE_NUM = 1",
            "UPDATE IBC_BXI SET EGN_STR = '991201=1|991202=1', UNIT_QTY = 2, BOX = 2 WHERE UNIT_ID = 1 AND IBC_NUM = 'T991235' "
            + "AND LINE_NUM = 2",
            "UPDATE WAREH_AST SET EGN_STR = '991201=1' WHERE WAREH_ID = 991231 AND EGN_STR = '991231=1'",
            "UPDATE WAREH_AST SET EGN_STR = '991201=1|991202=1' WHERE WAREH_ID = 991231 AND EGN_STR = '991231=2'" };
}
