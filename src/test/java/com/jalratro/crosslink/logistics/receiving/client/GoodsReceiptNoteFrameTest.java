package com.jalratro.crosslink.logistics.receiving.client;

import static com.jalratro.econnect.ScreenFixture.act;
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
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.types.Global;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The goods receipt note screen in box mode, as SA: a saved box line of free sizes reopens.
 */
public class GoodsReceiptNoteFrameTest {
    private static final String EGN = "994941=1|994942=2";

    @AfterClass
    public static void cleanUp() throws Exception {
        sql("DELETE FROM STB_BXI WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)",
                "DELETE FROM STB_DTL WHERE STB_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)",
                "DELETE FROM GRN WHERE GRN_NUM IN (SELECT STB_NUM FROM STB WHERE WAREH_ID = 994941)",
                "DELETE FROM STB WHERE WAREH_ID = 994941", "DELETE FROM WAREH_RMODE WHERE WAREH_ID = 994941",
                "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 994941", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994941", "DELETE FROM SPEC WHERE SPEC_ID IN (994941, 994942)",
                "DELETE FROM COLOR WHERE COLOR_ID = 994941", "DELETE FROM WAREH WHERE WAREH_ID = 994941",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 994941", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 994941",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID = 994941");
        BufferPool.clear();
        SpecHelper.clear();
    }

    /**
     * A note saved with a box line of free sizes (M 1 + L 2, no size assortment) x 3 boxes, reopened from the list: the box
     * grid shows the line with its sizes and boxes.
     */
    @Test
    public void savedBoxLineOfFreeSizesReopens() throws Exception {
        cleanUp();
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994941, 'T994941', 'T994941', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994941, 1, 'T994941', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994941, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED) VALUES (994941, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (994941, 'DISR', 'F')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994941, 'T99494M', 'T99494M', 'M', 'T99494', 'F'), (994942, 'T99494L', 'T99494L', 'L', 'T99494', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994941, 'T99494C', 'T99494C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (994941, 'T994941', 'T994941', 'T', 0, "
                + "'T99494', 'T', 'T', 'F', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994941, 'T994941M', 994941, 994941, 994941, 'E1', 'F'), "
                + "(994942, 'T994941L', 994941, 994941, 994942, 'E1', 'F')");
        BufferPool.clear();
        SpecHelper.clear();
        String num = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                TxMode.COMMIT, () -> {
            GoodsReceiptNoteHome notes = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            RecordSet[] grn = DocFixture.structure(notes, 5);
            DocFixture.row(grn[0], "WAREH_ID", 994941, "RCV_MODE", "DISR", "BXI_ENABLED", "T", "DOC_DATE",
                    new java.sql.Date(System.currentTimeMillis()));
            for (int line = 1; line <= 2; line++) {
                DocFixture.row(grn[1], "LINE_NUM", line, "PROD_ID", 994940 + line, "EXPD_QTY", 3 * line, "QTY", 3 * line,
                        "UNIT_PRICE", 5, "DISC_RATE", 1, "FNL_PRICE", 5, "TAX_RATE", 0, "VAL", 15 * line, "TAX", 0);
            }
            DocFixture.row(grn[2], "LINE_NUM", 1, "PROD_CLS_ID", 994941, "COLOR_ID", 994941, "EDITION", "E1", "EGN_STR", EGN,
                    "UNIT_QTY", 3, "EXPD_BOX", 3, "BOX", 3);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(grn), key, null, m));
            return (String) ((Object[]) key.value)[1];
        });
        desktop();
        GoodsReceiptNoteFrame frame = launch(GoodsReceiptNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "refreshAction", 300);
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            onEdt(() -> {
                DataRow key = new DataRow(master, "STB_NUM");
                key.setString("STB_NUM", num);
                return master.locate(key, Locate.FIRST);
            });
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals(EGN + " 3 3", lines((DataSet) field(frame, "boxDataSet2")));
        } finally {
            close(frame);
        }
    }

    /** The box grid's lines as "EGN_STR boxes pieces-a-box", in grid order. */
    private static String lines(DataSet box) throws Exception {
        return onEdt(() -> {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < box.getRowCount(); i++) {
                box.goToRow(i);
                b.append(i == 0 ? "" : ", ").append(box.getString("EGN_STR")).append(' ')
                        .append(box.getBigDecimal("BOX").intValue()).append(' ').append(box.getBigDecimal("QTY$SUM").intValue());
            }
            return b.toString();
        });
    }

}
