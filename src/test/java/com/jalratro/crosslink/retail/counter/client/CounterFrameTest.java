/*
 * Runs the counter screen end to end against rows inserted through sql. Each test first calls
 * desktop, then seed, which adds shop 992437 tied to this machine's cash register and a product
 * coded T992437, then opens the counter with open. Tests drive the screen through its named
 * Actions and private fields, read through ScreenFixture.field. Swing work runs on the event
 * thread through invokeAndWait, invokeLater or onEdt, and dialogs that actions open are found by
 * polling Window.getWindows. Every test ends in a finally that calls close and then deletes its
 * rows, so cleanup runs even when an assertion fails.
 */
package com.jalratro.crosslink.retail.counter.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.CustomerValidateDialog;
import com.jalratro.crosslink.customer.bill.client.CustomerCsLogFrame;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.time.LocalDate;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The counter, opened from the desktop at the shop of this machine's cash register: a product
 * scanned a second time adds to the quantity of its line on the bill.
 */
public class CounterFrameTest {

    /**
     * Scans T992437 twice and expects one detail row whose QTY is 2, so the checked string is "1
     * 2" rather than "2 1".
     */
    @Test
    public void productScannedTwiceIsOneLine() throws Exception {
        desktop();
        // The CASH_REG row is keyed by this id, which ties the seeded shop to the machine running
        // the test.
        String machine = (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
        seed(machine);
        // A one-element array lets the lambdas below read a frame that is only assigned inside the
        // try; a plain local assigned there would not be effectively final.
        CounterFrame[] frame = new CounterFrame[1];
        try {
            frame[0] = open();
            for (int scan = 0; scan < 2; scan++) {
                EventQueue.invokeAndWait(() -> {
                    JTextField input = (JTextField) field(frame[0], "inputField2");
                    input.setText("T992437");
                    // A KEY_TYPED event must carry VK_UNDEFINED as its key code, or the
                    // constructor throws; the Enter character goes in the key char instead.
                    input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                            KeyEvent.VK_UNDEFINED, '\n'));
                });
                // Waits half a second after each scan before the next scan or the check.
                Thread.sleep(500);
            }
            StorageDataSet lines = (StorageDataSet) field(frame[0], "detailDataSet");
            // getRowCount counts the detail lines, and getBigDecimal reads QTY from the data set's
            // current row.
            assertEquals("1 2", onEdt(() -> lines.getRowCount() + " " + lines.getBigDecimal("QTY").intValue()));
        } finally {
            close(frame[0]);
            cleanUp();
        }
    }

    /** A card read without online validation (the seeded VIP_ONLINE_VALIDATION=F) looks nobody up: empty values show empty. */
    @Test(timeout = 60000)
    public void unverifiedCardShowsEmptyValues() throws Exception {
        desktop();
        seed((String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
        CounterFrame frame = null;
        try {
            frame = open();
            CustomerValidateDialog dialog = read(frame);
            // The expected shownMessage of null means no message was shown, and the two bracketed
            // pairs are the empty points and discount fields.
            assertEquals("null [] []", onEdt(() -> ScreenFixture.shownMessage() + " [" + text(dialog, "pntAvlField") + "] ["
                    + text(dialog, "discRateField") + "]"));
        } finally {
            close(frame);
            cleanUp();
        }
    }

    /** Confirm on a card read without online validation closes the dialog and puts the card on the bill. */
    @Test(timeout = 60000)
    public void unverifiedCardIsConfirmed() throws Exception {
        desktop();
        seed((String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
        CounterFrame frame = null;
        try {
            frame = open();
            // frame is reassigned, so lambdas cannot capture it; this effectively final copy is
            // used instead.
            CounterFrame counter = frame;
            CustomerValidateDialog dialog = read(counter);
            // The confirm Action is invoked directly with a null event, on the event thread.
            EventQueue.invokeAndWait(() -> ((Action) field(dialog, "confirmAction")).actionPerformed(null));
            idle(dialog);
            StorageDataSet master = (StorageDataSet) field(counter, "masterDataSet");
            // Expected: the dialog no longer shows, and the read card number is on the master data
            // set's current row.
            assertEquals("false T992437", onEdt(() -> dialog.isShowing() + " " + master.getString("CARD_NUM")));
        } finally {
            close(frame);
            cleanUp();
        }
    }

    /**
     * With VIP_ONLINE_VALIDATION=T the card of a customer without a discount rate is read at the counter;
     * the customer of the bill opens its consumption log, which lists the customer's bill on Refresh.
     */
    @Test(timeout = 90000)
    public void customerLogListsTheCustomersBills() throws Exception {
        desktop();
        seed((String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
        // Switches this test to online validation; the finally block sets the parameter back to F.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'VIP_ONLINE_VALIDATION'");
        // Cleared after each change to SYS_PARAMETER, here and again in the finally block.
        SysParameterHelper.clear();
        // Adds customer 992437 with PNT_AVL 5 and no discount rate, card T992437 for that
        // customer, and bill T992437 of value 10 at the seeded shop, dated today.
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, CTRL_UNIT_ID, PRSNL_STATUS) VALUES (992437, 'T992437', 'T992437', 1, 'A')",
                "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (992437, 1, 'T992437', 'F')",
                "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_NUM, PNT_AVL, CUST_STATUS) VALUES (992437, 1, 'T992437', 5, 'A')",
                "INSERT INTO CARD (CARD_NUM, OWNER_ID, CUST_ID, CARD_STATUS) VALUES ('T992437', 1, 992437, 'A')",
                "INSERT INTO RLB (RLB_NUM, SHOP_ID, UNIT_ID, CUST_ID, CUST_OWNER_ID, FSCL_DATE, TTL_VAL, EFFECTIVE) VALUES "
                + "('T992437', 992437, 992437, 992437, 1, '" + LocalDate.now() + "', 10, 'T')");
        CounterFrame frame = null;
        CustomerCsLogFrame[] log = new CustomerCsLogFrame[1];
        try {
            frame = open();
            CounterFrame counter = frame;
            CustomerValidateDialog dialog = read(counter);
            // PNT_AVL 5 is shown as "5.0000", while the discount field stays empty.
            assertEquals("null [5.0000] []", onEdt(() -> ScreenFixture.shownMessage() + " [" + text(dialog, "pntAvlField")
                    + "] [" + text(dialog, "discRateField") + "]"));
            EventQueue.invokeAndWait(() -> ((Action) field(dialog, "confirmAction")).actionPerformed(null));
            EventQueue.invokeAndWait(() -> ((Action) field(counter, "customerCsLogAction")).actionPerformed(null));
            log[0] = ScreenFixture.frame(CustomerCsLogFrame.class);
            // Polls up to 200 times at 50 ms, about 10 seconds, until the log frame has filled its
            // customer number.
            for (int i = 0; i < 200 && onEdt(() -> ((JTextField) field(log[0], "custNumField")).getText()).isEmpty(); i++) {
                Thread.sleep(50);
            }
            ScreenFixture.idle(log[0], "worker");
            // Refresh is queued with invokeLater, and the half-second sleep lets the queued action
            // run before the log's worker is checked.
            EventQueue.invokeLater(() -> ((Action) field(log[0], "refreshAction")).actionPerformed(null));
            Thread.sleep(500);
            ScreenFixture.idle(log[0], "worker");
            StorageDataSet bills = (StorageDataSet) field(log[0], "retailDataSet");
            // Expected: no message, and exactly one bill, the seeded T992437.
            assertEquals("null 1 T992437", onEdt(() -> ScreenFixture.shownMessage() + " " + bills.getRowCount() + " "
                    + bills.getString("RLB_NUM")));
        } finally {
            EventQueue.invokeAndWait(() -> {
                // log[0] is still null when the test fails before the log frame is found.
                if (log[0] != null) {
                    log[0].dispose();
                }
            });
            close(frame);
            // Puts the parameter back to F, then deletes the card and bill before the customer,
            // and the owner link before the person.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'VIP_ONLINE_VALIDATION'",
                    "DELETE FROM CARD WHERE CARD_NUM = 'T992437'",
                    "DELETE FROM RLB WHERE RLB_NUM = 'T992437'", "DELETE FROM CUST WHERE CUST_ID = 992437",
                    "DELETE FROM SYS_PRSNL_OWNER WHERE PRSNL_ID = 992437", "DELETE FROM SYS_PRSNL WHERE PRSNL_ID = 992437");
            SysParameterHelper.clear();
            cleanUp();
        }
    }

    /** An order picked up in a shop (delivery way S) with no fetch shop chosen is fetched at the counter's shop. */
    @Test(timeout = 60000)
    public void selfPickupOrderDefaultsToTheCountersShop() throws Exception {
        desktop();
        seed((String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
        // Adds a second classification row, SS, for the seeded shop and a retail circle T992437
        // that holds it; cleanUp later deletes every SYS_UNIT_CLSF row of unit 992437, so this row
        // goes too.
        sql("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992437, 1, 'SS')",
                "INSERT INTO RCC (RCC_ID, RCC_NAME, OWNER_ID) VALUES ('T992437', 'T992437', 1)",
                "INSERT INTO RCC_SHOP (RCC_ID, SHOP_ID) VALUES ('T992437', 992437)");
        RetailCircleHelper.clear();
        CounterFrame frame = null;
        try {
            frame = open();
            CounterFrame counter = frame;
            // invokeLater returns at once, so the loop below can look for the order dialog while
            // the action is still running.
            EventQueue.invokeLater(() -> ((Action) field(counter, "customerOrderAction")).actionPerformed(null));
            RetailOrderInputDialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                dialog = onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof RetailOrderInputDialog && w.isShowing()) {
                            return (RetailOrderInputDialog) w;
                        }
                    }
                    return null;
                });
            }
            RetailOrderInputDialog d = dialog;
            Thread.sleep(500);
            ScreenFixture.idle(d, "worker");
            // DELIV_WAY S is set and confirm runs in one event-thread task; a RuntimeException is
            // caught so that its message shows up in the assertion instead of escaping.
            String error = onEdt(() -> {
                ((StorageDataSet) field(d, "orderDataSet")).setString("DELIV_WAY", "S");
                try {
                    ((Action) field(d, "confirmAction")).actionPerformed(null);
                    return null;
                } catch (RuntimeException e) {
                    return e.getMessage();
                }
            });
            StorageDataSet master = (StorageDataSet) field(counter, "masterDataSet");
            // Expected "null false 992437": confirm threw nothing, the dialog closed, and
            // FCH_SHOP_ID on the master row is the counter's shop.
            assertEquals("null false 992437", error + " " + onEdt(() -> d.isShowing() + " "
                    + master.getBigDecimal("FCH_SHOP_ID")));
        } finally {
            close(frame);
            sql("DELETE FROM RCC_SHOP WHERE RCC_ID = 'T992437'", "DELETE FROM RCC WHERE RCC_ID = 'T992437'");
            RetailCircleHelper.clear();
            cleanUp();
        }
    }

    /** Reads card T992437 through the counter's Read Customer and returns its dialog once searched. */
    private static CustomerValidateDialog read(CounterFrame counter) throws Exception {
        // Queued with invokeLater so this thread can go on to poll for the dialog the action
        // opens.
        EventQueue.invokeLater(() -> ((Action) field(counter, "readCustomerAction")).actionPerformed(null));
        CustomerValidateDialog dialog = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, for a showing CustomerValidateDialog.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            dialog = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof CustomerValidateDialog && w.isShowing()) {
                        return (CustomerValidateDialog) w;
                    }
                }
                return null;
            });
        }
        CustomerValidateDialog d = dialog;
        idle(d);
        // The card number and the search run in one event-thread task, so search sees the text
        // just set.
        EventQueue.invokeAndWait(() -> {
            ((JTextField) field(d, "cardNumField")).setText("T992437");
            ((Action) field(d, "searchAction")).actionPerformed(null);
        });
        idle(d);
        return d;
    }

    /**
     * A fixed half-second pause, then ScreenFixture.idle on the dialog's worker; read calls it
     * both before typing and after the search.
     */
    private static void idle(CustomerValidateDialog dialog) throws Exception {
        Thread.sleep(500);
        ScreenFixture.idle(dialog, "worker");
    }

    private static String text(Object owner, String name) {
        return ((JTextField) field(owner, name)).getText();
    }

    private static CounterFrame open() throws Exception {
        CounterFrame frame = launch(CounterFrame.class);
        // Polls up to about 10 seconds until the frame's shopId field is set, then waits one more
        // second before returning.
        for (int i = 0; i < 200 && onEdt(() -> field(frame, "shopId")) == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(1000);
        return frame;
    }

    private static void close(CounterFrame frame) throws Exception {
        EventQueue.invokeAndWait(() -> {
            // Disposes every JDialog, including ones left by the test, before the frame; a null
            // frame, from a failed open, is skipped.
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog) {
                    w.dispose();
                }
            }
            if (frame != null) {
                frame.dispose();
            }
        });
    }

    private static void seed(String machine) throws Exception {
        // Product code T992437 is what the tests scan and read as a card, and the TPL row gives
        // its class a unit price of 10 under shop 0.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992437, 'T992437', 'T992437', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992437, 1, 'T992437', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992437, 1, 'SH')",
                "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, SHOP_TYPE, VIP_ACPT, FSCL_DATE) VALUES (992437, 1, 'A', 'SS', 'T', '"
                + LocalDate.now() + "')",
                "INSERT INTO CASH_REG (CASH_REG_ID, SHOP_ID, ACTIVE) VALUES ('" + machine + "', 992437, 'T')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (992437, 'T992437', 'T992437', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (992437, 'T992437', 992437, 'F')",
                "INSERT INTO TPL (RETAILER_ID, SHOP_ID, TP_TYPE, PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE) VALUES "
                + "(1, 0, 'PB', 992437, 10, 1, 10)");
    }

    private static void cleanUp() throws Exception {
        // CASH_REG rows are deleted by shop, so the machine id is not needed here.
        sql("DELETE FROM TPL WHERE PROD_CLS_ID = 992437", "DELETE FROM PRODUCT WHERE PROD_ID = 992437",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992437", "DELETE FROM CASH_REG WHERE SHOP_ID = 992437",
                "DELETE FROM SHOP WHERE SHOP_ID = 992437", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992437",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992437", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992437");
    }
}
