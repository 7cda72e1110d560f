/*
 * Two tests open the customer point bill screen for a customer inserted just for them under owner
 * 1. Each waits for the screen to fill in the customer number and for its wireWorker to go idle.
 * The first test inserts one point transaction dated today, sets both date pickers to today, fires
 * refreshAction and checks the transaction data set. The second test enters a card number, then
 * another customer's number, into the option data set. Each test closes any open dialogs and the
 * frame in its finally block and deletes the rows it inserted.
 */
package com.jalratro.crosslink.customer.bill.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * A customer's point bill opened by execute(parent, [custId, ownerId]): Refresh lists the
 * customer's point transactions without the number typed again.
 */
public class CustomerPaBillFrameTest {

    @Test(timeout = 60000)
    public void refreshListsTheCustomersTransactions() throws Exception {
        desktop();
        // Person 992438 with number T992438 for owner 1, customer 992438 holding 5 points, and one
        // transaction of 5 points dated today in unit 1.
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, CTRL_UNIT_ID, PRSNL_STATUS) VALUES (992438, 'T992438', 'T992438', 1, 'A')",
                "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (992438, 1, 'T992438', 'F')",
                "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, PNT_AVL) VALUES (992438, 1, 'A', 5)",
                "INSERT INTO PA_TX (UNIT_ID, PA_TX_ID, FSCL_DATE, CUST_ID, CUST_OWNER_ID, PNT_PS, PNT_ENC) VALUES (1, 992438, '"
                + LocalDate.now() + "', 992438, 1, 5, 0)");
        // One-element array, so the lambdas can read the frame found below.
        CustomerPaBillFrame[] frame = new CustomerPaBillFrame[1];
        try {
            // execute receives the customer id and the owner id together as one Object[].
            EventQueue.invokeAndWait(() -> CustomerPaBillFrame.execute(Workbench.desktopFrame,
                    new Object[] {new BigDecimal(992438), BigDecimal.ONE}));
            frame[0] = ScreenFixture.frame(CustomerPaBillFrame.class);
            // Polls up to 200 × 50 ms for the customer number field to be filled from the passed
            // id; the refresh below relies on it rather than on a typed number.
            for (int i = 0; i < 200 && onEdt(() -> ((JTextField) field(frame[0], "optionCustNumField")).getText()).isEmpty(); i++) {
                Thread.sleep(50);
            }
            ScreenFixture.idle(frame[0], "wireWorker");
            // Both pickers are set to today, so the range holds the inserted transaction;
            // refreshAction is called directly with a null event.
            EventQueue.invokeLater(() -> {
                ((JDatePicker) field(frame[0], "fromDatePicker")).setDate(new Date());
                ((JDatePicker) field(frame[0], "toDatePicker")).setDate(new Date());
                ((Action) field(frame[0], "refreshAction")).actionPerformed(null);
            });
            // The pause gives the queued refresh time to start before idle is awaited.
            Thread.sleep(500);
            ScreenFixture.idle(frame[0], "wireWorker");
            StorageDataSet txs = (StorageDataSet) field(frame[0], "txDataSet");
            // Expected: no message shown, one row, and the inserted transaction 992438.
            assertEquals("null 1 992438", onEdt(() -> ScreenFixture.shownMessage() + " " + txs.getRowCount() + " "
                    + txs.getBigDecimal("PA_TX_ID")));
        } finally {
            EventQueue.invokeAndWait(() -> {
                // Any JDialog still open, such as a message box, is closed before the frame, so no
                // window is left over for later tests.
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            // Deletes the four rows inserted above.
            sql("DELETE FROM PA_TX WHERE PA_TX_ID = 992438", "DELETE FROM CUST WHERE CUST_ID = 992438",
                    "DELETE FROM SYS_PRSNL_OWNER WHERE PRSNL_ID = 992438", "DELETE FROM SYS_PRSNL WHERE PRSNL_ID = 992438");
        }
    }

    @Test(timeout = 60000)
    public void customerNumberIsLookedUpAfterAnAnonymousCard() throws Exception {
        desktop();
        // Two customers with no points, numbered T992439 and T992440, and an active card whose
        // number T992439 equals the first customer's number.
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, CTRL_UNIT_ID, PRSNL_STATUS) VALUES "
                + "(992439, 'T992439', 'T992439', 1, 'A'), (992440, 'T992440', 'T992440', 1, 'A')",
                "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (992439, 1, 'T992439', 'F'), "
                + "(992440, 1, 'T992440', 'F')",
                "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, PNT_AVL) VALUES (992439, 1, 'A', 0), (992440, 1, 'A', 0)",
                "INSERT INTO CARD (CARD_NUM, CARD_STATUS) VALUES ('T992439', 'A')");
        CustomerPaBillFrame[] frame = new CustomerPaBillFrame[1];
        try {
            EventQueue.invokeAndWait(() -> CustomerPaBillFrame.execute(Workbench.desktopFrame,
                    new Object[] {new BigDecimal(992439), BigDecimal.ONE}));
            frame[0] = ScreenFixture.frame(CustomerPaBillFrame.class);
            for (int i = 0; i < 200 && onEdt(() -> ((JTextField) field(frame[0], "optionCustNumField")).getText()).isEmpty(); i++) {
                Thread.sleep(50);
            }
            ScreenFixture.idle(frame[0], "wireWorker");
            StorageDataSet option = (StorageDataSet) field(frame[0], "optionDataSet");
            // Expected "refused 992440": setting CARD_NUM throws, and CUST_NUM T992440 still
            // resolves to customer 992440 in CUST_ID afterwards.
            assertEquals("refused 992440", onEdt(() -> {
                String card;
                try {
                    // A RuntimeException from the data set counts as the card being refused; a set
                    // that returns normally records accepted.
                    option.setString("CARD_NUM", "T992439");
                    card = "accepted";
                } catch (RuntimeException e) {
                    card = "refused";
                }
                // Runs after the refused card, so the number lookup must still work once the card
                // value has been rejected.
                option.setString("CUST_NUM", "T992440");
                return card + " " + option.getBigDecimal("CUST_ID");
            }));
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            sql("DELETE FROM CARD WHERE CARD_NUM = 'T992439'", "DELETE FROM CUST WHERE CUST_ID IN (992439, 992440)",
                    "DELETE FROM SYS_PRSNL_OWNER WHERE PRSNL_ID IN (992439, 992440)",
                    "DELETE FROM SYS_PRSNL WHERE PRSNL_ID IN (992439, 992440)");
        }
    }
}
