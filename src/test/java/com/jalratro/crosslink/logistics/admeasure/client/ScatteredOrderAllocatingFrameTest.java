/*
 * Drives the scattered order screens end to end against a live database and a started server, all
 * on fixed ids (circle T9925, order T9925, unit/warehouse/shop/product 991251). Each test first
 * deletes, then inserts the master data and one customer order line of quantity 2, logs in,
 * launches the admeasure frame, picks the circle, refreshes, selects the order and opens the
 * allocating frame from it. Screen state is reached only through `field(...)` lookups of private
 * members and by firing their actions on the event thread via `onEdt`, waiting on the named
 * workers between steps. The first test checks the delivery order in the database; the second
 * checks in-memory allocation and clearing with a second warehouse.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.frame;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Window;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * From the scattered order admeasure screen (its retail circle chosen), a submitted customer
 * order is allocated: the allocating screen opens from it, allocates from the circle's warehouse
 * that holds the goods and makes the order's delivery order there.
 */
public class ScatteredOrderAllocatingFrameTest {

    /**
     * Also called at the start of each test, so the fixed ids always start from no rows even after
     * an earlier run stopped midway.
     */
    @AfterClass
    public static void cleanUp() throws Exception {
        // Rows are removed before the rows they point at; CDO_DTL has to go first because its
        // subquery finds the delivery orders through CDO, which would return nothing once CDO is
        // emptied.
        sql("DELETE FROM CDO_DTL WHERE CDO_NUM IN (SELECT CDO_NUM FROM CDO WHERE CUO_NUM = 'T9925')",
                "DELETE FROM CDO WHERE CUO_NUM = 'T9925'", "DELETE FROM WAREH_STK_PG WHERE WAREH_ID = 991251",
                "DELETE FROM CUO_DTL WHERE CUO_NUM = 'T9925'", "DELETE FROM CUO WHERE CUO_NUM = 'T9925'",
                "DELETE FROM RCC_WAREH WHERE RCC_ID = 'T9925'", "DELETE FROM RCC_SHOP WHERE RCC_ID = 'T9925'",
                "DELETE FROM RCC WHERE RCC_ID = 'T9925'", "DELETE FROM SHOP WHERE SHOP_ID = 991251",
                "DELETE FROM WAREH_STK WHERE WAREH_ID = 991251", "DELETE FROM PRODUCT WHERE PROD_ID = 991251",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 991251", "DELETE FROM WAREH WHERE WAREH_ID = 991251",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 991251", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 991251",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID = 991251");
    }

    @Test
    public void allocatingScreenOpensFromTheAdmeasureScreen() throws Exception {
        // Runs the class cleanup eagerly, because @AfterClass only runs after both tests.
        cleanUp();
        // Unit 991251 gets both the 'WH' and 'SP' classifications so it serves as the warehouse
        // and the shop of the circle; its stock row holds 5 on hand, enough for the order line's
        // QTY of 2 (VAL 10 = 2 × FNL_PRICE 5, matching TTL_QTY 2 and TTL_VAL 10 on the header).
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (991251, 'T991251', 'T991251', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (991251, 1, 'T991251', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (991251, 1, 'WH'), (991251, 1, 'SP')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED, NEG_STK) VALUES (991251, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F')",
                "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (991251, 1, 'A', 'A')",
                "INSERT INTO RCC (RCC_ID, RCC_NAME, OWNER_ID) VALUES ('T9925', 'T9925', 1)",
                "INSERT INTO RCC_SHOP (RCC_ID, SHOP_ID) VALUES ('T9925', 991251)",
                "INSERT INTO RCC_WAREH (RCC_ID, WAREH_ID, STK_PUBL_RATE) VALUES ('T9925', 991251, 1)",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT) VALUES "
                + "(991251, 'T991251', 'T991251', 'T', 0)",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(991251, 'T991251', 991251, 0, 0, 'E1', 'F')",
                "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                + "(991251, 991251, 5, 0, 0, 0, 0)",
                "INSERT INTO CUO (CUO_NUM, DOC_DATE, UNIT_ID, SHOP_ID, RCC_ID, ALLOC_INVD, DELIV_WAY, TTL_QTY, TTL_VAL, "
                + "TTL_DELIV_QTY, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED, CLOSED, AUTO_ADM) VALUES ('T9925', CURRENT_DATE, 1, "
                + "991251, 'T9925', 'F', 'E', 2, 10, 0, 'SB', 'T', 'F', 'F', 'F', 'F')",
                "INSERT INTO CUO_DTL (CUO_NUM, PROD_ID, LINE_NUM, UNIT_PRICE, DISC_RATE, FNL_PRICE, QTY, VAL, DELIV_QTY, RPL_QTY) "
                + "VALUES ('T9925', 991251, 1, 5, 1, 5, 2, 10, 0, 0)");
        ServerFixture.start();
        // Login must return null; any other value fails the test before any screen opens.
        assertNull(Workbench.login("SA", "Sa-12345"));
        onEdt(() -> {
            Workbench.openDesktop("MAIN");
            Workbench.launchFunction(ScatteredOrderAdmeasureFrame.class.getName(), null, null);
            return null;
        });
        // The frame is read only after idle returns for its "worker" field, so the circle combo is
        // filled before it is searched.
        ScatteredOrderAdmeasureFrame parent = frame(ScatteredOrderAdmeasureFrame.class);
        idle(parent, "worker");
        onEdt(() -> {
            // The loop does not break, so if several items carry code T9925 the last one stays
            // selected; with none, the selection is left unchanged and the later row search finds
            // nothing.
            JComboBox<?> circles = (JComboBox<?>) field(parent, "rccCombo");
            for (int i = 0; i < circles.getItemCount(); i++) {
                if ("T9925".equals(String.valueOf(((CodeValue) circles.getItemAt(i)).code))) {
                    circles.setSelectedIndex(i);
                }
            }
            ((javax.swing.Action) field(parent, "refreshAction")).actionPerformed(null);
            return null;
        });
        idle(parent, "worker");
        // Returns the data set index of the order's row, or -1 when T9925 is not listed; goToRow
        // moves the data set's cursor, so it is left on the matched row or on the last row
        // scanned.
        int row = onEdt(() -> {
            com.borland.dx.dataset.DataSet list = (com.borland.dx.dataset.DataSet) field(parent, "dataSet");
            for (int i = 0; i < list.getRowCount(); i++) {
                list.goToRow(i);
                if ("T9925".equals(list.getString("DOC_NUM"))) {
                    return i;
                }
            }
            return -1;
        });
        // Fails when the refresh for the chosen circle did not list the order.
        assertTrue(row >= 0);
        // The table row is selected with the data set index found above before allocateAction
        // fires.
        onEdt(() -> {
            ((JTable) field(parent, "listTable")).setRowSelectionInterval(row, row);
            ((javax.swing.Action) field(parent, "allocateAction")).actionPerformed(null);
            return null;
        });
        ScatteredOrderAllocatingFrame child = frame(ScatteredOrderAllocatingFrame.class);
        // A one-second pause is taken before the child's "wireWorker" is polled, and again after
        // the actions below.
        Thread.sleep(1000);
        idle(child, "wireWorker");
        // A null from shownMessage means the allocating screen displayed no message while loading
        // the order.
        assertNull(onEdt(() -> shownMessage()));
        // One detail row, matching the single CUO_DTL line inserted for T9925.
        assertEquals(1, (int) onEdt(() -> ((com.borland.dx.dataset.DataSet) field(child, "orderDetailSet")).getRowCount()));
        // Allocated from the shop's warehouse and finished, the order gets its delivery order there.
        onEdt(() -> {
            ((javax.swing.Action) field(child, "swAllocAction")).actionPerformed(null);
            ((javax.swing.Action) field(child, "finishAction")).actionPerformed(null);
            return null;
        });
        Thread.sleep(1000);
        idle(child, "wireWorker");
        // Success is recognised only by the shown text equalling the MSG_DONE sentence of the
        // default data model.
        assertEquals(com.jalratro.econnect.DataModel.getDefault().getSentence("MSG_DONE"), onEdt(() -> shownMessage()));
        // Disposes every showing dialog, including the message just checked.
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose();
                }
            }
            return null;
        });
        // Sums the delivery order line quantities of T9925 whose delivery warehouse is 991251.
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                java.sql.ResultSet r = st.executeQuery("SELECT SUM(B.QTY) FROM CDO A INNER JOIN CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM) "
                        + "WHERE A.CUO_NUM = 'T9925' AND A.DELIV_WAREH_ID = 991251")) {
            r.next();
            // Expects 2, the whole order line quantity, taken from the 5 on hand in that
            // warehouse.
            assertEquals(2, r.getInt(1));
        }
    }

    /**
     * The same order over two warehouses of the circle, in multi-warehouse mode: allocating the second warehouse
     * twice keeps the order's 2 there, and clearing all lines leaves nothing allocated.
     */
    @Test
    public void allocatingTwiceKeepsAndClearingEmpties() throws Exception {
        // Cleanup for the second warehouse, which the class cleanup does not touch; it runs before
        // the inserts and again in the finally block, with stock and circle links removed before
        // the warehouse and its unit rows.
        String[] second = {"DELETE FROM WAREH_STK WHERE WAREH_ID = 991252", "DELETE FROM RCC_WAREH WHERE WAREH_ID = 991252",
                "DELETE FROM WAREH WHERE WAREH_ID = 991252", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 991252",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 991252", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 991252"};
        cleanUp();
        sql(second);
        try {
            // Same data as the first test, plus unit/warehouse 991252 classified only as 'WH',
            // linked to the circle and also holding 5 of the product.
            sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (991251, 'T991251', 'T991251', 'A'), "
                    + "(991252, 'T991252', 'T991252', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (991251, 1, 'T991251', 'F'), "
                    + "(991252, 1, 'T991252', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (991251, 1, 'WH'), (991251, 1, 'SP'), "
                    + "(991252, 1, 'WH')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED, NEG_STK) VALUES (991251, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F'), (991252, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (991251, 1, 'A', 'A')",
                    "INSERT INTO RCC (RCC_ID, RCC_NAME, OWNER_ID) VALUES ('T9925', 'T9925', 1)",
                    "INSERT INTO RCC_SHOP (RCC_ID, SHOP_ID) VALUES ('T9925', 991251)",
                    "INSERT INTO RCC_WAREH (RCC_ID, WAREH_ID, STK_PUBL_RATE) VALUES ('T9925', 991251, 1), ('T9925', 991252, 1)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT) VALUES "
                    + "(991251, 'T991251', 'T991251', 'T', 0)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(991251, 'T991251', 991251, 0, 0, 'E1', 'F')",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(991251, 991251, 5, 0, 0, 0, 0), (991252, 991251, 5, 0, 0, 0, 0)",
                    "INSERT INTO CUO (CUO_NUM, DOC_DATE, UNIT_ID, SHOP_ID, RCC_ID, ALLOC_INVD, DELIV_WAY, TTL_QTY, TTL_VAL, "
                    + "TTL_DELIV_QTY, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED, CLOSED, AUTO_ADM) VALUES ('T9925', CURRENT_DATE, 1, "
                    + "991251, 'T9925', 'F', 'E', 2, 10, 0, 'SB', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO CUO_DTL (CUO_NUM, PROD_ID, LINE_NUM, UNIT_PRICE, DISC_RATE, FNL_PRICE, QTY, VAL, DELIV_QTY, RPL_QTY) "
                    + "VALUES ('T9925', 991251, 1, 5, 1, 5, 2, 10, 0, 0)");
            ServerFixture.start();
            assertNull(Workbench.login("SA", "Sa-12345"));
            onEdt(() -> {
                Workbench.openDesktop("MAIN");
                // Disposes every internal frame left in the work area, so only the admeasure frame
                // launched next is open there.
                for (javax.swing.JInternalFrame f : Workbench.workArea.getAllFrames()) {
                    f.dispose();
                }
                Workbench.launchFunction(ScatteredOrderAdmeasureFrame.class.getName(), null, null);
                return null;
            });
            ScatteredOrderAdmeasureFrame parent = frame(ScatteredOrderAdmeasureFrame.class);
            idle(parent, "worker");
            onEdt(() -> {
                JComboBox<?> circles = (JComboBox<?>) field(parent, "rccCombo");
                for (int i = 0; i < circles.getItemCount(); i++) {
                    if ("T9925".equals(String.valueOf(((CodeValue) circles.getItemAt(i)).code))) {
                        circles.setSelectedIndex(i);
                    }
                }
                ((javax.swing.Action) field(parent, "refreshAction")).actionPerformed(null);
                return null;
            });
            idle(parent, "worker");
            // Selects the order's row and fires allocateAction in one event-thread step; unlike
            // the first test, a missing row is not asserted here.
            onEdt(() -> {
                com.borland.dx.dataset.DataSet list = (com.borland.dx.dataset.DataSet) field(parent, "dataSet");
                for (int i = 0; i < list.getRowCount(); i++) {
                    list.goToRow(i);
                    if ("T9925".equals(list.getString("DOC_NUM"))) {
                        ((JTable) field(parent, "listTable")).setRowSelectionInterval(i, i);
                    }
                }
                ((javax.swing.Action) field(parent, "allocateAction")).actionPerformed(null);
                return null;
            });
            ScatteredOrderAllocatingFrame child = frame(ScatteredOrderAllocatingFrame.class);
            Thread.sleep(1000);
            idle(child, "wireWorker");
            // The detail and result data sets are fetched once and read later inside onEdt calls,
            // after the actions have run.
            com.borland.dx.dataset.DataSet detail = (com.borland.dx.dataset.DataSet) field(child, "orderDetailSet");
            com.borland.dx.dataset.DataSet result = (com.borland.dx.dataset.DataSet) field(child, "allocResultSet");
            // Switches to the multi-warehouse mode, moves the warehouse set to its last row (the
            // second warehouse) and fires the multi-warehouse allocation twice on it.
            onEdt(() -> {
                ((javax.swing.AbstractButton) field(child, "mwModeRadio")).doClick();
                ((com.borland.dx.dataset.DataSet) field(child, "warehSet")).last();
                ((javax.swing.Action) field(child, "mwAllocAction")).actionPerformed(null);
                ((javax.swing.Action) field(child, "mwAllocAction")).actionPerformed(null);
                return null;
            });
            // Both values are checked in one string: "2 1" means the detail row still has 2
            // allocated and there is one result row, so the second allocation neither added a row
            // nor raised the quantity to 4.
            assertEquals("2 1", onEdt(() -> detail.getBigDecimal("ALLOC_QTY").intValue() + " " + result.getRowCount()));
            onEdt(() -> {
                ((javax.swing.Action) field(child, "mwFullClearAction")).actionPerformed(null);
                return null;
            });
            // After the full clear, "0 0" means nothing is allocated on the detail row and no
            // result rows remain.
            assertEquals("0 0", onEdt(() -> detail.getBigDecimal("ALLOC_QTY").intValue() + " " + result.getRowCount()));
            // The child frame is closed here; the admeasure frame stays open.
            onEdt(() -> {
                child.dispose();
                return null;
            });
        } finally {
            // Removes the second warehouse even when an assertion failed; the 991251 rows are left
            // for the class cleanup.
            sql(second);
        }
    }
}
