/*
 * GUI tests that drive the desktop's sales contract, sales order, batch adjust and Document
 * Admeasure screens through ScreenFixture, checking each result through the screen's datasets and
 * through SQL. Each test follows the same pattern: seed rows with sql, open a frame, set dataset
 * fields on the event thread, fire its named actions in the order save, confirm, check, then
 * assert. seed() and cleanUp() share vendee 992791 and its products, and cleanUp() always runs in
 * a finally block. adjusted(), order() and lines() build documents under that vendee, so seed()
 * must run before them.
 */
package com.jalratro.crosslink.sales.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.admeasure.client.DocumentAdmeasureFrame;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.EventQueue;
import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JTable;

import org.junit.Test;

/**
 * From the desktop: a sales contract of the seeded type implemented by instruction (STDI) is saved,
 * confirmed and checked in the sales contract screen; a sales order under it takes the contract's line by Import
 * Sales contract and is saved with 4 of it, confirmed and checked in the sales order screen, and the order (not the
 * contract) gets the delivery task. A checked box contract's line is imported into a box order and saved. Such a
 * contract of three lines (6, 4, 10) adjusted to (4, 5, 10) in the batch adjust screen lets orders
 * draw 4 and 5, and no more; the adjustment unchecked (the 5 given back), the lines read (6, 4, 10)
 * again and 2 more of the first are taken. Document Admeasure starts no order on the adjusting contract.
 */
public class SalesOrderFrameTest {

    /**
     * Uses its own vendee and product 992781, apart from seed()'s 992791, so its finally block
     * deletes those rows itself.
     */
    @Test
    public void orderFromContractImplementedByInstructionGetsTheDeliveryTask() throws Exception {
        desktop();
        // Seeds unit 992781 as a vendee (UNIT_TYPE VE) with partner, vendee and PSA rows. It also
        // adds a product class with QTY_DIGIT 0, one product, and an XPL price row with unit and
        // final price 12.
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
        // The finally block removes every row the screens made under vendee 992781, even when an
        // assertion fails midway.
        try {
            SalesContractFrame contract = open(SalesContractFrame.class);
            act(contract, "newAction", 500);
            StorageDataSet slc = (StorageDataSet) field(contract, "masterDataSet");
            // Dataset fields are set on the event dispatch thread; invokeAndWait blocks until they
            // are set, so the next action sees them.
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
            // The contract must be saved, then confirmed, then checked; the assertion joins
            // PROGRESS and IMPL_BY_INS so that a single failure shows both values.
            act(contract, "saveAction", 500);
            act(contract, "confirmAction", 500);
            act(contract, "checkAction", 500);
            assertEquals("CK T", slc.getString("PROGRESS") + " " + slc.getString("IMPL_BY_INS"));
            String slcNum = slc.getString("SLC_NUM");
            EventQueue.invokeAndWait(() -> contract.dispose());

            // A new order naming the contract number imports its line through
            // slcDocGenerateAction, and waitIdle holds off reading the detail until the import has
            // run.
            SalesOrderFrame order = open(SalesOrderFrame.class);
            act(order, "newAction", 500);
            StorageDataSet slo = (StorageDataSet) field(order, "masterDataSet");
            EventQueue.invokeAndWait(() -> slo.setString("SLC_NUM", slcNum));
            act(order, "slcDocGenerateAction", 500);
            waitIdle(order);
            StorageDataSet sloDetail = (StorageDataSet) field(order, "detailDataSet");
            // Yields the row count, then code and quantity only when a row exists, so an empty
            // import gives "0" instead of failing on a missing row; the expected one line of 10
            // gives "1 T992781 10".
            assertEquals("1 T992781 10", onEdt(() -> sloDetail.getRowCount() + (sloDetail.getRowCount() > 0 ? " "
                    + sloDetail.getString("PROD_CODE") + " " + sloDetail.getBigDecimal("QTY").intValue() : "")));
            // Lowers the imported 10 to 4 before saving, so the delivery task total tells the
            // order's quantity from the contract's.
            EventQueue.invokeAndWait(() -> sloDetail.setBigDecimal("QTY", BigDecimal.valueOf(4)));
            act(order, "saveAction", 500);
            act(order, "confirmAction", 500);
            act(order, "checkAction", 500);
            assertEquals("CK", slo.getString("PROGRESS"));
            // One query returns two figures: the rounded TTL_QTY total of tasks for this order,
            // and the count of tasks for the contract. "4 0" means the order got a task of 4 and
            // the contract got none.
            assertEquals("4 0", value("SELECT CONCAT(ROUND(SUM(CASE WHEN TASK_DOC_TYPE = 'SLO' AND TASK_DOC_NUM = '"
                    + slo.getString("SLO_NUM") + "' THEN TTL_QTY ELSE 0 END)), ' ', SUM(CASE WHEN TASK_DOC_TYPE = 'SLC' "
                    + "AND TASK_DOC_NUM = '" + slcNum + "' THEN 1 ELSE 0 END)) FROM WAREH_DELIV_TASK"));
            EventQueue.invokeAndWait(() -> order.dispose());
        } finally {
            // Rows are deleted in this order because the later statements' subqueries read PSO,
            // SLO and PSC. Task rows go before SLO, SLO before PSO, and SLC and PSC_DTL before
            // PSC; any other order would leave rows the subqueries can no longer find.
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

    @Test
    public void orderDrawsOnTheAdjustedContract() throws Exception {
        // seed() opens the desktop and the shared vendee; cleanUp() in finally removes everything
        // made under it.
        seed();
        try {
            String slcNum = adjusted(new int[] {6, 4, 10}, new String[][] {{"T992791", "4"}, {"T992792", "5"}});

            // Orders draw on the adjusted quantities: 4 of T992791 checks (CK).
            assertEquals("CK", order(slcNum, 4));
            // A 0 types no line, so this order holds only 5 of T992792, all that the adjustment
            // left.
            assertEquals("CK", order(slcNum, 0, 5));
            // One more T992792 exceeds the adjusted 5, and the order's progress stays at CN
            // instead of reaching CK.
            assertEquals("CN", order(slcNum, 0, 1));

            // The 5 of T992792 given back, the adjustment is unchecked: its changes leave the contract's lines.
            uncheck(SalesOrderFrame.class, value("SELECT A.SLO_NUM FROM SLO A INNER JOIN PSO_DTL B ON (A.PSO_NUM = B.PSO_NUM) "
                    + "WHERE B.PROD_ID = 992792 AND B.QTY = 5"));
            // Subquery for the base contract's PSC_NUM, used both to find the adjusting contract
            // (its BASE_PSC_NUM) and to read the base lines back.
            String base = "(SELECT PSC_NUM FROM SLC WHERE UNIT_ID = 1 AND SLC_NUM = '" + slcNum + "')";
            // The adjusting contract is the SLC whose PSC points back to the base through
            // BASE_PSC_NUM; it can only be unchecked once the order of 5 under it has been
            // unchecked.
            uncheck(SalesContractFrame.class, value("SELECT A.SLC_NUM FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
                    + "WHERE B.BASE_PSC_NUM = " + base));
            // GROUP_CONCAT ordered by PROD_ID lists the lines as T992791, T992792, T992793, so the
            // original 6, 4, 10 reads "6 4 10".
            assertEquals("6 4 10", value("SELECT GROUP_CONCAT(CAST(QTY AS SIGNED) ORDER BY PROD_ID SEPARATOR ' ') FROM PSC_DTL "
                    + "WHERE PSC_NUM = " + base));
            // With 6 restored and 4 already drawn, 2 more of T992791 fit exactly, so the order
            // checks.
            assertEquals("CK", order(slcNum, 2));
        } finally {
            cleanUp();
        }
    }

    /**
     * A contract of 5 delivered from warehouse T992794, adjusted to 7: orders of 4 and 3 take the 7, and Document
     * Admeasure refuses to start an order on the adjusting contract as the order screen does ("is not valid").
     */
    @Test
    public void adjustingContractIsNotAllocatedOnItsOwn() throws Exception {
        // On top of seed(), adds warehouse 992794 (UNIT_TYPE WH) with a SELL delivery mode and 10
        // on hand of product 992791. It also makes it the vendee's CPD_SL_WAREH_ID, so the
        // vendee's documents fall under that warehouse.
        seed();
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992794, 'T992794', 'T992794', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992794, 1, 'T992794', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992794, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, AST_ADOPTED) "
                + "VALUES (992794, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (992794, 'SELL', 'F')",
                "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                + "(992794, 992791, 10, 0, 0, 0, 0)",
                "UPDATE VENDEE SET CPD_SL_WAREH_ID = 992794 WHERE VENDEE_ID = 992791");
        try {
            // 5 adjusted to 7; the two orders of 4 and 3 below use up all 7.
            String slcNum = adjusted(new int[] {5}, new String[][] {{"T992791", "7"}});
            assertEquals("CK", order(slcNum, 4));
            assertEquals("CK", order(slcNum, 3));
            // The adjusting contract is found as the vendee's only PSC with a BASE_PSC_NUM.
            String adjusting = value("SELECT A.SLC_NUM FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.VENDEE_ID = "
                    + "992791 AND B.BASE_PSC_NUM IS NOT NULL");

            // idle waits on the frame's field named worker, both after opening and after each
            // action that starts work.
            DocumentAdmeasureFrame admeasure = launch(DocumentAdmeasureFrame.class);
            idle(admeasure, "worker");
            // The warehouse is chosen and the list refreshed on the event thread; onEdt needs a
            // return value, hence the null.
            onEdt(() -> {
                ((DataSet) field(admeasure, "warehDataSet")).setString("WAREH_NUM", "T992794");
                ((Action) field(admeasure, "refreshAction")).actionPerformed(null);
                return null;
            });
            idle(admeasure, "worker");
            // Walks the list with goToRow and selects the table row whose DOC_NUM is the adjusting
            // contract; if no row matches, the loop selects nothing before allocating.
            onEdt(() -> {
                DataSet list = (DataSet) field(admeasure, "dataSet");
                for (int i = 0; i < list.getRowCount(); i++) {
                    list.goToRow(i);
                    if (list.getString("DOC_NUM").equals(adjusting)) {
                        ((JTable) field(admeasure, "listTable")).setRowSelectionInterval(i, i);
                    }
                }
                ((Action) field(admeasure, "allocateAction")).actionPerformed(null);
                return null;
            });
            // A fixed pause before idle, so the allocation has time to begin before the worker is
            // waited out.
            Thread.sleep(1000);
            idle(admeasure, "worker");
            // Joins three checks: the shown message, the total quantity on all orders under the
            // vendee's contracts (4 + 3 = 7), and " and more" only if some order exists under the
            // adjusting contract. The expected text means the allocation was refused and no order
            // was made.
            assertEquals("Sales contract " + adjusting + " is not valid. 7", onEdt(() -> shownMessage()) + " " + value("SELECT "
                    + "CAST(SUM(B.QTY) AS SIGNED) FROM PSO A INNER JOIN PSO_DTL B ON (A.PSO_NUM = B.PSO_NUM) INNER JOIN PSC C ON "
                    + "(A.PSC_NUM = C.PSC_NUM) WHERE C.VENDEE_ID = 992791") + (value("SELECT COUNT(*) FROM PSO A INNER JOIN PSC C ON "
                    + "(A.PSC_NUM = C.PSC_NUM) WHERE C.VENDEE_ID = 992791 AND C.BASE_PSC_NUM IS NOT NULL").equals("0") ? "" : " and more"));
            close(admeasure);
        } finally {
            cleanUp();
            // cleanUp() runs first; the warehouse rows, including delivery tasks by WAREH_ID, are
            // removed afterwards.
            sql("DELETE FROM WAREH_STK WHERE WAREH_ID = 992794", "DELETE FROM WAREH_DMODE WHERE WAREH_ID = 992794",
                    "DELETE FROM WAREH_DELIV_TASK WHERE WAREH_ID = 992794", "DELETE FROM WAREH WHERE WAREH_ID = 992794",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992794", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992794",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992794");
        }
    }

    /**
     * A checked box contract of vendee T992791 with the line M 1 + L 2 x 3 boxes of free sizes, nothing delivered: Import
     * Sales contract in a new order takes the line, Save keeps it (PSO_BXI) with no message.
     */
    @Test
    public void boxContractIsImportedAndSaved() throws Exception {
        seed();
        // The box contract is inserted directly as checked (PROGRESS CK, BXI_ENABLED T). Its box
        // line holds 1 M (992795) and 2 L (992796), a unit quantity of 3, in 3 boxes, which
        // matches PSC_DTL's 1×3 = 3 M and 2×3 = 6 L. FREE_PRODUCT_BXI_ENABLED is set to T for this
        // test.
        sql("INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(992795, 'T99279M', 'T99279M', 'M', 'T99279', 'F'), (992796, 'T99279L', 'T99279L', 'L', 'T99279', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (992795, 'T99279C', 'T99279C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (992795, 'T992795', 'T992795', 0, 'T99279', 'T', 'T', 'F', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(992795, 'T992795M', 992795, 992795, 992795, '', 'F'), (992796, 'T992795L', 992795, 992795, 992796, '', 'F')",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                + "VALUES (992795, 'SP', 'R', 1, 0, 12, 1, 12, 'D')",
                "INSERT INTO PSC (PSC_NUM, VENDER_ID, VENDEE_ID, DOC_DATE, PSC_TYPE, IMPL_BY_INS, BXI_ENABLED, IS_SL_ITMD, "
                + "IS_PU_ITMD, PROGRESS, CANCELLED, EFFECTIVE) VALUES ('T992795', 1, 992791, CURRENT_DATE, 'STDI', 'T', 'T', 'F', "
                + "'F', 'CK', 'F', 'T')",
                "INSERT INTO SLC (UNIT_ID, SLC_NUM, PSC_NUM, SLC_TYPE, SUSPENDED) VALUES (1, 'T992795', 'T992795', 'STDI', 'F')",
                "INSERT INTO PSC_DTL (PSC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL) VALUES "
                + "('T992795', 1, 992795, 3, 12, 1, 12, 0, 36), ('T992795', 2, 992796, 6, 12, 1, 12, 0, 72)",
                "INSERT INTO PSC_BXI (PSC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX) VALUES "
                + "('T992795', 1, 992795, 992795, '', '992795=1|992796=2', 3, 3)",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
        // The three helpers are cleared after the inserts and before the order screen opens;
        // SysParameterHelper is cleared again once the parameter is reset.
        BufferPool.clear();
        SpecHelper.clear();
        SysParameterHelper.clear();
        try {
            SalesOrderFrame order = open(SalesOrderFrame.class);
            act(order, "newAction", 500);
            StorageDataSet slo = (StorageDataSet) field(order, "masterDataSet");
            EventQueue.invokeAndWait(() -> slo.setString("SLC_NUM", "T992795"));
            act(order, "slcDocGenerateAction", 500);
            waitIdle(order);
            // invokeLater returns at once, so a message the save might raise would not block the
            // test thread. The pause and waitIdle let the save finish, and assertNull then shows
            // that no message appeared.
            EventQueue.invokeLater(() -> ((Action) field(order, "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(order);
            assertNull(onEdt(() -> shownMessage()));
            // The saved order's PSO_BXI row keeps the contract's EGN_STR and its 3 boxes.
            assertEquals("992795=1|992796=2 3", value("SELECT CONCAT(EGN_STR, ' ', ROUND(BOX)) FROM PSO_BXI WHERE PSO_NUM = "
                    + "(SELECT PSO_NUM FROM PSO WHERE PSC_NUM = 'T992795')"));
            close(order);
        } finally {
            cleanUp();
            // The parameter goes back to F whatever happened, and its cache is cleared so later
            // screens read F.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
            SysParameterHelper.clear();
        }
    }

    /** Opens the desktop and seeds vendee T992791 and products T992791, T992792, T992793 at the price 12. */
    private static void seed() throws Exception {
        desktop();
        // Seeds vendee 992791 and three products of one class with QTY_DIGIT 0, priced at 12
        // through one XPL row.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992791, 'T992791', 'T992791', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992791, 1, 'T992791', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992791, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992791, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (992791, 1, 'A', 'R')",
                "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 992791)",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (992791, 'T992791', 'T992791', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (992791, 'T992791', 992791, 'F'), "
                + "(992792, 'T992792', 992791, 'F'), (992793, 'T992793', 992791, 'F')",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                + "VALUES (992791, 'SP', 'R', 1, 0, 12, 1, 12, 'D')");
    }

    /**
     * A contract of the quantities (T992791, T992792 ...) saved, confirmed and checked in the contract screen, then
     * adjusted to the new quantities by product code in the batch adjust screen (Apply, Run); its number.
     */
    private static String adjusted(int[] qty, String[][] changes) throws Exception {
        SalesContractFrame contract = open(SalesContractFrame.class);
        act(contract, "newAction", 500);
        StorageDataSet slc = (StorageDataSet) field(contract, "masterDataSet");
        EventQueue.invokeAndWait(() -> {
            slc.setString("SLC_TYPE", "STDI");
            slc.setString("VENDEE_NUM", "T992791");
        });
        // The i-th quantity becomes a line of T99279(i+1); a 0 adds no line but still uses up that
        // product code.
        lines(contract, qty);
        act(contract, "saveAction", 500);
        act(contract, "confirmAction", 500);
        act(contract, "checkAction", 500);
        String slcNum = slc.getString("SLC_NUM");
        EventQueue.invokeAndWait(() -> contract.dispose());

        // idle waits on the frame's wireWorker after opening and after the source refresh, so
        // sourceDataSet holds the new contract's lines before it is searched.
        SalesContractBatchAdjustFrame adjust = launch(SalesContractBatchAdjustFrame.class);
        idle(adjust, "wireWorker");
        act(adjust, "sourceRefreshAction", 200);
        idle(adjust, "wireWorker");
        DataSet source = (DataSet) field(adjust, "sourceDataSet");
        // Each change locates the row by contract number and product code, which moves the cursor
        // there, then sets and posts NEW_QTY. assertTrue fails with the product code as its
        // message when the row is absent.
        onEdt(() -> {
            DataRow key = new DataRow(source, new String[] {"SLC_NUM", "PROD_CODE"});
            key.setString("SLC_NUM", slcNum);
            for (String[] change : changes) {
                key.setString("PROD_CODE", change[0]);
                assertTrue(change[0], source.locate(key, 32));
                source.setBigDecimal("NEW_QTY", new BigDecimal(change[1]));
                source.post();
            }
            return null;
        });
        // The posted quantities are applied first and then executed; the last idle lets the run
        // finish before the frame closes.
        act(adjust, "sourceApplyAction", 0);
        act(adjust, "executAction", 200);
        idle(adjust, "wireWorker");
        close(adjust);
        return slcNum;
    }

    /** Deletes the contracts and orders of vendee T992791 and what seed() made. */
    private static void cleanUp() throws Exception {
        // Subqueries selecting the vendee's contracts and their orders; every deletion below that
        // uses them comes before the PSO and PSC rows they read.
        String psc = "SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992791";
        String pso = "SELECT PSO_NUM FROM PSO WHERE PSC_NUM IN (" + psc + ")";
        // Covers every test that calls seed(): DMD_PROP for unit 1's contracts, DMD for products
        // 992791 to 992793, and the box test's classes, colour and specs. Statements that match no
        // rows delete nothing.
        sql("DELETE FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLO' AND TASK_DOC_NUM IN "
                + "(SELECT SLO_NUM FROM SLO WHERE PSO_NUM IN (" + pso + "))",
                "DELETE FROM SLO WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")",
                "DELETE FROM PSO_BXI WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO WHERE PSO_NUM IN (" + pso + ")",
                "DELETE FROM PSC_BXI WHERE PSC_NUM IN (" + psc + ")", "DELETE FROM DMD_PROP WHERE UNIT_ID = 1 AND DMD_DOC_TYPE = 'SLC' AND DMD_DOC_NUM IN "
                + "(SELECT SLC_NUM FROM SLC WHERE PSC_NUM IN (" + psc + "))",
                "DELETE FROM DMD WHERE PROD_ID BETWEEN 992791 AND 992793",
                "DELETE FROM SLC WHERE PSC_NUM IN (" + psc + ")", "DELETE FROM PSC_DTL WHERE PSC_NUM IN (" + psc + ")",
                "DELETE FROM PSC WHERE VENDEE_ID = 992791", "DELETE FROM XPL WHERE PROD_CLS_ID = 992791",
                "DELETE FROM XPL WHERE PROD_CLS_ID = 992795", "DELETE FROM PRODUCT WHERE PROD_CLS_ID IN (992791, 992795)",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (992791, 992795)", "DELETE FROM COLOR WHERE COLOR_ID = 992795",
                "DELETE FROM SPEC WHERE SPEC_ID IN (992795, 992796)",
                "DELETE FROM PSA WHERE VENDEE_ID = 992791", "DELETE FROM VENDEE WHERE VENDEE_ID = 992791",
                "DELETE FROM PARTNER WHERE PTNR_ID = 992791", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992791",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992791", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992791");
    }

    /** Types the quantities of T992791, T992792 ... (no market price) as new lines of the screen's document (none for 0). */
    private static void lines(JInternalFrame frame, int... qty) throws Exception {
        // The detail dataset is fetched after each detailNewAction and written on the event thread
        // with that row's code and quantity.
        for (int i = 0; i < qty.length; i++) {
            if (qty[i] > 0) {
                act(frame, "detailNewAction", 500);
                StorageDataSet detail = (StorageDataSet) field(frame, "detailDataSet");
                String code = "T99279" + (i + 1);
                BigDecimal value = BigDecimal.valueOf(qty[i]);
                EventQueue.invokeAndWait(() -> {
                    detail.setString("PROD_CODE", code);
                    detail.setBigDecimal("QTY", value);
                });
            }
        }
    }

    /** An order under the contract saved, confirmed and checked in the order screen; its progress. */
    private static String order(String slcNum, int... qty) throws Exception {
        // Lines are typed directly under the contract number, not imported. The returned PROGRESS
        // is read after check, CK when check succeeded, as the tests expect.
        SalesOrderFrame order = open(SalesOrderFrame.class);
        act(order, "newAction", 500);
        StorageDataSet slo = (StorageDataSet) field(order, "masterDataSet");
        EventQueue.invokeAndWait(() -> slo.setString("SLC_NUM", slcNum));
        lines(order, qty);
        act(order, "saveAction", 500);
        act(order, "confirmAction", 500);
        act(order, "checkAction", 500);
        String progress = slo.getString("PROGRESS");
        close(order);
        return progress;
    }

    /** Opens the document in its screen by key (as a document link does) and unchecks it there. */
    private static void uncheck(Class<? extends MasterDetailFrame> type, String num) throws Exception {
        // Builds the frame through its no-argument constructor on the event thread and shows it in
        // Workbench.workArea by the key {1, number}. waitIdle follows both the load and the
        // uncheck.
        MasterDetailFrame frame = onEdt(() -> {
            MasterDetailFrame f = type.getDeclaredConstructor().newInstance();
            f.showByKey(Workbench.workArea, new Object[] {BigDecimal.ONE, num});
            return f;
        });
        waitIdle(frame);
        act(frame, "uncheckAction", 500);
        waitIdle(frame);
        close(frame);
    }

    /**
     * launch followed by a fixed 1.5 second pause before callers fire actions on the new frame.
     */
    private static <T extends JInternalFrame> T open(Class<T> type) throws Exception {
        T frame = launch(type);
        Thread.sleep(1500);
        return frame;
    }
}
