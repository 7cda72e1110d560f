/*
 * Drives the pending stock adjustment note screen on the warehouse, products and colour that
 * GoodsReceiptNoteFrameTest seeds, using its postBox and pieces helpers. Both tests share
 * boxTypedTwice. It cleans up, seeds, inserts one box, runs any extra statements and opens a new
 * note. It then posts the same box twice, deletes the refused line, saves, and reads SPA_DTL back
 * by SQL. The teardown removes the notes of warehouse 994941, the box and any locations before
 * running the receipt test's own cleanUp.
 */
package com.jalratro.crosslink.logistics.stocktake.client;

import static com.jalratro.crosslink.logistics.receiving.client.GoodsReceiptNoteFrameTest.pieces;
import static com.jalratro.crosslink.logistics.receiving.client.GoodsReceiptNoteFrameTest.postBox;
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

import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceiptNoteFrameTest;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Test;

/** The pending stock adjustment note screen, as SA, on the goods receipt note tests' warehouse (no locations). */
public class PendingStockAdjustmentNoteFrameTest {
    @AfterClass
    public static void cleanUp() throws Exception {
        // Detail and box rows are found through a subquery on SPA, so they are deleted before SPA
        // itself.
        sql("DELETE FROM SPA_BOX WHERE SPA_NUM IN (SELECT SPA_NUM FROM SPA WHERE WAREH_ID = 994941)",
                "DELETE FROM SPA_DTL WHERE SPA_NUM IN (SELECT SPA_NUM FROM SPA WHERE WAREH_ID = 994941)",
                "DELETE FROM SPA WHERE WAREH_ID = 994941", "DELETE FROM BOX_DTL WHERE BOX_CODE = 'T99494B1'",
                "DELETE FROM BOX WHERE BOX_CODE = 'T99494B1'", "DELETE FROM WAREH_LOC WHERE WAREH_ID = 994941");
        // Called last, after the rows here that use the warehouse and products it seeded are gone.
        GoodsReceiptNoteFrameTest.cleanUp();
    }

    /**
     * A new bulk boxed note, box T99494B1 (L 3, M 1) on line 1 and again on line 2 (the key takes the location the box line
     * is given as it is posted): refused, the pieces stay M 1, L 3; line 2 deleted, saved: SPA_DTL holds M 1, L 3.
     */
    @Test
    public void boxTypedTwiceIsRefusedAndAddsNoPieces() throws Exception {
        // Without locations, the location id in both the message and SPA_DTL is 0.
        boxTypedTwice(null, "0");
    }

    /**
     * As above in a warehouse with locations, the location T99494L1 given on the box tab's location bar (issue 80): the
     * second line is refused at that location, and the pieces are saved there.
     */
    @Test
    public void boxTypedTwiceAtTheBarsLocationIsRefused() throws Exception {
        // Turns locations on for the warehouse and adds T99494L1 with LOC_ID 994941, the id the
        // message and SPA_DTL are expected to show.
        boxTypedTwice("T99494L1", "994941", "UPDATE WAREH SET LOC_ADOPTED = 'T' WHERE WAREH_ID = 994941", "INSERT INTO WAREH_LOC "
                + "(WAREH_ID, LOC_NUM, LOC_NAME, LOC_ID, DELETED) VALUES (994941, 'T99494L1', 'T99494L1', 994941, 'F')");
    }

    /** The test above: the location (null: none) typed on the box tab's bar, its id, the statements run after the seed. */
    private static void boxTypedTwice(String loc, String locId, String... statements) throws Exception {
        // cleanUp comes first so that leftovers of an earlier run cannot clash with the seed.
        cleanUp();
        GoodsReceiptNoteFrameTest.seed();
        // Box T99494B1 holds 3 of product 994942 and 1 of 994941, so TTL_QTY is 4. The expected
        // strings show them as T994941L and T994941M.
        sql("INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, COLOR_ID, EDITION, TTL_QTY, BXI_ENABLED, EFFECTIVE) VALUES "
                + "('T99494B1', 994941, 994941, 'E1', 4, 'F', 'T')", "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, ROW_NUM, "
                + "PROD_ID, QTY) VALUES ('T99494B1', 1, 1, 994942, 3), ('T99494B1', 2, 2, 994941, 1)");
        // Run after the box insert and before the frame opens, so the screen starts with the
        // location setting already in place.
        sql(statements);
        desktop();
        PendingStockAdjustmentNoteFrame frame = launch(PendingStockAdjustmentNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 300);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            onEdt(() -> {
                // Warehouse, stock type and form are set on the new note's master row before any
                // box line is added.
                master.setString("WAREH_NUM", "T994941");
                master.setString("STK_TYPE", "EP");
                master.setString("STK_FORM", "BB");
                if (loc != null) {
                    // setText fires no focus event, so every focus listener of the bar's field is
                    // called by hand, as leaving the field would.
                    JTextField bar = (JTextField) field(field(frame, "boxLocationPanel"), "locNumField");
                    bar.setText(loc);
                    for (FocusListener l : bar.getFocusListeners()) {
                        l.focusLost(new FocusEvent(bar, FocusEvent.FOCUS_LOST));
                    }
                }
                return null;
            });
            DataSet box = (DataSet) field(frame, "boxDataSet");
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            act(frame, "boxNewAction", 300);
            // The first posting of the box comes back with no message.
            assertNull(postBox(box, "T99494B1"));
            act(frame, "boxNewAction", 300);
            // The second posting is refused with a duplicate message naming the box code and the
            // location id. The pieces still read M 1, L 3, not doubled to M 2, L 6.
            assertEquals("Box code, Location ID T99494B1, " + locId + " already exists. T994941M 1, T994941L 3",
                    postBox(box, "T99494B1") + " " + pieces(detail));
            // Deletes the refused second line before the note is saved.
            act(frame, "boxDeleteAction", 300);
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // Each product appears once with its quantity and location id: 994941 with 1 and
            // 994942 with 3, both at LOC_ID 0 or 994941.
            assertEquals("994941 1 " + locId + ", 994942 3 " + locId, value("SELECT GROUP_CONCAT(CONCAT_WS(' ', PROD_ID, "
                    + "ROUND(QTY), LOC_ID) ORDER BY PROD_ID SEPARATOR ', ') FROM SPA_DTL WHERE SPA_NUM IN (SELECT SPA_NUM "
                    + "FROM SPA WHERE WAREH_ID = 994941)"));
        } finally {
            close(frame);
        }
    }
}
