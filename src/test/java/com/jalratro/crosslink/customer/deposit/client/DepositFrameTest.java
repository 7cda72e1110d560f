/*
 * Drives the real deposit screen on the desktop. Each test seeds a shop unit, a cash register for
 * this machine, a payment mode, a customer with a card and the needed parameters through plain
 * JDBC, then opens the screen, searches the card, enters a deposit of 100, pays it in the pay
 * dialog and hands a connection to a check. Swing work runs on the event thread through
 * invokeAndWait or invokeLater, while the test thread polls with short sleeps for frames, data and
 * dialogs. Private screen fields are read by reflection, and cleanUp runs both before and after
 * each test.
 */
package com.jalratro.crosslink.customer.deposit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;

import com.borland.dx.dataset.DataSet;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The deposit desk as SA on a cash register, for a customer of its own unit (customer deposit
 * accounts allowed): a deposit paid in cash opens the customer's account in the private hierarchy
 * (UNIT_HIER_ID null, as the account and transaction lists read it) with the value deposited.
 * With marketing activities on, the bill of a customer of grade T9926 takes the one activity open
 * to that grade.
 */
public class DepositFrameTest {

    /**
     * Receives a fresh JDBC connection once the deposit has been confirmed and asserts on the rows
     * it reads.
     */
    private interface Check {
        void check(Connection c) throws Exception;
    }

    @Test
    public void depositOpensThePrivateAccount() throws Exception {
        deposit(false, c -> {
            try (ResultSet rs = c.createStatement().executeQuery("SELECT UNIT_HIER_ID, BALANCE FROM DA WHERE CUST_ID = 992621")) {
                assertTrue(rs.next());
                assertNull(rs.getString(1));
                // compareTo is used rather than equals because BigDecimal equals also compares
                // scale, and the stored balance may carry decimals.
                assertEquals(0, rs.getBigDecimal(2).compareTo(new BigDecimal(100)));
            }
        });
    }

    @Test
    public void depositTakesTheActivityOfTheCustomersGrade() throws Exception {
        deposit(true, c -> {
            // CMA_UNIT_ID 1 and CMA_NUM T992621 are the retailer and number the grade-limited
            // activity was inserted with below.
            try (ResultSet rs = c.createStatement().executeQuery("SELECT CMA_UNIT_ID, CMA_NUM FROM DPB WHERE SHOP_ID = 992621")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals("T992621", rs.getString(2));
            }
        });
    }

    private static void deposit(boolean gradeActivity, Check check) throws Exception {
        ServerFixture.start();
        // Login and desktop setup happen once per JVM; a later test finds desktopFrame set and
        // reuses the session. The assertion expects login to answer null.
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        // The register row is keyed by this machine's id, taken from the client environment, so
        // the screen opened from this desktop runs on it.
        String machine = (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
        // Cleaning first removes rows an aborted earlier run may have left, which would otherwise
        // collide with the inserts below.
        cleanUp(machine);
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992621, 'T992621', 'T992621', 'A')");
        sql("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992621, 1, 'T992621', 'F')");
        sql("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992621, 1, 'SH')");
        sql("INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, FSCL_DATE) VALUES (992621, 1, 'A', ?)", LocalDate.now().toString());
        sql("INSERT INTO CASH_REG (CASH_REG_ID, SHOP_ID, ACTIVE) VALUES (?, 992621, 'T')", machine);
        sql("INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, EX_PMTD, GIVE_CHG, FIXED, DELETED) "
                + "VALUES (992621, 'T992621', 'T992621', 'F', 'T', 'F', 'F')");
        sql("INSERT INTO PAY_MODE_CURR (PAY_MODE_ID, CURR_ID) VALUES (992621, 1)");
        sql("INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS) VALUES (992621, 1, 'A')");
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME) VALUES (992621, 'T992621', 'T992621')");
        sql("INSERT INTO CARD (CARD_NUM, CARD_TYPE, CARD_STATUS, CUST_ID, OWNER_ID, HOLD_UNIT_ID) "
                + "VALUES ('T99262101', 'M', 'A', 992621, 1, 1)");
        // The switch is turned on in the shared parameter table; cleanUp later sets it to F, not
        // back to whatever value it held before.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'CUSTOMER_DEPOSIT_ALLOWED'");
        if (gradeActivity) {
            // the card's customer, by its number, with a grade; an activity for that grade only
            sql("INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (992621, 1, 'T992621', 'F')");
            sql("UPDATE SYS_PRSNL SET CTRL_UNIT_ID = 1, PRSNL_STATUS = 'A' WHERE PRSNL_ID = 992621");
            sql("UPDATE CUST SET CUST_GRD = 'T9926' WHERE CUST_ID = 992621");
            sql("INSERT INTO CMA (RETAILER_ID, CMA_NUM, CMA_NAME, FROM_DATE, TO_DATE, UNLIMITED, CMA_STATUS, CUST_LMT) "
                    + "VALUES (1, 'T992621', 'T992621', ?, ?, 'T', 'A', 'G')",
                    LocalDate.now().minusDays(1).toString(), LocalDate.now().plusDays(1).toString());
            sql("INSERT INTO CMA_CGD (RETAILER_ID, CMA_NUM, CUST_GRD) VALUES (1, 'T992621', 'T9926')");
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'DEPOSIT_BILL_MARKETING_ACTIVITY_ENABLED'");
        }
        // The helpers are cleared so the screen reads the payment mode and parameters inserted
        // here instead of earlier cached values.
        PaymentModeHelper.clear();
        SysParameterHelper.clear();
        // A one-element array lets the event-thread lambdas hand the found frame back to the test
        // thread.
        DepositFrame[] frame = new DepositFrame[1];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(DepositFrame.class.getName(), null, null));
            // Polls up to 100 times at 100 ms, about ten seconds. A frame counts only once its
            // shop number field has text, so a screen still loading its shop is passed over; if
            // none qualifies, frame[0] stays null and the next step fails.
            for (int i = 0; i < 100 && frame[0] == null; i++) {
                Thread.sleep(100);
                EventQueue.invokeAndWait(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof DepositFrame && ((JTextField) field(f, "shopNumField")).getText().length() > 0) {
                            frame[0] = (DepositFrame) f;
                        }
                    }
                });
            }
            EventQueue.invokeAndWait(() -> {
                ((JTextField) field(frame[0], "cardNumField")).setText("T99262101");
                ((Action) field(frame[0], "searchAction")).actionPerformed(null);
            });
            DataSet bill = (DataSet) field(frame[0], "dpbDataSet");
            // The search completes asynchronously, so this waits until the bill data set shows the
            // searched card, for about ten seconds at most, without failing on its own.
            for (int i = 0; i < 100 && !"T99262101".equals(bill.getString("CARD_NUM")); i++) {
                Thread.sleep(100);
            }
            EventQueue.invokeAndWait(() -> bill.setBigDecimal("DEP_VAL", new BigDecimal(100)));
            // invokeLater is used rather than invokeAndWait because the action opens the pay
            // dialog, and the test thread must stay free to find and fill it.
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "depositAction")).actionPerformed(null));
            JDialog pay = dialog("DocPayDialog");
            // Waits until the currency combo has a selection before typing the amount.
            for (int i = 0; i < 100 && ((JComboBox<?>) field(pay, "currTypeCombo")).getSelectedIndex() < 0; i++) {
                Thread.sleep(100);
            }
            EventQueue.invokeAndWait(() -> {
                JTextField value = (JTextField) field(pay, "payValField");
                value.setText("100");
                // Two Enter key-typed events are dispatched straight to the field on the event
                // thread; the 100 paid equals the DEP_VAL set above.
                for (int i = 0; i < 2; i++) {
                    value.dispatchEvent(new KeyEvent(value, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                            KeyEvent.VK_UNDEFINED, '\n'));
                }
            });
            JDialog done = dialog("JDialog");
            // The plain JDialog is the message box, and its first content component is the
            // JOptionPane holding the text.
            JOptionPane message = (JOptionPane) done.getContentPane().getComponent(0);
            assertEquals("Done.", message.getMessage());
            EventQueue.invokeAndWait(done::dispose);
            try (Connection c = ServerFixture.connect()) {
                check.check(c);
            }
        } finally {
            // Whatever the outcome, every dialog still open is disposed before the frame is
            // closed, so a failed run leaves no window behind for the next test.
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                if (frame[0] != null) {
                    frame[0].doDefaultCloseAction();
                }
            });
            cleanUp(machine);
            // the screen and its pay dialog kept the parameters they read (cash drawer, MIS POS formula...)
            SysParameterHelper.clear();
            PaymentModeHelper.clear();
        }
    }

    /**
     * Polls for a showing window whose simple class name matches, for up to 100 rounds of 100 ms,
     * and fails the test with an AssertionError if none appears.
     */
    private static JDialog dialog(String className) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getClass().getSimpleName().equals(className)) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + className + " appeared");
    }

    /**
     * Walks from the object's class up through its superclasses, because the field may be declared
     * on a parent frame. It throws IllegalArgumentException when no class in the chain declares
     * the name.
     */
    private static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // the superclass's
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Rows that refer to the seeded customer, shop or unit are deleted before those rows
     * themselves, and the unit's classification and owner rows go before SYS_UNIT.
     */
    private static void cleanUp(String machine) throws Exception {
        // Both switches go back to F whether or not this test turned them on.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'CUSTOMER_DEPOSIT_ALLOWED'");
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'DEPOSIT_BILL_MARKETING_ACTIVITY_ENABLED'");
        sql("DELETE FROM CMA_CGD WHERE CMA_NUM = 'T992621'");
        sql("DELETE FROM CMA WHERE CMA_NUM = 'T992621'");
        sql("DELETE FROM CASH_REG WHERE CASH_REG_ID = ?", machine);
        sql("DELETE FROM DA_TX WHERE CUST_ID = 992621");
        sql("DELETE FROM DPB_PAY WHERE SHOP_ID = 992621");
        sql("DELETE FROM DPB WHERE SHOP_ID = 992621");
        sql("DELETE FROM DA WHERE CUST_ID = 992621");
        sql("DELETE FROM CARD WHERE CARD_NUM = 'T99262101'");
        sql("DELETE FROM SYS_PRSNL_OWNER WHERE PRSNL_ID = 992621");
        sql("DELETE FROM SYS_PRSNL WHERE PRSNL_ID = 992621");
        sql("DELETE FROM CUST WHERE CUST_ID = 992621");
        sql("DELETE FROM PAY_MODE_CURR WHERE PAY_MODE_ID = 992621");
        sql("DELETE FROM PAY_MODE WHERE PAY_MODE_ID = 992621");
        sql("DELETE FROM SHOP WHERE SHOP_ID = 992621");
        for (String table : new String[] {"SYS_UNIT_CLSF", "SYS_UNIT_OWNER", "SYS_UNIT"}) {
            sql("DELETE FROM " + table + " WHERE UNIT_ID = 992621");
        }
    }

    /**
     * Opens a new connection for each statement and binds every value as a string, in order, to
     * the ? markers.
     */
    private static void sql(String statement, String... values) throws Exception {
        try (Connection c = ServerFixture.connect(); PreparedStatement s = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                s.setString(i + 1, values[i]);
            }
            s.executeUpdate();
        }
    }
}
