package com.jalratro.crosslink.finance.generalledger.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.disposeDialogs;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;

import org.junit.Test;

/**
 * The account item report as SA: an account number typed by hand into the account filter is found
 * among the accounts of the account book, and an item number typed into the item filter among the
 * items of the unit; the id and name of each are taken.
 */
public class SubLedgerReportFrameTest {
    private static final String[] CLEAN = {"DELETE FROM ACCOUNT WHERE AC_ID = 992971",
        "DELETE FROM AB_PF WHERE UNIT_ID = 1 AND AB_TYPE = 'T992971'", "DELETE FROM AC_ITEM WHERE AC_ITEM_ID = 992972"};

    @Test
    public void typedAccountNumberFindsTheAccount() throws Exception {
        sql(CLEAN);
        // the headquarters' account book, or one of the test's own when it has none
        sql("INSERT INTO AB_PF (UNIT_ID, AB_TYPE, AB_STATUS, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, CUR_FSCL_PERD) "
                + "SELECT 1, 'T992971', 'N', 2026, 1, 2026, 1 FROM DUAL WHERE NOT EXISTS (SELECT UNIT_ID FROM AB_PF WHERE UNIT_ID = 1)",
                "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED) "
                + "SELECT 992971, AB_TYPE, 'T992971', 'Petty cash', 'T', 'D', 1, 'F' FROM AB_PF WHERE UNIT_ID = 1");
        ScreenFixture.desktop();
        SubLedgerReportFrame frame = ScreenFixture.launch(SubLedgerReportFrame.class);
        try {
            waitIdle(frame);
            // the report run on opening may refuse the default periods of this account book
            onEdt(() -> {
                disposeDialogs();
                return null;
            });
            JdbTextField acNum = (JdbTextField) field(frame, "acNumField");
            DataSet account = (DataSet) field(frame, "accountDataSet");
            String taken = onEdt(() -> {
                acNum.setText("T992971");
                acNum.commit();
                return account.getBigDecimal("AC_ID") + " " + account.getString("AC_NAME");
            });
            assertEquals("992971 Petty cash", taken);
        } finally {
            close(frame);
            sql(CLEAN);
        }
    }

    @Test
    public void typedItemNumberFindsTheItem() throws Exception {
        sql(CLEAN);
        sql("INSERT INTO AC_ITEM (AC_ITEM_ID, UNIT_ID, AC_TYPE, AC_ITEM_NUM, AC_ITEM_NAME, AC_ITEM_STATUS) VALUES "
                + "(992972, 1, 'DEPT', 'T992972', 'Sales department', 'A')");
        ScreenFixture.desktop();
        SubLedgerReportFrame frame = ScreenFixture.launch(SubLedgerReportFrame.class);
        try {
            waitIdle(frame);
            onEdt(() -> {
                disposeDialogs();
                return null;
            });
            JdbTextField acItemNum = (JdbTextField) field(frame, "acItemNumField");
            DataSet item = (DataSet) field(frame, "acItemDataSet");
            String taken = onEdt(() -> {
                acItemNum.setText("T992972");
                acItemNum.commit();
                return item.getBigDecimal("AC_ITEM_ID") + " " + item.getString("AC_ITEM_NAME");
            });
            assertEquals("992972 Sales department", taken);
        } finally {
            close(frame);
            sql(CLEAN);
        }
    }
}
