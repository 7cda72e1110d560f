/*
 * Drives the goods delivery note, goods receipt note, internal order and receiving task screens
 * through ScreenFixture against rows written by seed(), then reads the outcome back with SQL. Each
 * test calls seed(), which first runs cleanUp(), so every test starts from the same state: two
 * warehouses, stock of 10 M and 10 L, and a checked order of M 2, L 4 in the box line M 1 + L 2 x
 * 2 boxes. The helpers type(), received(), deliverPieces() and receiveByTask() run a screen's
 * actions in order and assert after each one that no message was shown. order(), stock() and
 * RECEIVED turn database state into short text compared with expected strings. cleanUp() also runs
 * once after the class.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.disposeDialogs;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.frame;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sizeCell;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.crosslink.internalbusiness.order.client.InternalOrderFrame;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceiptNoteFrame;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceivingTaskFrame;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.EventQueue;
import java.math.BigDecimal;
import java.util.function.Consumer;

import javax.swing.Action;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The goods delivery note screen as SA: a note of mode ITOD from a checked internal order of a box type is typed, saved,
 * confirmed and delivered; the goods receipt note screen receives the delivered order.
 */
public class GoodsDeliveryNoteFrameTest {
    /**
     * Gives the note numbers of every STB at the two test warehouses. GDN, GRN, sync task and line
     * rows are found through it, so those rows must be deleted before the STB rows it reads.
     */
    private static final String STB = "(SELECT STB_NUM FROM STB WHERE WAREH_ID IN (994951, 994952))";
    /** The order's progress, its lines' received pieces, its received boxes and the pieces in transit to T994952. */
    private static final String RECEIVED = "SELECT CONCAT_WS(' ', PROGRESS, (SELECT GROUP_CONCAT(ROUND(IFNULL(RCV_QTY, 0)) ORDER BY "
            + "LINE_NUM SEPARATOR ' ') FROM IBO_DTL WHERE IBO_NUM = 'T994951'), ROUND(TTL_RCV_BOX), CONCAT('IT ', (SELECT "
            + "GROUP_CONCAT(ROUND(QTY) ORDER BY PROD_ID SEPARATOR ' ') FROM WAREH_STK_PG WHERE WAREH_ID = 994952 AND STK_TYPE = 'IT'))) "
            + "FROM IBO WHERE IBO_NUM = 'T994951'";

    /**
     * Deletes every row the tests create and resets FREE_PRODUCT_BXI_ENABLED, which seed() sets to
     * T. seed() calls it too, so rows left by a failed earlier test do not carry over.
     */
    @AfterClass
    public static void cleanUp() throws Exception {
        // Children are deleted before their parents, and rows found through STB go before STB
        // itself, because the subquery finds nothing once STB is emptied.
        sql("DELETE FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE IN ('GDN', 'GRN') AND DOC_NUM IN " + STB,
                "DELETE FROM STB_BXI WHERE STB_NUM IN " + STB, "DELETE FROM STB_DTL WHERE STB_NUM IN " + STB,
                "DELETE FROM STB_DOC WHERE STB_NUM IN " + STB, "DELETE FROM STB_DOC_DTL WHERE STB_NUM IN " + STB,
                "DELETE FROM GDN WHERE GDN_NUM IN " + STB, "DELETE FROM GRN WHERE GRN_NUM IN " + STB,
                "DELETE FROM STB WHERE WAREH_ID IN (994951, 994952)", "DELETE FROM WAREH_DELIV_TASK WHERE WAREH_ID = 994951",
                "DELETE FROM WAREH_RCV_TASK WHERE WAREH_ID = 994952", "DELETE FROM WAREH_STK_PG WHERE WAREH_ID IN (994951, 994952)",
                "DELETE FROM WAREH_STK_TX WHERE WAREH_ID IN (994951, 994952)",
                "DELETE FROM WAREH_HLDN_TX WHERE WAREH_ID IN (994951, 994952)", "DELETE FROM WAREH_STK WHERE WAREH_ID IN (994951, 994952)",
                "DELETE FROM IBO_BXI WHERE IBO_NUM IN (SELECT IBO_NUM FROM IBO WHERE IBC_NUM = 'T994951')",
                "DELETE FROM IBO_DTL WHERE IBO_NUM IN (SELECT IBO_NUM FROM IBO WHERE IBC_NUM = 'T994951')",
                "DELETE FROM IBO WHERE IBC_NUM = 'T994951'", "DELETE FROM TFN_BXI WHERE TFN_NUM = 'T994951'",
                "DELETE FROM TFN_DTL WHERE TFN_NUM = 'T994951'", "DELETE FROM TFN WHERE TFN_NUM = 'T994951'",
                "DELETE FROM IBC_BXI WHERE IBC_NUM = 'T994951'",
                "DELETE FROM IBC_DTL WHERE IBC_NUM = 'T994951'", "DELETE FROM IBC WHERE IBC_NUM = 'T994951'",
                "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 994951", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994951",
                "DELETE FROM COLOR WHERE COLOR_ID = 994951", "DELETE FROM SPEC WHERE SPEC_ID IN (994951, 994952)",
                "DELETE FROM WAREH_DMODE WHERE WAREH_ID = 994951", "DELETE FROM WAREH_RMODE WHERE WAREH_ID = 994952",
                "DELETE FROM WAREH WHERE WAREH_ID IN (994951, 994952)", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994951, 994952)",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994951, 994952)", "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994951, 994952)",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
        // The helpers are cleared after the SQL so that nothing they held before the change
        // carries over into the next screen.
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
    }

    /**
     * The order holds the pieces M 2, L 4 and the box line M 1 + L 2 x 2 boxes; a note from it with that box line typed on
     * the box tab in free sizes x 1 box is saved, confirmed and delivered: the order has delivered M 1, L 2 and 1 box, is
     * DD, and the warehouse holds M 9, L 8.
     */
    @Test
    public void internalOrderIsDelivered() throws Exception {
        seed();
        desktop();
        GoodsDeliveryNoteFrame frame = launch(GoodsDeliveryNoteFrame.class);
        try {
            // type() takes the field names as arguments because the delivery note uses DELIV_MODE
            // and the receipt uses RCV_MODE.
            type(frame, "WAREH_NUM", "T994951", "DELIV_MODE", "ITOD", "saveAction", "confirmAction", "deliverAction");
            // From seed()'s stock of 10 each, delivering M 1 and L 2 leaves 9 and 8. The order
            // shows DD, delivered pieces 1 and 2, and 1 box.
            assertEquals("DD 1 2 1 / 9 8", order("DELIV") + " / " + stock());
        } finally {
            close(frame);
        }
    }

    /**
     * The order of internalOrderIsDelivered, delivered the same way: reversing the delivery on the note's screen gives the
     * order back its delivered 0 and the warehouse its stock; the note, confirmed again, is delivered again and the order
     * received on a goods receipt note from it at T994952 with the same box line: the order is RD, received M 1, L 2 and
     * 1 box.
     */
    @Test
    public void deliveryIsReversedAndReceived() throws Exception {
        seed();
        desktop();
        GoodsDeliveryNoteFrame frame = launch(GoodsDeliveryNoteFrame.class);
        GoodsReceiptNoteFrame receipt = null;
        try {
            type(frame, "WAREH_NUM", "T994951", "DELIV_MODE", "ITOD", "saveAction", "confirmAction", "deliverAction");
            act(frame, "reverseDeliverAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // After the reversal, the order's delivered pieces and boxes are 0 and stock is back
            // to 10 and 10.
            assertEquals("DG 0 0 0 / 10 10", order("DELIV") + " / " + stock());
            act(frame, "deliverAction", 500);
            waitIdle(frame);
            // The receipt screen is launched only after the second delivery, and type() gives it
            // the same box line that was delivered.
            receipt = launch(GoodsReceiptNoteFrame.class);
            type(receipt, "WAREH_NUM", "T994952", "RCV_MODE", "ITOD", "saveAction", "confirmAction", "receiveAction");
            assertEquals("RD 1 2 1", order("RCV"));
        } finally {
            // receipt stays null when a step before its launch throws.
            if (receipt != null) {
                close(receipt);
            }
            close(frame);
        }
    }

    /**
     * A note from the order saved with the box line of free sizes M 1 + L 2 x 1 box, then that line's bulk spec cell
     * emptied and the note saved again: STB_BXI keeps the line with no size assortment.
     */
    @Test
    public void freeSizeLineTakesEmptyBulkSpec() throws Exception {
        seed();
        desktop();
        GoodsDeliveryNoteFrame frame = launch(GoodsDeliveryNoteFrame.class);
        try {
            type(frame, "WAREH_NUM", "T994951", "DELIV_MODE", "ITOD", "saveAction");
            // The note's box grid; its current row is the line that type() added and saved.
            DataSet box = (DataSet) field(frame, "bxiDataSet");
            onEdt(() -> {
                box.setString("BLK_SPEC_NUM", "");
                // post() commits the edit to the dataset row, so the next save sends it.
                box.post();
                return null;
            });
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // Reads EGN_STR, the box count and SAT_ID IS NULL, which MySQL returns as 1 when true.
            // So the trailing "1 1" means 1 box with no SAT_ID.
            assertEquals("994951=1|994952=2 1 1", value("SELECT CONCAT(EGN_STR, ' ', ROUND(BOX), ' ', SAT_ID IS NULL) FROM "
                    + "STB_BXI WHERE STB_NUM IN " + STB));
        } finally {
            close(frame);
        }
    }

    /**
     * The order of internalOrderIsDelivered with a second box line M 2 + L 1 x 1 box that is not delivered, delivered and
     * received with the box line M 1 + L 2 x 1 box: reversing the receipt leaves the order RG with nothing received and
     * M 1, L 2 in transit to T994952 again; the note receives again.
     */
    @Test
    public void boxReceiptIsReversedAndReceivedAgain() throws Exception {
        // After seed(), a second assortment and box line are added. EGN_TBL_DTL is not touched by
        // cleanUp(), so its rows are deleted before the insert to keep reruns from duplicating
        // them. Each EGN_STR pair is a SPEC_ID and its pieces per box: 994951=2|994952=1 is M 2 +
        // L 1, 3 pieces a box, with DELIV_BOX 0 on the contract.
        seed();
        sql("DELETE FROM EGN_TBL_DTL WHERE EGN_STR = '994951=2|994952=1'",
                "INSERT INTO EGN_TBL_DTL (EGN_STR, SPEC_ID, QTY) VALUES ('994951=2|994952=1', 994951, 2), "
                + "('994951=2|994952=1', 994952, 1)",
                "INSERT INTO IBC_BXI (UNIT_ID, IBC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX, DELIV_BOX) "
                + "VALUES (1, 'T994951', 2, 994951, 994951, 'E1', '994951=2|994952=1', 3, 1, 0)",
                "INSERT INTO IBO_BXI (UNIT_ID, IBO_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX) VALUES "
                + "(1, 'T994951', 2, 994951, 994951, 'E1', '994951=2|994952=1', 3, 1)");
        // The result holds one snapshot per action containing "eceive": receive, reverse, receive.
        // The IT part is absent when its GROUP_CONCAT is NULL, because CONCAT then gives NULL and
        // CONCAT_WS skips it. After the reversal, M 1 and L 2 show in transit again.
        assertEquals("RD 1 2 1 / RG 0 0 0 IT 1 2 / RD 1 2 1", received(1, RECEIVED, "saveAction", "confirmAction", "receiveAction",
                "reverseReceiveAction", "receiveAction"));
    }

    /**
     * The order of internalOrderIsDelivered kept in pieces, with a third line of 1 piece that is not delivered, delivered
     * and received with the box line M 1 + L 2 x 1 box: reversing the receipt leaves the order RG with nothing received and
     * M 1, L 2 in transit to T994952 again; the note receives again.
     */
    @Test
    public void receiptWithALineNotDeliveredIsReversedAndReceivedAgain() throws Exception {
        seed();
        // Box entry is turned off on both the contract and the order, and their box lines are
        // removed. Product 994953 is then added to each as a third line of 1 piece, while
        // received() still types the receipt with the box line.
        sql("UPDATE IBC SET BXI_ENABLED = 'F' WHERE IBC_NUM = 'T994951'", "UPDATE IBO SET BXI_ENABLED = 'F' WHERE IBO_NUM = 'T994951'",
                "DELETE FROM IBC_BXI WHERE IBC_NUM = 'T994951'", "DELETE FROM IBO_BXI WHERE IBO_NUM = 'T994951'",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994953, 'T994951N', 994951, 994952, 994951, 'E1', 'F')",
                "INSERT INTO IBC_DTL (UNIT_ID, IBC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, "
                + "TAX, DELIV_QTY, RCV_QTY, ADM_QTY) VALUES (1, 'T994951', 3, 994953, 1, 5, 1, 5, 0, 5, 0, 0, 0, 0)",
                "INSERT INTO IBO_DTL (UNIT_ID, IBO_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, TAX, "
                + "MK_UNIT_PRICE, MKV) VALUES (1, 'T994951', 3, 994953, 1, 5, 1, 5, 0, 5, 0, 5, 5)");
        // The delivery note holds only the box line, so the third line is never delivered; even
        // so, the order reaches RD after each receive and RG after the reversal.
        assertEquals("RD 1 2 0 / RG 0 0 0 IT 1 2 / RD 1 2 0", received(1, RECEIVED, "saveAction", "confirmAction", "receiveAction",
                "reverseReceiveAction", "receiveAction"));
    }

    /**
     * With transit differences allowed and their events on, the order delivered with the box line M 1 + L 2 x 1 box and
     * received with it x 2 boxes: the receipt raises a pending event of 3 delivered and 6 received pieces; reversing the
     * receipt removes it.
     */
    @Test
    public void differingReceiptRaisesAnEvent() throws Exception {
        seed();
        // One condition shared by both updates and by the reset in finally.
        String flags = "PARM_ID IN ('TRANSIT_DIFFERENCE_ALLOWED', 'TRANSIT_DIFFERENCE_EVENT_ENABLED')";
        // Any event left from an earlier run is removed first, so the query sees only this run's
        // event.
        sql("DELETE FROM TRAN_DIFF_EVT WHERE DELIV_DOC_NUM = 'T994951'", "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE " + flags);
        try {
            // received(2, …) types 2 boxes of M 1 + L 2 on the receipt against the 1 box
            // delivered, giving 3 delivered and 6 received pieces. After the reversal the query
            // finds no row, and StringBuilder appends that null as the text null.
            assertEquals("PG 3 6 / null", received(2, "SELECT CONCAT_WS(' ', PROGRESS, ROUND(TTL_DELIV_QTY), ROUND(TTL_RCV_QTY)) "
                    + "FROM TRAN_DIFF_EVT WHERE DELIV_DOC_NUM = 'T994951'", "saveAction", "confirmAction", "receiveAction",
                    "reverseReceiveAction"));
            // Events off: the differing receipt raises none, and its reversal removes none.
            seed();
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'TRANSIT_DIFFERENCE_EVENT_ENABLED'");
            // The same 2-box receipt still takes the order to RD and then RG.
            assertEquals("RD / RG", received(2, "SELECT PROGRESS FROM IBO WHERE IBO_NUM = 'T994951'", "saveAction",
                    "confirmAction", "receiveAction", "reverseReceiveAction"));
        } finally {
            // Runs even on failure, so later tests start with both flags off and no event rows.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE " + flags, "DELETE FROM TRAN_DIFF_EVT WHERE DELIV_DOC_NUM = 'T994951'");
        }
    }

    /**
     * With INTERNAL_ORDER_SDMR_ENABLED on (the order screen's Restart Receive is on only then), the order delivered and
     * received with the box line M 1 + L 2 x 1 box (RD): restarting its receiving on the order's screen leaves it DD.
     */
    @Test
    public void receivingIsRestartedOnTheOrder() throws Exception {
        seed();
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'INTERNAL_ORDER_SDMR_ENABLED'");
        InternalOrderFrame order = null;
        try {
            // Only the RD state that the call leaves behind matters; its snapshot text is
            // discarded.
            received(1, RECEIVED, "saveAction", "confirmAction", "receiveAction");
            order = launch(InternalOrderFrame.class);
            waitIdle(order);
            // The refresh loads the order list before the seeded order is located in it.
            act(order, "refreshAction", 300);
            waitIdle(order);
            DataSet master = (DataSet) field(order, "masterDataSet");
            // Makes T994951 the current row for restartReceiveAction; the locate result itself is
            // not checked.
            onEdt(() -> {
                DataRow key = new DataRow(master, "IBO_NUM");
                key.setString("IBO_NUM", "T994951");
                return master.locate(key, Locate.FIRST);
            });
            act(order, "restartReceiveAction", 500);
            waitIdle(order);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("DD", value("SELECT PROGRESS FROM IBO WHERE IBO_NUM = 'T994951'"));
        } finally {
            // The flag is reset before the screen closes, and also on failure.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'INTERNAL_ORDER_SDMR_ENABLED'");
            if (order != null) {
                close(order);
            }
        }
    }

    /**
     * A new internal order from the contract of seed() kept in pieces (M 2, L 4), imported, and L typed on a third line
     * (issue 65): Save refuses it with a message naming L; the line deleted, the order is saved with M 2, L 4.
     */
    @Test
    public void productOnASecondLineIsRefused() throws Exception {
        seed();
        // Only the contract loses its box lines; the order that refusedLine() imports from it is
        // new.
        sql("UPDATE IBC SET BXI_ENABLED = 'F' WHERE IBC_NUM = 'T994951'", "DELETE FROM IBC_BXI WHERE IBC_NUM = 'T994951'");
        // The expected text is the PROD_ID and pieces of the new order's two imported lines after
        // the typed L line is deleted. Product ids 994951 and 994952 are M and L, numbered like
        // their specs.
        assertEquals("994951 2, 994952 4", refusedLine("detail", "T994951L already exists", line -> {
            line.setString("PROD_CODE", "T994951L");
            line.setBigDecimal("QTY", BigDecimal.ONE);
        }, "PROD_ID, ' ', ROUND(QTY)", "IBO_DTL"));
    }

    /**
     * A new internal order from the contract of seed(), imported (the box line M 1 + L 2 x 2 boxes), and that box line
     * typed again x 1 box (issue 65): Save refuses it with a message naming it; the line deleted, the order is saved with
     * the imported box line.
     */
    @Test
    public void secondBoxLineOfAnAssortmentIsRefused() throws Exception {
        seed();
        // The imported box line keeps its 2 boxes; the typed copy with the same class, color,
        // edition and assortment is the line Save names.
        assertEquals("994951=1|994952=2 2", refusedLine("bxi", "T994951, 994951, E1, 994951=1|994952=2 already exists", box -> {
            box.setString("PROD_CLS_CODE", "T994951");
            box.setBigDecimal("COLOR_ID", new BigDecimal(994951));
            box.setString("COLOR_CODE", "T99495C");
            // Each size quantity goes in the column that sizeCell returns for that spec code.
            box.setBigDecimal(sizeCell("T99495M"), BigDecimal.ONE);
            box.setBigDecimal(sizeCell("T99495L"), new BigDecimal(2));
            box.setBigDecimal("BOX", BigDecimal.ONE);
        }, "EGN_STR, ' ', ROUND(BOX)", "IBO_BXI"));
    }

    /**
     * A new internal order from the contract T994951, imported, with a new line typed on the grid of that prefix ("detail"
     * or "bxi"): Save refuses it with a message holding that text, and the screen goes on: the line deleted, the order is
     * saved. Those columns of its lines in that table.
     */
    private static String refusedLine(String grid, String message, Consumer<DataSet> typing, String columns, String table)
            throws Exception {
        desktop();
        InternalOrderFrame frame = launch(InternalOrderFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 300);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            onEdt(() -> {
                // The contract number is set on the new order before importIbcAction runs.
                master.setString("IBC_NUM", "T994951");
                return null;
            });
            act(frame, "importIbcAction", 300);
            waitIdle(frame);
            // The grid prefix builds the action and dataset names: detail gives detailNewAction,
            // detailDataSet and detailDeleteAction, and bxi gives the bxi ones.
            act(frame, grid + "NewAction", 300);
            onEdt(() -> {
                typing.accept((DataSet) field(frame, grid + "DataSet"));
                return null;
            });
            // Save is queued with invokeLater, so this thread does not wait for the action. After
            // the sleep, the thread reads the message Save showed and disposes the dialogs.
            EventQueue.invokeLater(() -> ((Action) field(frame, "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            String shown = onEdt(() -> shownMessage());
            // The shown text is used as the failure message, so an unexpected message appears in
            // the report.
            assertTrue(shown, shown != null && shown.contains(message));
            onEdt(() -> {
                disposeDialogs();
                return null;
            });
            // Deletes the typed line, which is that grid's current row, before the second save.
            act(frame, grid + "DeleteAction", 300);
            EventQueue.invokeLater(() -> ((Action) field(frame, "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // The seeded order T994951 comes from the same contract, so it is excluded to leave
            // only the order just saved.
            return value("SELECT GROUP_CONCAT(CONCAT(" + columns + ") ORDER BY LINE_NUM SEPARATOR ', ') FROM " + table
                    + " WHERE IBO_NUM IN (SELECT IBO_NUM FROM IBO WHERE IBC_NUM = 'T994951' AND IBO_NUM <> 'T994951')");
        } finally {
            close(frame);
        }
    }

    /**
     * The order delivered on the screen with the box line M 1 + L 2 x 1 box and a receipt note from it at T994952 typed with
     * that line x boxes; then the receipt's actions, each leaving no message: what the query gives after each receiving
     * action.
     */
    private static String received(int boxes, String query, String... actions) throws Exception {
        desktop();
        GoodsDeliveryNoteFrame frame = launch(GoodsDeliveryNoteFrame.class);
        GoodsReceiptNoteFrame receipt = null;
        try {
            type(frame, "WAREH_NUM", "T994951", "DELIV_MODE", "ITOD", "saveAction", "confirmAction", "deliverAction");
            receipt = launch(GoodsReceiptNoteFrame.class);
            // No actions run yet: type() adds the box line at 1 box, and its BOX value is
            // overwritten below with the requested count.
            type(receipt, "WAREH_NUM", "T994952", "RCV_MODE", "ITOD");
            // boxDataSet2 is the receipt's box grid, the same dataset that type() filled.
            DataSet box = (DataSet) field(receipt, "boxDataSet2");
            onEdt(() -> {
                box.setBigDecimal("BOX", new BigDecimal(boxes));
                box.post();
                return null;
            });
            StringBuilder values = new StringBuilder();
            for (String a : actions) {
                act(receipt, a, 500);
                waitIdle(receipt);
                assertNull(a, onEdt(() -> shownMessage()));
                // "eceive" matches both receiveAction and reverseReceiveAction but not save or
                // confirm. The snapshots are joined with " / ".
                if (a.contains("eceive")) {
                    values.append(values.length() > 0 ? " / " : "").append(value(query));
                }
            }
            return values.toString();
        } finally {
            if (receipt != null) {
                close(receipt);
            }
            close(frame);
        }
    }

    /** Box entry turned on in a new note: the box tab's New line is on. */
    @Test
    public void boxEntryTurnsTheBoxNewLineOn() throws Exception {
        seed();
        desktop();
        GoodsDeliveryNoteFrame frame = launch(GoodsDeliveryNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 300);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            onEdt(() -> {
                master.setString("WAREH_NUM", "T994951");
                master.setString("DELIV_MODE", "ITOD");
                master.setString("BXI_ENABLED", "T");
                return null;
            });
            // assertEquals compares the Boolean returned by onEdt with true.
            assertEquals(true, onEdt(() -> ((javax.swing.Action) field(frame, "bxiNewAction")).isEnabled()));
        } finally {
            close(frame);
        }
    }

    /**
     * The order delivered by a note of piece lines M 1, L 2 (box entry off): Generate on the Goods Receiving Task screen
     * makes its receipt, which is confirmed and received: the order is RD, received M 1, L 2.
     */
    @Test
    public void pieceDeliveryIsReceivedByTask() throws Exception {
        seed();
        desktop();
        // The note has piece lines only, with box entry left off.
        deliverPieces("ITOD", "IBO");
        receiveByTask("T994951");
        // The final 0 is the order's received boxes, since the delivery held no box lines.
        assertEquals("RD 1 2 0", order("RCV"));
    }

    /**
     * A checked transfer note in boxes (M 2, L 4 in the box line M 1 + L 2 x 2 boxes) delivered by a note of piece lines
     * M 1, L 2: Generate on the Goods Receiving Task screen makes its receipt, which is confirmed and received: the note
     * is RD, received M 1, L 2.
     */
    @Test
    public void transferNoteDeliveredByPiecesIsReceivedByTask() throws Exception {
        seedTransfer();
        desktop();
        deliverPieces("TRAN", "TFN");
        receiveByTask("T994951");
        // The transfer note's query has no box part, only its progress and the received pieces per
        // line.
        assertEquals("RD 1 2", value("SELECT CONCAT(PROGRESS, ' ', (SELECT GROUP_CONCAT(ROUND(RCV_QTY) ORDER BY LINE_NUM "
                + "SEPARATOR ' ') FROM TFN_DTL WHERE TFN_NUM = 'T994951')) FROM TFN WHERE TFN_NUM = 'T994951'"));
    }

    /**
     * A note at T994951 in that mode from the document T994951 of that type, box entry off, with the piece lines M 1,
     * L 2; saved, confirmed and delivered, each leaving no message.
     */
    private static void deliverPieces(String mode, String docType) throws Exception {
        GoodsDeliveryNoteFrame frame = launch(GoodsDeliveryNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 300);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            onEdt(() -> {
                master.setString("WAREH_NUM", "T994951");
                master.setString("DELIV_MODE", mode);
                // The source document type chooses between the order (IBO) and the transfer note
                // (TFN), both numbered T994951.
                master.setString("SRC_DOC_TYPE", docType);
                master.setString("SRC_DOC_NUM", "T994951");
                return null;
            });
            // Each pair is a product code and its pieces, and a new detail line is opened for each
            // one.
            for (String[] line : new String[][] {{"T994951M", "1"}, {"T994951L", "2"}}) {
                act(frame, "detailNewAction", 300);
                onEdt(() -> {
                    detail.setString("PROD_CODE", line[0]);
                    detail.setBigDecimal("QTY", new BigDecimal(line[1]));
                    detail.post();
                    return null;
                });
            }
            for (String a : new String[] {"saveAction", "confirmAction", "deliverAction"}) {
                act(frame, a, 500);
                waitIdle(frame);
                assertNull(a, onEdt(() -> shownMessage()));
            }
        } finally {
            close(frame);
        }
    }

    /**
     * Generate on the Goods Receiving Task screen for the task of that document; the receipt it shows confirmed and
     * received, each leaving no message.
     */
    private static void receiveByTask(String num) throws Exception {
        GoodsReceivingTaskFrame tasks = launch(GoodsReceivingTaskFrame.class);
        GoodsReceiptNoteFrame note = null;
        try {
            waitIdle(tasks);
            act(tasks, "refreshAction", 300);
            waitIdle(tasks);
            // The whole selection runs on the event thread: locate must find the task, the table
            // row is set to the dataset's current row, and Generate fires directly.
            onEdt(() -> {
                DataSet list = (DataSet) field(tasks, "dataSet");
                DataRow key = new DataRow(list, "TASK_DOC_NUM");
                key.setString("TASK_DOC_NUM", num);
                assertEquals(true, list.locate(key, Locate.FIRST));
                ((javax.swing.JTable) field(tasks, "listTable")).setRowSelectionInterval(list.getRow(), list.getRow());
                ((javax.swing.Action) field(tasks, "generateAction")).actionPerformed(null);
                return null;
            });
            // Generate's work is awaited with the sleep and then waitIdle before the receipt
            // screen is looked up.
            Thread.sleep(500);
            waitIdle(tasks);
            assertNull(onEdt(() -> shownMessage()));
            // Finds the receipt screen opened by Generate, which the finally block closes.
            note = frame(GoodsReceiptNoteFrame.class);
            waitIdle(note);
            for (String a : new String[] {"confirmAction", "receiveAction"}) {
                act(note, a, 500);
                waitIdle(note);
                assertNull(a, onEdt(() -> shownMessage()));
            }
        } finally {
            if (note != null) {
                close(note);
            }
            close(tasks);
        }
    }

    /** The delivering warehouse's stock on hand of M and L. */
    private static String stock() throws Exception {
        // Ordered by PROD_ID, so M (994951) comes before L (994952); right after seed() this gives
        // "10 10".
        return value("SELECT GROUP_CONCAT(ROUND(STK_ON_HAND) ORDER BY PROD_ID SEPARATOR ' ') FROM WAREH_STK WHERE WAREH_ID = 994951");
    }

    /** The order's progress, its lines' delivered or received (prefix) pieces and its boxes. */
    private static String order(String prefix) throws Exception {
        // The prefix DELIV reads DELIV_QTY and TTL_DELIV_BOX, and RCV reads the receiving columns.
        // There is no IFNULL here, so a NULL box total turns the whole CONCAT NULL.
        return value("SELECT CONCAT(PROGRESS, ' ', (SELECT GROUP_CONCAT(ROUND(" + prefix + "_QTY) ORDER BY LINE_NUM SEPARATOR ' ') "
                + "FROM IBO_DTL WHERE IBO_NUM = 'T994951'), ' ', ROUND(TTL_" + prefix + "_BOX)) FROM IBO WHERE IBO_NUM = 'T994951'");
    }

    /** A checked internal order of a box type from warehouse T994951 to T994952, free box lines allowed. */
    private static void seed() throws Exception {
        // cleanUp() runs first, so rows left by a failed test never clash with the inserts.
        cleanUp();
        // The quantities agree across tables. Lines of M 2 and L 4 at price 5 give TTL_QTY 6 and
        // TTL_VAL 30. The box line's UNIT_QTY 3 (M 1 + L 2) times BOX 2 gives the same 6 pieces,
        // matching TTL_BOX 2.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994951, 'T994951', 'T994951', 'A'), "
                + "(994952, 'T994952', 'T994952', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994951, 1, 'T994951', 'F'), "
                + "(994952, 1, 'T994952', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994951, 1, 'WH'), (994952, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED, NEG_STK) VALUES (994951, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F'), (994952, 1, 1, 'A', 'T', 'F', 'F', "
                + "'F', 'F')",
                "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (994951, 'ITOD', 'F', 'NN')",
                "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (994952, 'ITOD', 'F')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994951, 'T99495M', 'T99495M', 'M', 'T99495', 'F'), (994952, 'T99495L', 'T99495L', 'L', 'T99495', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994951, 'T99495C', 'T99495C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994951, 'T994951', 'T994951', 'T', 0, "
                + "'T99495', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994951, 'T994951M', 994951, 994951, 994951, 'E1', 'F'), (994952, 'T994951L', 994951, 994951, 994952, 'E1', 'F')",
                "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                + "(994951, 994951, 10, 0, 0, 0, 0), (994951, 994952, 10, 0, 0, 0, 0)",
                "INSERT INTO IBC (UNIT_ID, IBC_NUM, DOC_DATE, BXI_ENABLED, EFFECTIVE, DELIV_WAREH_ID, RCV_WAREH_ID, PROGRESS, "
                + "SUSPENDED, CANCELLED, SPL_ENABLED, MULTI_IMPL, IMPL_BY_INS, PLAN_CTRL, TTL_QTY, TTL_VAL, OPR_ID, CHK_TIME) "
                + "VALUES (1, 'T994951', CURRENT_DATE, 'T', 'T', 994951, 994952, 'CK', 'F', 'F', 'F', 'T', 'T', 'F', 6, 30, 1, NOW())",
                "INSERT INTO IBC_DTL (UNIT_ID, IBC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, "
                + "TAX, DELIV_QTY, RCV_QTY, ADM_QTY) VALUES (1, 'T994951', 1, 994951, 2, 5, 1, 5, 0, 10, 0, 0, 0, 0), "
                + "(1, 'T994951', 2, 994952, 4, 5, 1, 5, 0, 20, 0, 0, 0, 0)",
                "INSERT INTO IBC_BXI (UNIT_ID, IBC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX, DELIV_BOX) "
                + "VALUES (1, 'T994951', 1, 994951, 994951, 'E1', '994951=1|994952=2', 3, 2, 0)",
                "INSERT INTO IBO (UNIT_ID, IBO_NUM, IBC_NUM, IBO_KIND, DOC_DATE, BXI_ENABLED, DELIV_WAREH_ID, RCV_WAREH_ID, PROGRESS, "
                + "SUSPENDED, CANCELLED, EFFECTIVE, TTL_QTY, TTL_VAL, TTL_BOX, OPR_ID, OP_TIME, CHK_TIME) VALUES (1, 'T994951', 'T994951', "
                + "'T', CURRENT_DATE, 'T', 994951, 994952, 'CK', 'F', 'F', 'T', 6, 30, 2, 1, NOW(), NOW())",
                "INSERT INTO IBO_DTL (UNIT_ID, IBO_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, TAX, "
                + "MK_UNIT_PRICE, MKV) VALUES (1, 'T994951', 1, 994951, 2, 5, 1, 5, 0, 10, 0, 5, 10), "
                + "(1, 'T994951', 2, 994952, 4, 5, 1, 5, 0, 20, 0, 5, 20)",
                "INSERT INTO IBO_BXI (UNIT_ID, IBO_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX) VALUES "
                + "(1, 'T994951', 1, 994951, 994951, 'E1', '994951=1|994952=2', 3, 2)");
        // The helpers are cleared after the inserts, so the screens do not rely on state from
        // before them.
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
    }

    /** The warehouses and goods of seed() and a checked transfer note in boxes of them, T994951 to T994952. */
    private static void seedTransfer() throws Exception {
        seed();
        // Adds TRAN delivery and receiving modes and a transfer note with the same lines, box line
        // and totals as the order that seed() wrote, which stays in place.
        sql("INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (994951, 'TRAN', 'F', 'NN')",
                "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (994952, 'TRAN', 'F')",
                "INSERT INTO TFN (UNIT_ID, TFN_NUM, DOC_DATE, BXI_ENABLED, DELIV_UNIT_ID, DELIV_WAREH_ID, RCV_UNIT_ID, RCV_WAREH_ID, "
                + "FSCL_UNIT_ID, DELIV_FSCL_UNIT_ID, RCV_FSCL_UNIT_ID, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED, TTL_QTY, TTL_VAL, "
                + "TTL_BOX, OPR_ID, CHK_TIME) VALUES (1, 'T994951', CURRENT_DATE, 'T', 1, 994951, 1, 994952, 1, 1, 1, 'T', 'CK', 'F', "
                + "'F', 6, 30, 2, 1, NOW())",
                "INSERT INTO TFN_DTL (UNIT_ID, TFN_NUM, LINE_NUM, ROW_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, "
                + "VAL, TAX, MK_UNIT_PRICE, MKV) VALUES (1, 'T994951', 1, 1, 994951, 2, 5, 1, 5, 0, 10, 0, 5, 10), "
                + "(1, 'T994951', 2, 2, 994952, 4, 5, 1, 5, 0, 20, 0, 5, 20)",
                "INSERT INTO TFN_BXI (UNIT_ID, TFN_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX) VALUES "
                + "(1, 'T994951', 1, 994951, 994951, 'E1', '994951=1|994952=2', 3, 2)");
    }

    /**
     * New note on the screen: the warehouse and mode, the order T994951 as source, box mode, the box line M 1 + L 2 x 1 box
     * on the box tab; then the actions, each leaving no message.
     */
    private static void type(MasterDetailFrame frame, String warehField, String wareh, String modeField, String mode,
            String... actions) throws Exception {
        waitIdle(frame);
        act(frame, "newAction", 300);
        DataSet master = (DataSet) field(frame, "masterDataSet");
        // The receipt's box grid is boxDataSet2 and the note's is bxiDataSet; the master fields
        // are shared.
        DataSet box = (DataSet) field(frame, frame instanceof GoodsReceiptNoteFrame ? "boxDataSet2" : "bxiDataSet");
        onEdt(() -> {
            master.setString(warehField, wareh);
            master.setString(modeField, mode);
            master.setString("SRC_DOC_TYPE", "IBO");
            master.setString("SRC_DOC_NUM", "T994951");
            // bxiNewAction is enabled once box entry is on, as boxEntryTurnsTheBoxNewLineOn
            // checks.
            master.setString("BXI_ENABLED", "T");
            return null;
        });
        act(frame, "bxiNewAction", 300);
        String m = sizeCell("T99495M");
        String l = sizeCell("T99495L");
        onEdt(() -> {
            box.setString("PROD_CLS_CODE", "T994951");
            box.setBigDecimal("COLOR_ID", new BigDecimal(994951));
            box.setString("COLOR_CODE", "T99495C");
            box.setBigDecimal(m, BigDecimal.ONE);
            box.setBigDecimal(l, new BigDecimal(2));
            box.setBigDecimal("BOX", BigDecimal.ONE);
            // post() commits the box line, M 1 + L 2 pieces a box at 1 box, before the actions
            // run.
            box.post();
            return null;
        });
        // Each action is followed by waitIdle and a no-message check that carries the action's
        // name as its failure text.
        for (String a : actions) {
            act(frame, a, 500);
            waitIdle(frame);
            assertNull(a, onEdt(() -> shownMessage()));
        }
    }

    /**
     * Delete line on a new note of piece lines (box entry off): M 1 typed and deleted, then M 1 and L 2 typed and saved;
     * on the note just saved L deleted and the note saved again: the grid and STB_DTL hold M 1 alone.
     */
    @Test
    public void deleteLineWorksOnANewAndAJustSavedNote() throws Exception {
        seed();
        desktop();
        GoodsDeliveryNoteFrame frame = launch(GoodsDeliveryNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 300);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            onEdt(() -> {
                master.setString("WAREH_NUM", "T994951");
                master.setString("DELIV_MODE", "ITOD");
                master.setString("SRC_DOC_TYPE", "IBO");
                master.setString("SRC_DOC_NUM", "T994951");
                return null;
            });
            // A null entry stands for a delete step: M 1 is added and deleted, leaving 0 rows,
            // then M 1 and L 2 are added.
            for (String[] line : new String[][] {{"T994951M", "1"}, null, {"T994951M", "1"}, {"T994951L", "2"}}) {
                if (line == null) {
                    act(frame, "detailDeleteAction", 300);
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
            // Locate makes the L line current, so detailDeleteAction removes L and not M.
            onEdt(() -> {
                DataRow key = new DataRow(detail, "PROD_CODE");
                key.setString("PROD_CODE", "T994951L");
                return detail.locate(key, Locate.FIRST);
            });
            act(frame, "detailDeleteAction", 300);
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // The grid holds 1 row, and STB_DTL holds product 994951 (M) at 1 piece.
            assertEquals("1 994951 1", onEdt(() -> detail.getRowCount()) + " " + value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', "
                    + "ROUND(QTY))) FROM STB_DTL WHERE STB_NUM IN " + STB));
        } finally {
            close(frame);
        }
    }
}
