/*
 * Tests the retail bill screen end to end. Each test seeds shop T997001 and products priced 100,
 * 200 and 300, opens a new bill and scans codes through the assisted product input panel. It then
 * drives save, confirm, execute and refresh and checks both the screen's datasets and the RLB and
 * RLB_DTL rows by SQL. seed first runs cleanUp, which also runs after the class, so every test
 * starts with no bill for the shop. Each action is fired with act and followed by waitIdle, so the
 * next step sees its finished result.
 */
package com.jalratro.crosslink.retail.counter.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.EventQueue;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The retail bill screen, as SA: a bill of shop T997001 whose lines are scanned on the assisted product input panel is
 * saved, confirmed and executed.
 */
public class RetailBillFrameTest {

    @AfterClass
    public static void cleanUp() throws Exception {
        // Payments and lines go before bill headers, and prices, products and classes before the
        // shop and its unit rows, so rows that refer to others are deleted first.
        sql("DELETE FROM RLB_PAY WHERE SHOP_ID = 997001", "DELETE FROM RLB_DTL WHERE SHOP_ID = 997001",
                "DELETE FROM RLB WHERE SHOP_ID = 997001", "DELETE FROM TPL WHERE PROD_CLS_ID IN (997001, 997002, 997003)",
                "DELETE FROM PRODUCT WHERE PROD_ID IN (997001, 997002, 997003)",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (997001, 997002, 997003)", "DELETE FROM SHOP WHERE SHOP_ID = 997001",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 997001", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 997001",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID = 997001");
    }

    /**
     * T997001 (retail price 100), T997002 (200), T997001 again: each scan gives its line of one piece, priced, with no
     * message; saved, confirmed and executed, RLB_DTL holds the lines as scanned and the bill 3 pieces of 400, which the
     * screen shows again on Refresh.
     */
    @Test
    public void linesScannedOnTheInputPanelAreSavedAndExecuted() throws Exception {
        seed();
        RetailBillFrame frame = launch(RetailBillFrame.class);
        try {
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            // T997001 is scanned twice, first and third.
            newBillScanned(frame, "T997001", "T997002", "T997001");
            // Save, confirm and execute run in that order, each awaited with waitIdle before the
            // next.
            act(frame, "saveAction", 500);
            waitIdle(frame);
            act(frame, "confirmAction", 500);
            waitIdle(frame);
            act(frame, "executeAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("1 997001 1 100, 2 997002 1 200, 3 997001 1 100", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', "
                    + "PROD_ID, ' ', ROUND(QTY), ' ', ROUND(VAL)) ORDER BY LINE_NUM SEPARATOR ', ') FROM RLB_DTL WHERE SHOP_ID = 997001"));
            // Expects progress EX, effective T, and 3 pieces worth 100 + 200 + 100 = 400.
            assertEquals("EX T 3 400", value("SELECT CONCAT(PROGRESS, ' ', EFFECTIVE, ' ', ROUND(TTL_QTY), ' ', ROUND(TTL_VAL)) "
                    + "FROM RLB WHERE SHOP_ID = 997001"));
            // Refresh reloads the bill, so the lines below are what was saved, in scan order.
            act(frame, "refreshAction", 500);
            waitIdle(frame);
            assertEquals("T997001 1, T997002 1, T997001 1", onEdt(() -> {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < lines.getRowCount(); i++) {
                    // goToRow moves the cursor so that getString and getBigDecimal read row i.
                    lines.goToRow(i);
                    b.append(i == 0 ? "" : ", ").append(lines.getString("PROD_CODE")).append(' ')
                            .append(lines.getBigDecimal("QTY").intValue());
                }
                return b.toString();
            }));
        } finally {
            close(frame);
        }
    }

    /**
     * T997001, T997002, T997003 (100, 200, 300) scanned and saved: the header shows 3 pieces of 600, paid 600, at once;
     * the first line deleted and the last one's quantity set to 3, saved: the header, on the screen and in RLB, is 4 of
     * 1100, paid 1100, and the bill is confirmed and executed with them.
     */
    @Test
    public void theHeaderTotalsFollowTheLinesOnEverySave() throws Exception {
        seed();
        RetailBillFrame frame = launch(RetailBillFrame.class);
        try {
            DataSet master = (DataSet) field(frame, "masterDataSet");
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            newBillScanned(frame, "T997001", "T997002", "T997003");
            act(frame, "saveAction", 500);
            waitIdle(frame);
            // The header check is kept as a Callable so the same check runs before and after the
            // lines are edited.
            Callable<String> header = () -> master.getBigDecimal("TTL_QTY").intValue() + " "
                    + master.getBigDecimal("TTL_VAL").intValue() + " " + master.getBigDecimal("TTL_PAY_VAL").intValue();
            // 100 + 200 + 300 = 600, with the paid amount equal to the total.
            assertEquals("3 600 600", onEdt(header));
            // The delete and the edit run in one EDT call. detailDeleteAction is a field of
            // MasterDetailFrame, so it is looked up on that class.
            onEdt(() -> {
                lines.first();
                ((Action) field(frame, MasterDetailFrame.class, "detailDeleteAction")).actionPerformed(null);
                lines.last();
                // The last line, T997003 at 300, gets quantity 3. Remaining: 200 × 1 + 300 × 3 =
                // 1100 over 1 + 3 = 4 pieces.
                lines.setBigDecimal("QTY", new BigDecimal(3));
                lines.post();
                return null;
            });
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("4 1100 1100", onEdt(header));
            // The same totals must also be stored in RLB, not only shown.
            assertEquals("4 1100 1100", value("SELECT CONCAT_WS(' ', ROUND(TTL_QTY), ROUND(TTL_VAL), ROUND(TTL_PAY_VAL)) FROM RLB "
                    + "WHERE SHOP_ID = 997001"));
            act(frame, "confirmAction", 500);
            waitIdle(frame);
            act(frame, "executeAction", 500);
            waitIdle(frame);
            // Executing the bill keeps the totals of the edited lines.
            assertEquals("EX 4 1100 1100", value("SELECT CONCAT_WS(' ', PROGRESS, ROUND(TTL_QTY), ROUND(TTL_VAL), "
                    + "ROUND(TTL_PAY_VAL)) FROM RLB WHERE SHOP_ID = 997001"));
        } finally {
            close(frame);
        }
    }

    /**
     * T997001 (100) scanned: its final price typed again as 100 leaves the line at its price (RT_MODE NM); the final
     * price cleared clears the line's prices without an error.
     */
    @Test
    public void aLineKeepsItsPriceModeWhenItsPriceIsRetypedOrCleared() throws Exception {
        seed();
        RetailBillFrame frame = launch(RetailBillFrame.class);
        try {
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            newBillScanned(frame, "T997001");
            assertEquals("NM", onEdt(() -> {
                // Retyping the line's own price of 100 leaves RT_MODE at NM.
                lines.setBigDecimal("FNL_PRICE", new BigDecimal(100));
                return lines.getString("RT_MODE");
            }));
            assertEquals("MP", onEdt(() -> {
                // Clearing the price with setAssignedNull must not throw, and the test expects
                // RT_MODE to read MP afterwards.
                lines.setAssignedNull("FNL_PRICE");
                return lines.getString("RT_MODE");
            }));
        } finally {
            close(frame);
        }
    }

    /** New bill at shop T997001, the products scanned one by one through the input panel, each without a message. */
    private static void newBillScanned(RetailBillFrame frame, String... scans) throws Exception {
        waitIdle(frame);
        act(frame, "newAction", 300);
        waitIdle(frame);
        ProductInputPanel panel = (ProductInputPanel) field(frame, "productInputPanel");
        onEdt(() -> {
            DataSet master = (DataSet) field(frame, "masterDataSet");
            // The shop is set by number and posted before the assisted-input box is clicked, which
            // brings up the panel the scans go through.
            master.setString("SHOP_NUM", "T997001");
            master.post();
            ((JCheckBox) field(frame, "assisInputCheckBox")).doClick();
            return null;
        });
        for (String scan : scans) {
            // invokeLater, then a one-second wait for the line to appear. assertNull then checks
            // that the scan raised no message.
            EventQueue.invokeLater(() -> {
                ((JTextField) field(panel, "prodCodeField")).setText(scan);
                ((Action) field(panel, "submitAction")).actionPerformed(null);
            });
            Thread.sleep(1000);
            assertNull(onEdt(() -> shownMessage()));
        }
    }

    /** The shop T997001 and the products T997001, T997002, T997003 of retail prices 100, 200, 300. */
    private static void seed() throws Exception {
        desktop();
        cleanUp();
        // The unit gets two type rows, SH and SS, and the shop's fiscal date is today.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (997001, 'T997001', 'T997001', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (997001, 1, 'T997001', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (997001, 1, 'SH'), (997001, 1, 'SS')",
                "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, SHOP_TYPE, FSCL_DATE) VALUES (997001, 1, 'A', 'SS', '"
                + LocalDate.now() + "')");
        for (int i = 1; i <= 3; i++) {
            // For i = 1..3 the class, product and code are 99700i and the price is 100 × i; for
            // example i = 2 gives 997002 at 200. The price rows are under shop 0.
            sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) VALUES (99700" + i
                    + ", 'T99700" + i + "', 'T99700" + i + "', 0, 'A', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (99700" + i + ", 'T99700" + i + "', 99700"
                    + i + ", 'F')",
                    "INSERT INTO TPL (RETAILER_ID, SHOP_ID, TP_TYPE, PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE) VALUES (1, 0, 'PB', 99700"
                    + i + ", " + 100 * i + ", 1, " + 100 * i + ")");
        }
    }
}
