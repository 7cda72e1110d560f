package com.jalratro.crosslink.purchase.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.frame;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dbswing.JdbTable;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceiptNoteFrame;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceivingTaskFrame;
import com.jalratro.econnect.ScreenFixture;

import java.awt.EventQueue;
import java.math.BigDecimal;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * From the desktop: the contract Purchase Contract Generate makes (lines 3 and 5, here implemented
 * by instruction) adjusted to 4 and 7 in the batch adjust screen lets a purchase order take 4 and 7,
 * and no more; a checked order is received through Goods Receiving Task and the receipt note screen.
 */
public class PurchaseOrderFrameTest {

    @Test
    public void orderDrawsOnTheAdjustedContract() throws Exception {
        ScreenFixture.desktop();
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        try {
            PurchaseContractGenerateFrameTest.generate();
            sql("UPDATE PSC_TYPE SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE PSC_TYPE = 'T993711'",
                    "UPDATE PSC SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE VENDER_ID = 993711",
                    "UPDATE PRODUCT SET DELETED = 'F' WHERE PROD_CLS_ID = 993711");
            String puc = value("SELECT A.PUC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.VENDER_ID = 993711");
            PurchaseContractBatchAdjustFrame adjust = launch(PurchaseContractBatchAdjustFrame.class);
            idle(adjust, "wireWorker");
            act(adjust, "sourceRefreshAction", 200);
            idle(adjust, "wireWorker");
            DataSet source = (DataSet) field(adjust, "sourceDataSet");
            onEdt(() -> {
                DataRow key = new DataRow(source, new String[] {"PUC_NUM", "PROD_CODE"});
                key.setString("PUC_NUM", puc);
                for (String[] change : new String[][] {{"T993711", "4"}, {"T993712", "7"}}) {
                    key.setString("PROD_CODE", change[0]);
                    assertTrue(change[0], source.locate(key, 32));
                    source.setBigDecimal("NEW_QTY", new BigDecimal(change[1]));
                    source.post();
                }
                return null;
            });
            act(adjust, "sourceApplyAction", 0);
            act(adjust, "executAction", 200);
            idle(adjust, "wireWorker");
            close(adjust);

            assertEquals("CK", order(puc, 4, 7));
            assertEquals("CN", order(puc, 0, 1));
        } finally {
            String psc = "SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711";
            String pso = "SELECT PSO_NUM FROM PSO WHERE PSC_NUM IN (" + psc + ")";
            String puc = "SELECT PUC_NUM FROM PUC WHERE UNIT_ID = 1 AND PSC_NUM IN (" + psc + ")";
            sql("DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUO' AND TASK_DOC_NUM IN "
                    + "(SELECT PUO_NUM FROM PUO WHERE PSO_NUM IN (" + pso + "))",
                    "DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM SUP_PROP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM PUO WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM PSO WHERE PSO_NUM IN (" + pso + ")");
            PurchaseContractGenerateFrameTest.cleanUp(absentable);
        }
    }

    /**
     * A checked order of two lines (2 and 4) gets its receipt note from Goods Receiving Task (the
     * order's warehouse, its row, Generate); the note opened there, confirmed and received, puts 2 and
     * 4 on the order's received quantities.
     */
    @Test
    public void receivingTaskReceivesTheOrder() throws Exception {
        ScreenFixture.desktop();
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        String pso = "SELECT PSO_NUM FROM PSO WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711)";
        String grn = "UNIT_ID = 1 AND SRC_DOC_TYPE = 'PUO' AND SRC_DOC_NUM IN (SELECT PUO_NUM FROM PUO WHERE PSO_NUM IN ("
                + pso + "))";
        try {
            PurchaseContractGenerateFrameTest.generate();
            sql("UPDATE PSC_TYPE SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE PSC_TYPE = 'T993711'",
                    "UPDATE PSC SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE VENDER_ID = 993711",
                    "UPDATE PRODUCT SET DELETED = 'F' WHERE PROD_CLS_ID = 993711",
                    "UPDATE PUC SET PU_BRDG_MODE = 'T' WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711)");
            String puc = value("SELECT A.PUC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.VENDER_ID = 993711");
            assertEquals("CK", order(puc, 2, 4));
            String puo = value("SELECT PUO_NUM FROM PUO WHERE PSO_NUM IN (" + pso + ")");

            GoodsReceivingTaskFrame tasks = launch(GoodsReceivingTaskFrame.class);
            waitIdle(tasks);
            onEdt(() -> {
                ((DataSet) field(tasks, "warehDataSet")).setString("WAREH_NUM", "T993712");
                return null;
            });
            act(tasks, "refreshAction", 200);
            waitIdle(tasks);
            onEdt(() -> {
                DataSet list = (DataSet) field(tasks, "dataSet");
                DataRow key = new DataRow(list, new String[] {"TASK_DOC_TYPE", "TASK_DOC_NUM"});
                key.setString("TASK_DOC_TYPE", "PUO");
                key.setString("TASK_DOC_NUM", puo);
                assertTrue(puo, list.locate(key, 32));
                ((JdbTable) field(tasks, "listTable")).getSelectionModel().setSelectionInterval(list.getRow(), list.getRow());
                return null;
            });
            act(tasks, "generateAction", 200);
            waitIdle(tasks);
            assertEquals(null, onEdt(() -> shownMessage()));
            assertEquals("T", value("SELECT BRDG_MODE FROM STB WHERE " + grn));
            GoodsReceiptNoteFrame note = frame(GoodsReceiptNoteFrame.class);
            waitIdle(note);
            act(note, "confirmAction", 200);
            waitIdle(note);
            act(note, "receiveAction", 200);
            waitIdle(note);
            assertEquals(null, onEdt(() -> shownMessage()));
            close(note);
            close(tasks);
            assertEquals("2 4", value("SELECT GROUP_CONCAT(CAST(RCV_QTY AS SIGNED) ORDER BY PROD_ID SEPARATOR ' ') "
                    + "FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")"));
        } finally {
            String psc = "SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711";
            String puc = "SELECT PUC_NUM FROM PUC WHERE UNIT_ID = 1 AND PSC_NUM IN (" + psc + ")";
            sql("DELETE FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GRN' AND DOC_UNIT_ID = 1 AND DOC_NUM IN "
                    + "(SELECT STB_NUM FROM STB WHERE " + grn + ")",
                    "DELETE FROM GRN WHERE UNIT_ID = 1 AND GRN_NUM IN (SELECT STB_NUM FROM STB WHERE " + grn + ")",
                    "DELETE FROM STB_DTL WHERE UNIT_ID = 1 AND STB_NUM IN (SELECT STB_NUM FROM STB WHERE " + grn + ")",
                    "DELETE FROM STB WHERE " + grn,
                    "DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUO' AND TASK_DOC_NUM IN "
                    + "(SELECT PUO_NUM FROM PUO WHERE PSO_NUM IN (" + pso + "))",
                    "DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM SUP_PROP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM PUO WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM PSO WHERE PSO_NUM IN (" + pso + ")");
            PurchaseContractGenerateFrameTest.cleanUp(absentable);
        }
    }

    /** An order of T993711 and T993712 (none for 0) under the contract saved, confirmed and checked; its progress. */
    private static String order(String puc, int... qty) throws Exception {
        PurchaseOrderFrame order = launch(PurchaseOrderFrame.class);
        Thread.sleep(1500);
        act(order, "newAction", 500);
        StorageDataSet puo = (StorageDataSet) field(order, "masterDataSet");
        EventQueue.invokeAndWait(() -> puo.setString("PUC_NUM", puc));
        for (int i = 0; i < qty.length; i++) {
            if (qty[i] > 0) {
                act(order, "detailNewAction", 500);
                StorageDataSet detail = (StorageDataSet) field(order, "detailDataSet");
                String code = "T99371" + (i + 1);
                BigDecimal value = BigDecimal.valueOf(qty[i]);
                EventQueue.invokeAndWait(() -> {
                    detail.setString("PROD_CODE", code);
                    detail.setBigDecimal("QTY", value);
                });
            }
        }
        act(order, "saveAction", 500);
        act(order, "confirmAction", 500);
        act(order, "checkAction", 500);
        String progress = puo.getString("PROGRESS");
        close(order);
        return progress;
    }
}
