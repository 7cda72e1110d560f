/*
 * Seeds a complete goods moving application with SQL: one product class in sizes M and L, its
 * piece lines and one box line. It then opens the screen, refreshes its list and moves the master
 * cursor onto that application. The checks are that no message was shown and that the box grid
 * rebuilt the saved line. cleanUp runs both before the test and after the class. The client
 * helpers are cleared after each data change so the screen rereads the seeded parameter and specs.
 */
package com.jalratro.crosslink.logistics.moving.client;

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

/** The goods moving application screen in box mode, as SA: a saved application with a box line of free sizes reopens. */
public class GoodsMovingApplicationFrameTest {
    @AfterClass
    public static void cleanUp() throws Exception {
        // Children are deleted before their parents, and FREE_PRODUCT_BXI_ENABLED is put back to
        // 'F', the value the test switches to 'T'.
        sql("DELETE FROM GMA_BXI WHERE GMA_NUM = 'T994971'", "DELETE FROM GMA_DTL WHERE GMA_NUM = 'T994971'",
                "DELETE FROM GMA WHERE GMA_NUM = 'T994971'", "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 994971",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994971", "DELETE FROM SPEC WHERE SPEC_ID IN (994971, 994972)",
                "DELETE FROM COLOR WHERE COLOR_ID = 994971",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
        // The client-side helpers are cleared after the SQL, so any values they hold from before
        // it are dropped.
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
    }

    /**
     * An application holding the box line M 1 + L 2 (no size assortment) x 2 boxes and its pieces, opened from the
     * list: the box grid shows the line, no message.
     */
    @Test
    public void savedBoxLineOfFreeSizesReopens() throws Exception {
        cleanUp();
        // The seeded figures agree. The box line holds M 1 + L 2, so UNIT_QTY 3, and its 2 boxes
        // give M 2 and L 4 in GMA_DTL, 6 pieces in TTL_QTY and 2 in TTL_BOX.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994971, 'T99497M', 'T99497M', 'M', 'T99497', 'F'), (994972, 'T99497L', 'T99497L', 'L', 'T99497', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994971, 'T99497C', 'T99497C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994971, 'T994971', 'T994971', 'T', 0, "
                + "'T99497', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994971, 'T994971M', 994971, 994971, 994971, 'E1', 'F'), (994972, 'T994971L', 994971, 994971, 994972, 'E1', 'F')",
                "INSERT INTO GMA (UNIT_ID, GMA_NUM, DOC_DATE, TTL_QTY, TTL_BOX, OPR_ID, OP_TIME, EFFECTIVE, PROGRESS, "
                + "SUSPENDED, CANCELLED) VALUES (1, 'T994971', CURRENT_DATE, 6, 2, 1, NOW(), 'F', 'ED', 'F', 'F')",
                "INSERT INTO GMA_DTL (UNIT_ID, GMA_NUM, LINE_NUM, ROW_NUM, PROD_ID, QTY) VALUES (1, 'T994971', 1, 1, 994971, 2), "
                + "(1, 'T994971', 2, 2, 994972, 4)",
                "INSERT INTO GMA_BXI (UNIT_ID, GMA_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX) VALUES "
                + "(1, 'T994971', 1, 994971, 994971, 'E1', '994971=1|994972=2', 3, 2)");
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
        desktop();
        GoodsMovingApplicationFrame frame = launch(GoodsMovingApplicationFrame.class);
        try {
            waitIdle(frame);
            // The list is refreshed first, so the application inserted by SQL outside the screen
            // is among the master rows.
            act(frame, "refreshAction", 300);
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            // Locating the row moves the master cursor; the wait that follows lets the work
            // started by that move finish before the checks.
            onEdt(() -> {
                DataRow key = new DataRow(master, "GMA_NUM");
                key.setString("GMA_NUM", "T994971");
                return master.locate(key, Locate.FIRST);
            });
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // The expected text is the eigen string, then the 2 boxes and the unit quantity 3 of
            // the seeded GMA_BXI row.
            assertEquals("994971=1|994972=2 2 3", boxLines((DataSet) field(frame, "bxiTdDataSet")));
        } finally {
            close(frame);
        }
    }
}
