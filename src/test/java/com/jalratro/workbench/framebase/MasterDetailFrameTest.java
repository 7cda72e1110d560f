package com.jalratro.workbench.framebase;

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
import com.jalratro.econnect.ScreenFixture;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * MasterDetailFrame under first-commit screens, from the desktop as SA: a document's lines stay
 * after an action that hands back only its header, and Delete takes the document the user chose.
 */
public class MasterDetailFrameTest {

    /** Confirm and Check of a card register bill hand back its header only; its two lines stay shown. */
    @Test
    public void linesStayAfterCheck() throws Exception {
        desktop();
        sql("INSERT INTO CRB (UNIT_ID, CRB_NUM, DOC_DATE, TTL_QTY, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED) "
                + "VALUES (1, 'T37B-CRB', CURDATE(), 15, 'F', 'PG', 'F', 'F')",
                "INSERT INTO CRB_DTL (UNIT_ID, CRB_NUM, FROM_CARD_NUM, TO_CARD_NUM, LINE_NUM, QTY) VALUES "
                + "(1, 'T37B-CRB', 'T37B0001', 'T37B0010', 1, 10), (1, 'T37B-CRB', 'T37B0101', 'T37B0105', 2, 5)");
        CardRegisterBillFrame bill = launch(CardRegisterBillFrame.class);
        try {
            list(bill, "CRB_NUM", "T37B-CRB");
            for (String action : new String[] { "confirmAction", "checkAction" }) {
                EventQueue.invokeAndWait(() -> ((Action) ScreenFixture.field(bill, action)).actionPerformed(null));
                waitIdle(bill);
                assertNull(shownMessage());
            }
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
        for (String num : new String[] { "T37B-GRN1", "T37B-GRN2" }) {
            sql("INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID, DOC_DATE, EFFECTIVE, SUSPENDED, CANCELLED) VALUES "
                    + "(1, '" + num + "', 1, CURDATE(), 'F', 'F', 'F')",
                    "INSERT INTO GRN (UNIT_ID, GRN_NUM, RCV_MODE, PROGRESS) VALUES (1, '" + num + "', 'PURC', 'PG')");
        }
        GoodsReceiptNoteFrame note = launch(GoodsReceiptNoteFrame.class);
        try {
            list(note, "STB_NUM", "T37B-GRN1");
            String chosen = onEdt(() -> {
                note.masterDataSet.goToRow(1);
                return note.masterDataSet.getString("STB_NUM");
            });
            waitIdle(note);
            String first = onEdt(() -> {
                DataRow row = new DataRow(note.masterDataSet);
                note.masterDataSet.getDataRow(0, row);
                return row.getString("STB_NUM");
            });
            answerYes(() -> note.deleteAction.actionPerformed(null));
            waitIdle(note);
            assertNull(value("SELECT STB_NUM FROM STB WHERE STB_NUM = '" + chosen + "'"));
            assertTrue(!onEdt(() -> locate(note.masterDataSet, "STB_NUM", chosen)));
            assertTrue(onEdt(() -> locate(note.masterDataSet, "STB_NUM", first)));
        } finally {
            EventQueue.invokeAndWait(note::dispose);
            sql("DELETE FROM GRN WHERE GRN_NUM LIKE 'T37B-GRN%'", "DELETE FROM STB WHERE STB_NUM LIKE 'T37B-GRN%'");
        }
    }

    /** Waits for the screen, lists and makes the row whose column holds that value current. */
    private static void list(EntityFrame frame, String column, String value) throws Exception {
        waitIdle(frame);
        EventQueue.invokeAndWait(() -> frame.refreshAction.actionPerformed(null));
        waitIdle(frame);
        assertTrue(onEdt(() -> locate(frame.listDataSet(), column, value)));
        waitIdle(frame);
    }

    private static boolean locate(DataSet ds, String column, String value) {
        DataRow key = new DataRow(ds, column);
        key.setString(column, value);
        return ds.locate(key, 0);
    }

    /** Runs an action that asks a yes/no question and answers yes. */
    private static void answerYes(Runnable action) throws Exception {
        EventQueue.invokeLater(action);
        String yes = UIManager.getString("OptionPane.yesButtonText");
        for (int i = 0; i < 200; i++) {
            javax.swing.JButton button = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        javax.swing.JButton b = ScreenFixture.component((JDialog) w, javax.swing.JButton.class);
                        return b != null && yes.equals(b.getText()) ? b : null;
                    }
                }
                return null;
            });
            if (button != null) {
                EventQueue.invokeAndWait(button::doClick);
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no question was asked");
    }
}
