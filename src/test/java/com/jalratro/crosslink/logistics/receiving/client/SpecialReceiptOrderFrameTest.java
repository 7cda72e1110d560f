/*
 * Drives the special receipt order screen against rows seeded straight into the database. The test
 * clears leftovers, switches FREE_PRODUCT_BXI_ENABLED on, and inserts two specs, a colour, and a
 * product class with two products. It also inserts a saved order with two detail lines and one box
 * line. It then launches the frame, refreshes its list and moves the master cursor onto the order.
 * The class teardown and the start of the test both run cleanUp, and the three helper clear calls
 * follow every change of the seeded rows.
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
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;

import org.junit.AfterClass;
import org.junit.Test;

/** The special receipt order screen in box mode, as SA: a saved order with a box line of free sizes reopens. */
public class SpecialReceiptOrderFrameTest {
    /**
     * Deletes children before their parents: box lines and details before the order, and products
     * before their class. It also sets the parameter back to 'F'. The test calls it first too, so
     * rows left by a run that stopped early cannot collide with the fixed keys inserted again.
     */
    @AfterClass
    public static void cleanUp() throws Exception {
        sql("DELETE FROM SRO_BXI WHERE SRO_NUM = 'T994961'", "DELETE FROM SRO_DTL WHERE SRO_NUM = 'T994961'",
                "DELETE FROM SRO WHERE SRO_NUM = 'T994961'", "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 994961",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994961", "DELETE FROM SPEC WHERE SPEC_ID IN (994961, 994962)",
                "DELETE FROM COLOR WHERE COLOR_ID = 994961",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
    }

    /**
     * An order of box mode holding the box line M 1 + L 2 (no size assortment) x 2 boxes and its pieces, opened from the
     * list: the box grid shows the line, no message.
     */
    @Test
    public void savedBoxLineOfFreeSizesReopens() throws Exception {
        cleanUp();
        // The seeded figures agree: the box line '994961=1|994962=2' holds M 1 + L 2, a unit
        // quantity of 3, and times 2 boxes that gives detail quantities 2 and 4. That makes
        // TTL_QTY 6 with TTL_BOX 2, and at price 5 the values 10 + 20 make TTL_VAL 30.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994961, 'T99496M', 'T99496M', 'M', 'T99496', 'F'), (994962, 'T99496L', 'T99496L', 'L', 'T99496', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994961, 'T99496C', 'T99496C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994961, 'T994961', 'T994961', 'T', 0, "
                + "'T99496', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994961, 'T994961M', 994961, 994961, 994961, 'E1', 'F'), (994962, 'T994961L', 994961, 994961, 994962, 'E1', 'F')",
                "INSERT INTO SRO (UNIT_ID, SRO_NUM, DOC_DATE, RCV_MODE, MULTI_IMPL, BXI_ENABLED, TTL_QTY, TTL_BOX, TTL_VAL, OPR_ID, "
                + "OP_TIME, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED) VALUES (1, 'T994961', CURRENT_DATE, 'DISR', 'F', 'T', 6, 2, "
                + "30, 1, NOW(), 'F', 'ED', 'F', 'F')",
                "INSERT INTO SRO_DTL (UNIT_ID, SRO_NUM, LINE_NUM, ROW_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, "
                + "VAL, TAX) VALUES (1, 'T994961', 1, 1, 994961, 2, 5, 1, 5, 0, 10, 0), (1, 'T994961', 2, 2, 994962, 4, 5, 1, 5, 0, "
                + "20, 0)",
                "INSERT INTO SRO_BXI (UNIT_ID, SRO_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX) VALUES "
                + "(1, 'T994961', 1, 994961, 994961, 'E1', '994961=1|994962=2', 3, 2)");
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
        desktop();
        SpecialReceiptOrderFrame frame = launch(SpecialReceiptOrderFrame.class);
        try {
            waitIdle(frame);
            // The list is refreshed after launch so that it can hold the order inserted above
            // before the cursor is moved to it.
            act(frame, "refreshAction", 300);
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            // The data set is used on the event dispatch thread, as Swing components bound to it
            // require. locate moves the cursor to the first row whose SRO_NUM is T994961, which is
            // how the order is opened from the list.
            onEdt(() -> {
                DataRow key = new DataRow(master, "SRO_NUM");
                key.setString("SRO_NUM", "T994961");
                return master.locate(key, Locate.FIRST);
            });
            // Lets the frame finish reacting to the cursor move before anything is checked.
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // The expected text is the size string, the box count and the unit quantity of the
            // single box line: '994961=1|994962=2', 2 boxes, 3 pieces a box.
            assertEquals("994961=1|994962=2 2 3", boxLines((DataSet) field(frame, "boxDataSet")));
        } finally {
            // Closed in finally so a failed assertion does not leave the frame open for the next
            // test.
            close(frame);
        }
    }
}
