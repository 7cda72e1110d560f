/*
 * Checks that a double click on the deferred-settle frame's unselected-shops table moves a shop
 * into its selected data set. A shop, 992449, is seeded first so that the selectable list is not
 * empty, and it is deleted again in the finally block.
 */
package com.jalratro.crosslink.retail.counter.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;

import org.junit.Test;

/** Deferred shop settling: shops are picked from the selectable list into the list to settle. */
public class ShopDeferredSettleFrameTest {

    /** A double click on a selectable shop moves it to the list to settle. */
    @Test(timeout = 60000)
    public void doubleClickSelectsTheShop() throws Exception {
        desktop();
        // The seeded shop has CT_DEP F; the test expects a shop with that value to appear among
        // the selectable ones.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992449, 'T992449', 'T992449', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992449, 1, 'T992449', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992449, 1, 'SH')",
                "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, SHOP_TYPE, CT_DEP) VALUES (992449, 1, 'A', 'SS', 'F')");
        ShopDeferredSettleFrame frame = null;
        try {
            frame = launch(ShopDeferredSettleFrame.class);
            ShopDeferredSettleFrame f = frame;
            DataSet unselected = (DataSet) field(f, "unselectedDataSet");
            // Polls up to about 10 seconds for the unselected list to load before waiting on the
            // frame's wireWorker.
            for (int i = 0; i < 200 && onEdt(() -> unselected.getRowCount()) == 0; i++) {
                Thread.sleep(50);
            }
            ScreenFixture.idle(f, "wireWorker");
            EventQueue.invokeAndWait(() -> {
                JdbTable table = (JdbTable) field(f, "unselectedTable");
                // Row 0 is whichever shop is listed first, so the assertion only counts selected
                // rows and does not name the shop.
                table.setRowSelectionInterval(0, 0);
                // A click count of 2 makes this MOUSE_CLICKED a double click, at point 5,5 of the
                // table.
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2,
                        false, MouseEvent.BUTTON1));
            });
            DataSet selected = (DataSet) field(f, "selectedDataSet");
            assertEquals("1", onEdt(() -> selected.getRowCount() + ""));
        } finally {
            if (frame != null) {
                // frame is null when launch failed, and the shop rows below are deleted either
                // way.
                ScreenFixture.close(frame);
            }
            sql("DELETE FROM SHOP WHERE SHOP_ID = 992449", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992449",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992449", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992449");
        }
    }
}
