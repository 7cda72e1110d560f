/*
 * Each test starts the desktop through the fixture and inserts its own documents under distinctive
 * T37B numbers. It opens a screen, lists and locates them with the list helper and fires the
 * screen's actions. It then compares the screen's data sets with rows read back by value(). Every
 * finally block disposes the frames the test opened and deletes what it inserted, children before
 * parents, so a failure leaves no rows behind for the next run.
 */
package com.jalratro.workbench.framebase;

import static com.jalratro.econnect.ScreenFixture.answerYes;
import static com.jalratro.econnect.ScreenFixture.desktop;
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
import com.jalratro.crosslink.customer.card.client.CardRegisterBillFrame;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceiptNoteFrame;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceivingTaskFrame;
import com.jalratro.econnect.ScreenFixture;

import java.awt.EventQueue;

import javax.swing.Action;

import org.junit.Test;

/**
 * MasterDetailFrame under first-commit screens, from the desktop as SA: a document's lines stay
 * after an action that hands back only its header, Delete takes the document the user chose, and a
 * screen opened by key lists that document alone.
 */
public class MasterDetailFrameTest {

    /** Confirm and Check of a card register bill hand back its header only; its two lines stay shown. */
    @Test
    public void linesStayAfterCheck() throws Exception {
        desktop();
        // One bill in progress 'PG' with two lines, cards 0001 to 0010 (10) and 0101 to 0105 (5),
        // matching TTL_QTY 15.
        sql("INSERT INTO CRB (UNIT_ID, CRB_NUM, DOC_DATE, TTL_QTY, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED) "
                + "VALUES (1, 'T37B-CRB', CURDATE(), 15, 'F', 'PG', 'F', 'F')",
                "INSERT INTO CRB_DTL (UNIT_ID, CRB_NUM, FROM_CARD_NUM, TO_CARD_NUM, LINE_NUM, QTY) VALUES "
                + "(1, 'T37B-CRB', 'T37B0001', 'T37B0010', 1, 10), (1, 'T37B-CRB', 'T37B0101', 'T37B0105', 2, 5)");
        CardRegisterBillFrame bill = launch(CardRegisterBillFrame.class);
        try {
            list(bill, "CRB_NUM", "T37B-CRB");
            // Confirm then Check, in that order; each waits for the worker and requires that no
            // message is shown, so a failure stops at the action that caused it.
            for (String action : new String[] { "confirmAction", "checkAction" }) {
                EventQueue.invokeAndWait(() -> ((Action) ScreenFixture.field(bill, action)).actionPerformed(null));
                waitIdle(bill);
                assertNull(shownMessage());
            }
            // The database shows both actions ran, while the count of 2 is read from the screen's
            // detail set, not from the table.
            assertEquals("CK", value("SELECT PROGRESS FROM CRB WHERE CRB_NUM = 'T37B-CRB'"));
            assertEquals(2, (int) onEdt(() -> bill.detailDataSet.getRowCount()));
        } finally {
            EventQueue.invokeAndWait(bill::dispose);
            sql("DELETE FROM CRB_DTL WHERE CRB_NUM = 'T37B-CRB'", "DELETE FROM CRB WHERE CRB_NUM = 'T37B-CRB'");
        }
    }

    /** Deleting the second receipt note listed removes that note, from the server and from the list. */
    @Test
    public void deleteTakesTheChosenRow() throws Exception {
        desktop();
        // Each receipt note needs an STB header and a GRN row under the same number, both in
        // progress and not effective.
        for (String num : new String[] { "T37B-GRN1", "T37B-GRN2" }) {
            sql("INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID, DOC_DATE, EFFECTIVE, SUSPENDED, CANCELLED) VALUES "
                    + "(1, '" + num + "', 1, CURDATE(), 'F', 'F', 'F')",
                    "INSERT INTO GRN (UNIT_ID, GRN_NUM, RCV_MODE, PROGRESS) VALUES (1, '" + num + "', 'PURC', 'PG')");
        }
        GoodsReceiptNoteFrame note = launch(GoodsReceiptNoteFrame.class);
        try {
            list(note, "STB_NUM", "T37B-GRN1");
            // The later listed of the two, so another note is listed before it.
            String chosen = onEdt(() -> {
                // Keeps GRN1's position, locates GRN2 and picks whichever lies further down; GRN1
                // at row 3 and GRN2 at row 4 gives GRN2.
                int row = note.masterDataSet.getRow();
                locate(note.masterDataSet, "STB_NUM", "T37B-GRN2");
                return note.masterDataSet.getRow() > row ? "T37B-GRN2" : "T37B-GRN1";
            });
            // Makes the chosen note current again, since the position test left GRN2 current.
            onEdt(() -> locate(note.masterDataSet, "STB_NUM", chosen));
            // Lets the detail load for the chosen note finish before the delete.
            waitIdle(note);
            // The note in the first row is kept so the list can be checked to still hold it after
            // the delete.
            String first = onEdt(() -> {
                DataRow row = new DataRow(note.masterDataSet);
                note.masterDataSet.getDataRow(0, row);
                return row.getString("STB_NUM");
            });
            answerYes(() -> note.deleteAction.actionPerformed(null));
            waitIdle(note);
            // The assertion relies on value() giving null once no STB row is left for the chosen
            // number.
            assertNull(value("SELECT STB_NUM FROM STB WHERE STB_NUM = '" + chosen + "'"));
            assertTrue(!onEdt(() -> locate(note.masterDataSet, "STB_NUM", chosen)));
            assertTrue(onEdt(() -> locate(note.masterDataSet, "STB_NUM", first)));
        } finally {
            EventQueue.invokeAndWait(note::dispose);
            sql("DELETE FROM GRN WHERE GRN_NUM LIKE 'T37B-GRN%'", "DELETE FROM STB WHERE STB_NUM LIKE 'T37B-GRN%'");
        }
    }

    /** Generate on a delivered transfer's receiving task opens the receipt note screen on the new note alone. */
    @Test
    public void generateOpensTheNewReceiptNote() throws Exception {
        desktop();
        // Builds unit and warehouse 993701, which accepts transfer receipts ('TRAN'), a
        // stock-tracked class and product, and a transfer T37B-TFN delivered ('DD') with 3
        // delivered and 0 received. It adds the receiving task for that transfer, plus an
        // unrelated note T37B-GRN0 on warehouse 1 that the new screen must not list.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (993701, 'T993701', 'A')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES (993701, 1, 1, 'A', 'T')",
                "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (993701, 'TRAN', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (993701, 'T993701', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (993701, 'T993701', 993701)",
                "INSERT INTO TFN (UNIT_ID, TFN_NUM, DOC_DATE, DELIV_UNIT_ID, DELIV_WAREH_ID, RCV_UNIT_ID, RCV_WAREH_ID, "
                + "BXI_ENABLED, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED) VALUES (1, 'T37B-TFN', CURDATE(), 1, 1, 1, 993701, "
                + "'F', 'T', 'DD', 'F', 'F')",
                "INSERT INTO TFN_DTL (UNIT_ID, TFN_NUM, LINE_NUM, PROD_ID, QTY, DELIV_QTY, RCV_QTY) "
                + "VALUES (1, 'T37B-TFN', 1, 993701, 3, 3, 0)",
                "INSERT INTO WAREH_RCV_TASK (UNIT_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM, TASK_DOC_DATE, WAREH_ID, "
                + "RCV_MODE, DELIV_UNIT_ID, MULTI_IMPL, IMPL_TIMES, SUSPENDED, JOIN_DATE) VALUES (1, 'TFN', 1, 'T37B-TFN', "
                + "CURDATE(), 993701, 'TRAN', 1, 'F', 0, 'F', CURDATE())",
                "INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID, DOC_DATE, EFFECTIVE, SUSPENDED, CANCELLED) VALUES "
                + "(1, 'T37B-GRN0', 1, CURDATE(), 'F', 'F', 'F')",
                "INSERT INTO GRN (UNIT_ID, GRN_NUM, RCV_MODE, PROGRESS) VALUES (1, 'T37B-GRN0', 'PURC', 'PG')");
        GoodsReceivingTaskFrame tasks = launch(GoodsReceivingTaskFrame.class);
        GoodsReceiptNoteFrame note = null;
        try {
            list(tasks, "TASK_DOC_NUM", "T37B-TFN");
            EventQueue.invokeAndWait(() -> {
                // The current row of listDataSet(), the one list() located, is selected in the
                // table so generate works on that task.
                int row = ((EntityFrame) tasks).listDataSet().getRow();
                tasks.listTable.setRowSelectionInterval(row, row);
                ((Action) ScreenFixture.field(tasks, "generateAction")).actionPerformed(null);
            });
            note = ScreenFixture.frame(GoodsReceiptNoteFrame.class);
            waitIdle(note);
            assertNull(shownMessage());
            // The generated note is the only STB row on warehouse 993701, so its number is read
            // back by warehouse.
            String grn = value("SELECT STB_NUM FROM STB WHERE WAREH_ID = 993701");
            GoodsReceiptNoteFrame shown = note;
            // One master row, holding the new number, shows the screen was opened on that note
            // alone and not on GRN0 or others.
            assertEquals(1, (int) onEdt(() -> shown.masterDataSet.getRowCount()));
            assertEquals(grn, onEdt(() -> shown.masterDataSet.getString("STB_NUM")));
        } finally {
            EventQueue.invokeAndWait(tasks::dispose);
            // note stays null when generate fails before the screen appears; only the task screen
            // is then disposed.
            if (note != null) {
                EventQueue.invokeAndWait(note::dispose);
            }
            // The subquery covers both the generated note and GRN0; their GRN, lines, documents
            // and STB rows go first, then the task, the transfer, the warehouse's stock rows and
            // the warehouse, and the unit last.
            String stb = "(SELECT STB_NUM FROM STB WHERE WAREH_ID = 993701 OR STB_NUM = 'T37B-GRN0')";
            sql("DELETE FROM GRN WHERE GRN_NUM IN " + stb, "DELETE FROM STB_DTL WHERE STB_NUM IN " + stb,
                    "DELETE FROM STB_DOC WHERE STB_NUM IN " + stb, "DELETE FROM STB WHERE STB_NUM IN " + stb,
                    "DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_NUM = 'T37B-TFN'", "DELETE FROM TFN_DTL WHERE TFN_NUM = 'T37B-TFN'",
                    "DELETE FROM TFN WHERE TFN_NUM = 'T37B-TFN'", "DELETE FROM WAREH_STK_PG WHERE WAREH_ID = 993701",
                    "DELETE FROM WAREH_STK WHERE WAREH_ID = 993701",
                    "DELETE FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID = 993701",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 993701", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 993701",
                    "DELETE FROM WAREH_RMODE WHERE WAREH_ID = 993701", "DELETE FROM WAREH WHERE WAREH_ID = 993701",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID = 993701");
        }
    }

    /** Waits for the screen, lists and makes the row whose column holds that value current. */
    private static void list(EntityFrame frame, String column, String value) throws Exception {
        // Waits before the refresh so an opening load cannot overlap it, and after the locate so
        // the located row's detail has loaded.
        waitIdle(frame);
        EventQueue.invokeAndWait(() -> frame.refreshAction.actionPerformed(null));
        waitIdle(frame);
        assertTrue(onEdt(() -> locate(frame.listDataSet(), column, value)));
        waitIdle(frame);
    }

    /**
     * Same key-row search as in DesktopTest; a successful locate leaves the found row current.
     */
    private static boolean locate(DataSet ds, String column, String value) {
        DataRow key = new DataRow(ds, column);
        key.setString(column, value);
        return ds.locate(key, 0);
    }
}
