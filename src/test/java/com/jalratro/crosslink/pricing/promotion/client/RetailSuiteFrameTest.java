/*
 * Creates a retail suite through its screen and checks what the database stores and what the
 * screen lists back after Refresh. Two product classes are seeded. On the event thread, a new
 * suite gets a number, a name and two lines: the first typed as unit price 100 then discount rate
 * 0.8, the second as final price 50 with quantity 2. Save then runs. The stored lines are read
 * with one SQL query, after which the master row is located again and its lines' final prices are
 * read from the detail data set.
 */
package com.jalratro.crosslink.pricing.promotion.client;

import static com.jalratro.econnect.ScreenFixture.act;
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
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.math.BigDecimal;

import javax.swing.Action;

import org.junit.Test;

/**
 * Retail Suite from the desktop as SA: a new suite takes a typed number (the seeded
 * RETAIL_SUITE_NUMBER_MATCHING_RULE) and two lines, one priced by its unit price typed before its
 * discount rate, the other by its final price alone; saved, it is stored and listed back.
 */
public class RetailSuiteFrameTest {

    @Test
    public void suiteWithUnitPriceTypedFirstIsSavedAndListed() throws Exception {
        // Detail rows go before the suite and classes they refer to; the list also runs before
        // seeding, so rows left from an interrupted run cannot block the inserts.
        String[] clean = {"DELETE FROM TSU_DTL WHERE PROD_CLS_ID IN (993101, 993102)",
            "DELETE FROM TSU WHERE TSU_NUM = 'TS993101'", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (993101, 993102)"};
        sql(clean);
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED) VALUES "
                + "(993101, 'T993101', 'T993101', 'A', 'T'), (993102, 'T993102', 'T993102', 'A', 'T')");
        desktop();
        RetailSuiteFrame frame = launch(RetailSuiteFrame.class);
        try {
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            // All edits and Save run in one event-thread call, so the data sets see them in the
            // order typed, as a user's keystrokes would.
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                master.setString("TSU_NUM", "TS993101");
                master.setString("TSU_NAME", "T993101");
                lines.insertRow(false);
                lines.setString("PROD_CLS_CODE", "T993101");
                // Unit price is typed before discount rate; the expected final price is 100 × 0.8
                // = 80 and the value is 80 × 1 = 80.
                lines.setBigDecimal("UNIT_PRICE", new BigDecimal(100));
                lines.setBigDecimal("DISC_RATE", new BigDecimal("0.8"));
                lines.setBigDecimal("QTY", BigDecimal.ONE);
                lines.post();
                lines.insertRow(false);
                lines.setString("PROD_CLS_CODE", "T993102");
                // Only the final price and quantity are typed; the expected unit price is 50, the
                // rate 1 and the value 50 × 2 = 100.
                lines.setBigDecimal("FNL_PRICE", new BigDecimal(50));
                lines.setBigDecimal("QTY", new BigDecimal(2));
                lines.post();
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertNull(shownMessage());
            // Adding 0E0 turns each decimal into a floating value, so CONCAT_WS writes 80 rather
            // than a scaled form such as 80.0000.
            assertEquals("993101 100 0.8 80 80, 993102 50 1 50 100", value("SELECT GROUP_CONCAT(CONCAT_WS(' ', D.PROD_CLS_ID, "
                    + "D.UNIT_PRICE + 0E0, D.DISC_RATE + 0E0, D.FNL_PRICE + 0E0, D.VAL + 0E0) ORDER BY D.PROD_CLS_ID SEPARATOR ', ') "
                    + "FROM TSU_DTL D JOIN TSU T ON T.RETAILER_ID = D.RETAILER_ID AND T.TSU_ID = D.TSU_ID WHERE T.TSU_NUM = 'TS993101'"));
            // Refresh reloads the list, so the lines read below come from what was saved rather
            // than from the edits made on screen.
            act(frame, "refreshAction", 0);
            waitIdle(frame);
            assertTrue(onEdt(() -> {
                DataRow key = new DataRow(master, "TSU_NUM");
                key.setString("TSU_NUM", "TS993101");
                // A true result means the saved suite is listed again after Refresh.
                return master.locate(key, 0);
            }));
            // Lets the screen load the located suite's lines before they are read.
            waitIdle(frame);
            assertEquals("T993101 80, T993102 50", onEdt(() -> {
                StringBuilder b = new StringBuilder();
                for (lines.first(); lines.inBounds(); lines.next()) {
                    // stripTrailingZeros then toPlainString turns a stored 80.00 into "80" without
                    // exponent notation.
                    b.append(b.length() == 0 ? "" : ", ").append(lines.getString("PROD_CLS_CODE")).append(' ')
                            .append(lines.getBigDecimal("FNL_PRICE").stripTrailingZeros().toPlainString());
                }
                return b.toString();
            }));
        } finally {
            ScreenFixture.close(frame);
            sql(clean);
        }
    }
}
