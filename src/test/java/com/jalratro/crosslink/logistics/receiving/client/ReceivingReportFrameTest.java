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

/** The receiving report screen in box mode, as SA: a saved report with a box line of free sizes reopens. */
public class ReceivingReportFrameTest {
    @AfterClass
    public static void cleanUp() throws Exception {
        sql("DELETE FROM RCR_BXI_PROC WHERE RCR_NUM = 'T994981'", "DELETE FROM RCR_BXI WHERE RCR_NUM = 'T994981'",
                "DELETE FROM RCR_DTL WHERE RCR_NUM = 'T994981'", "DELETE FROM RCR WHERE RCR_NUM = 'T994981'",
                "DELETE FROM STB WHERE STB_NUM = 'T994981'", "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 994981",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994981", "DELETE FROM SPEC WHERE SPEC_ID IN (994981, 994982)",
                "DELETE FROM COLOR WHERE COLOR_ID = 994981",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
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
        cleanUp();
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
        desktop();
        ReceivingReportFrame frame = launch(ReceivingReportFrame.class);
        try {
            waitIdle(frame);
            act(frame, "refreshAction", 300);
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            onEdt(() -> {
                DataRow key = new DataRow(master, "RCR_NUM");
                key.setString("RCR_NUM", "T994981");
                return master.locate(key, Locate.FIRST);
            });
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("994981=1|994982=2 2 3", boxLines((DataSet) field(frame, "bxiProcTdDataSet")));
        } finally {
            close(frame);
        }
    }
}
