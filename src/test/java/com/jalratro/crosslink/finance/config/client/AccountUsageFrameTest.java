/*
 * Opens the Account Usage screen ten times over 60 freshly inserted standard detail accounts. Each
 * time the test waits for the frame's worker and requires that no message was shown, then disposes
 * it on the event thread. Rows are committed, so CLEAN runs before and after.
 */
package com.jalratro.crosslink.finance.config.client;

import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertNull;

import com.jalratro.econnect.ScreenFixture;

import org.junit.Test;

/**
 * Account Usage as SA, opened ten times over a chart of standard accounts whose first account is a
 * detail one: its usage list loads (reading the current account on the worker) while the account
 * tree is built (sorting the accounts on the event thread), and no opening shows an error.
 */
public class AccountUsageFrameTest {
    /**
     * Covers the 60 ids 992400 to 992459 used below.
     */
    private static final String CLEAN = "DELETE FROM ACCOUNT WHERE AC_ID BETWEEN 992400 AND 992499";

    @Test
    public void opensTenTimesWithoutAnError() throws Exception {
        sql(CLEAN);
        StringBuilder accounts = new StringBuilder();
        // Builds rows 992400 to 992459 with codes padded to two digits, e.g. i = 5 gives T992405,
        // all detail level-1 accounts.
        for (int i = 0; i < 60; i++) {
            accounts.append(i == 0 ? "" : ", ").append("(").append(992400 + i).append(", 'STD', 'T9924").append(i < 10 ? "0" : "")
                    .append(i).append("', 'Account ").append(i).append("', 'T', 1, 'F')");
        }
        sql("INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, AC_LVL, DELETED) VALUES " + accounts);
        ScreenFixture.desktop();
        try {
            for (int i = 0; i < 10; i++) {
                AccountUsageFrame frame = ScreenFixture.launch(AccountUsageFrame.class);
                // Gives the frame time to start loading before idle waits on its worker.
                Thread.sleep(1500);
                idle(frame, "worker");
                // The message text names which of the ten openings failed.
                assertNull("opening " + (i + 1), ScreenFixture.shownMessage());
                onEdt(() -> {
                    frame.dispose();
                    return null;
                });
            }
        } finally {
            sql(CLEAN);
        }
    }
}
