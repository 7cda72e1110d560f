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

import org.junit.AfterClass;
import org.junit.Test;

/** The pending stock adjustment note screen, as SA, on the goods receipt note tests' warehouse (no locations). */
public class PendingStockAdjustmentNoteFrameTest {
    @AfterClass
    public static void cleanUp() throws Exception {
        sql("DELETE FROM SPA_BOX WHERE SPA_NUM IN (SELECT SPA_NUM FROM SPA WHERE WAREH_ID = 994941)",
                "DELETE FROM SPA_DTL WHERE SPA_NUM IN (SELECT SPA_NUM FROM SPA WHERE WAREH_ID = 994941)",
                "DELETE FROM SPA WHERE WAREH_ID = 994941", "DELETE FROM BOX_DTL WHERE BOX_CODE = 'T99494B1'",
                "DELETE FROM BOX WHERE BOX_CODE = 'T99494B1'");
        GoodsReceiptNoteFrameTest.cleanUp();
    }

    /**
     * A new bulk boxed note, box T99494B1 (L 3, M 1) on line 1 and again on line 2 (the key takes the location the box line
     * is given as it is posted): refused, the pieces stay M 1, L 3; line 2 deleted, saved: SPA_DTL holds M 1, L 3.
     */
    @Test
    public void boxTypedTwiceIsRefusedAndAddsNoPieces() throws Exception {
        cleanUp();
        GoodsReceiptNoteFrameTest.seed();
        sql("INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, COLOR_ID, EDITION, TTL_QTY, BXI_ENABLED, EFFECTIVE) VALUES "
                + "('T99494B1', 994941, 994941, 'E1', 4, 'F', 'T')", "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, ROW_NUM, "
                + "PROD_ID, QTY) VALUES ('T99494B1', 1, 1, 994942, 3), ('T99494B1', 2, 2, 994941, 1)");
        desktop();
        PendingStockAdjustmentNoteFrame frame = launch(PendingStockAdjustmentNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 300);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            onEdt(() -> {
                master.setString("WAREH_NUM", "T994941");
                master.setString("STK_TYPE", "EP");
                master.setString("STK_FORM", "BB");
                return null;
            });
            DataSet box = (DataSet) field(frame, "boxDataSet");
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            act(frame, "boxNewAction", 300);
            assertNull(postBox(box, "T99494B1"));
            act(frame, "boxNewAction", 300);
            assertEquals("Box code, Location ID T99494B1, 0 already exists. T994941M 1, T994941L 3",
                    postBox(box, "T99494B1") + " " + pieces(detail));
            act(frame, "boxDeleteAction", 300);
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("994941 1, 994942 3", value("SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID "
                    + "SEPARATOR ', ') FROM SPA_DTL WHERE SPA_NUM IN (SELECT SPA_NUM FROM SPA WHERE WAREH_ID = 994941)"));
        } finally {
            close(frame);
        }
    }
}
