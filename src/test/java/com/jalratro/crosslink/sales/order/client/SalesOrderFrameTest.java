package com.jalratro.crosslink.sales.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.StorageDataSet;

import java.awt.EventQueue;
import java.math.BigDecimal;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * From the desktop: a sales contract of the seeded type implemented by instruction (STDI) is saved,
 * confirmed and checked in the sales contract screen; a sales order under it is saved, confirmed and
 * checked in the sales order screen, and the order (not the contract) gets the delivery task.
 */
public class SalesOrderFrameTest {

    @Test
    public void orderFromContractImplementedByInstructionGetsTheDeliveryTask() throws Exception {
        desktop();
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992781, 'T992781', 'T992781', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992781, 1, 'T992781', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992781, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992781, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (992781, 1, 'A', 'R')",
                "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 992781)",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (992781, 'T992781', 'T992781', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (992781, 'T992781', 992781, 'F')",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                + "VALUES (992781, 'SP', 'R', 1, 0, 12, 1, 12, 'D')");
        try {
            SalesContractFrame contract = open(SalesContractFrame.class);
            act(contract, "newAction", 500);
            StorageDataSet slc = (StorageDataSet) field(contract, "masterDataSet");
            EventQueue.invokeAndWait(() -> {
                slc.setString("SLC_TYPE", "STDI");
                slc.setString("VENDEE_NUM", "T992781");
            });
            act(contract, "detailNewAction", 500);
            StorageDataSet slcDetail = (StorageDataSet) field(contract, "detailDataSet");
            EventQueue.invokeAndWait(() -> {
                slcDetail.setString("PROD_CODE", "T992781");
                slcDetail.setBigDecimal("QTY", BigDecimal.valueOf(10));
            });
            act(contract, "saveAction", 500);
            act(contract, "confirmAction", 500);
            act(contract, "checkAction", 500);
            assertEquals("CK T", slc.getString("PROGRESS") + " " + slc.getString("IMPL_BY_INS"));
            String slcNum = slc.getString("SLC_NUM");
            EventQueue.invokeAndWait(() -> contract.dispose());

            SalesOrderFrame order = open(SalesOrderFrame.class);
            act(order, "newAction", 500);
            StorageDataSet slo = (StorageDataSet) field(order, "masterDataSet");
            EventQueue.invokeAndWait(() -> slo.setString("SLC_NUM", slcNum));
            act(order, "detailNewAction", 500);
            StorageDataSet sloDetail = (StorageDataSet) field(order, "detailDataSet");
            EventQueue.invokeAndWait(() -> {
                sloDetail.setString("PROD_CODE", "T992781");
                sloDetail.setBigDecimal("QTY", BigDecimal.valueOf(4));
            });
            act(order, "saveAction", 500);
            act(order, "confirmAction", 500);
            act(order, "checkAction", 500);
            assertEquals("CK", slo.getString("PROGRESS"));
            assertEquals("4 0", value("SELECT CONCAT(ROUND(SUM(CASE WHEN TASK_DOC_TYPE = 'SLO' AND TASK_DOC_NUM = '"
                    + slo.getString("SLO_NUM") + "' THEN TTL_QTY ELSE 0 END)), ' ', SUM(CASE WHEN TASK_DOC_TYPE = 'SLC' "
                    + "AND TASK_DOC_NUM = '" + slcNum + "' THEN 1 ELSE 0 END)) FROM WAREH_DELIV_TASK"));
            EventQueue.invokeAndWait(() -> order.dispose());
        } finally {
            String pso = "SELECT PSO_NUM FROM PSO WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992781)";
            sql("DELETE FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLO' AND TASK_DOC_NUM IN "
                    + "(SELECT SLO_NUM FROM SLO WHERE PSO_NUM IN (" + pso + "))",
                    "DELETE FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM IN "
                    + "(SELECT SLC_NUM FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992781))",
                    "DELETE FROM SLO WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM PSO_BXI WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992781)",
                    "DELETE FROM PSC_DTL WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992781)",
                    "DELETE FROM PSC WHERE VENDEE_ID = 992781", "DELETE FROM XPL WHERE PROD_CLS_ID = 992781",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 992781", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992781",
                    "DELETE FROM PSA WHERE VENDEE_ID = 992781", "DELETE FROM VENDEE WHERE VENDEE_ID = 992781",
                    "DELETE FROM PARTNER WHERE PTNR_ID = 992781", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992781",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992781", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992781");
        }
    }

    private static <T extends JInternalFrame> T open(Class<T> type) throws Exception {
        T frame = launch(type);
        Thread.sleep(1500);
        return frame;
    }
}
