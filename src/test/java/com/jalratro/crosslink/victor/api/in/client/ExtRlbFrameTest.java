/*
 * Seeds a payment mode, a bill and one pay line that refers to the mode only by its code. It then
 * opens the bill screen, refreshes it, moves the master cursor to the seeded bill and checks that
 * the pay detail shows the mode's name rather than its code. The test waits for the screen to go
 * idle between steps, so each load is finished before the next read.
 */
package com.jalratro.crosslink.victor.api.in.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;

import javax.swing.Action;

import org.junit.Test;

/** Ext Rlb as SA: a bill's pay lines show the name of their payment mode (stored by code). */
public class ExtRlbFrameTest {
    /**
     * Pay lines first, then the bill, then the mode, so rows that refer to others are removed
     * before the rows they refer to; the same list runs before and after the test.
     */
    private static final String[] CLEAN = {"DELETE FROM EXT_RLB_PAY WHERE RLB_NUM = 'T99262'",
        "DELETE FROM EXT_RLB WHERE RLB_NUM = 'T99262'", "DELETE FROM PAY_MODE WHERE PAY_MODE_ID = 992621"};

    @Test
    public void payLinesShowTheirModeName() throws Exception {
        sql(CLEAN);
        sql("INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, DELETED) VALUES (992621, 'T99262', 'Cash T', 'F')",
                "INSERT INTO EXT_RLB (EXT_SYS_ID, SHOP_CODE, RLB_NUM, DOC_DATE) VALUES ('X', 'HQ', 'T99262', CURDATE())",
                "INSERT INTO EXT_RLB_PAY (LINE_NUM, PAY_MODE_CODE, PAY_VAL, EXT_SYS_ID, SHOP_CODE, RLB_NUM) "
                        + "VALUES (1, 'T99262', 5, 'X', 'HQ', 'T99262')");
        // The helper is cleared after the mode is inserted and before the screen opens, so the
        // screen starts from the helper's cleared state with the seeded mode already in the table.
        com.jalratro.crosslink.retail.config.client.PaymentModeHelper.clear();
        ScreenFixture.desktop();
        ExtRlbFrame frame = ScreenFixture.launch(ExtRlbFrame.class);
        try {
            waitIdle(frame);
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "refreshAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, com.jalratro.workbench.framebase.MasterDetailFrame.class, "masterDataSet");
            onEdt(() -> {
                // Steps the cursor until RLB_NUM is the seeded bill; payDataSet is read only after
                // this move and is expected to hold that bill's pay line.
                for (master.first(); !master.getString("RLB_NUM").equals("T99262");) {
                    master.next();
                }
                return null;
            });
            waitIdle(frame);
            // payDataSet is looked up without an owner class, unlike masterDataSet, which is read
            // through MasterDetailFrame.
            DataSet pay = (DataSet) field(frame, "payDataSet");
            assertEquals("Cash T", onEdt(() -> pay.getString("PAY_MODE_NAME")));
        } finally {
            ScreenFixture.close(frame);
            sql(CLEAN);
        }
    }
}
