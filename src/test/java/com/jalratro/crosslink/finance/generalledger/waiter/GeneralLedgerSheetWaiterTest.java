/*
 * Runs the general ledger sheet report for one account over periods 1 to 2 of a year and checks
 * the rows it returns. Each test opens a server session for its own owner unit and inserts the
 * account book settings, the account, the fiscal periods and the postings it needs. It then calls
 * report through the waiter factory and reads the first and last rows of the result. The compared
 * fields are joined into one string, so a single assertion shows every value when it fails. Each
 * test marks its transaction for rollback before it returns.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.GeneralLedgerSheetHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The general ledger sheet (GeneralLedgerSheetWaiter.report as its screen asks it) over two periods,
 * the second without postings: that period carries the first one's year-to-date debit and balance.
 * Rolled back.
 */
public class GeneralLedgerSheetWaiterTest {

    @Test
    public void periodWithoutPostingsCarriesTheBalance() throws Exception {
        // The session makes the caller SA for owner 992103. The same number keys the unit,
        // company, account and voucher rows below, and OWNER_CODE T992103 is the AB_TYPE of the
        // books, so the rows all join to one another.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new java.math.BigDecimal(992103),
                "OWNER_CODE", "T992103"), TxMode.COMMIT, () -> {
            // The only posting is a debit of 100 on 2096-01-15, inside period 1. Period 2 runs to
            // 2096-02-29, since 2096 is a leap year, and has no postings.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME) VALUES (992103, 'T992103', 'Ledger company')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992103)",
                    "INSERT INTO AB_PF (UNIT_ID, AB_TYPE, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, CUR_FSCL_PERD) "
                    + "VALUES (992103, 'T992103', 2096, 1, 2096, 2)",
                    "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED) "
                    + "VALUES (992103, 'T992103', 'T1001', 'Cash', 'T', 'D', 1, 'F')",
                    "INSERT INTO FSCL_PERD (UNIT_ID, FSCL_YEAR, FSCL_PERD, FROM_DATE, TO_DATE) VALUES "
                    + "(0, 2096, 1, '2096-01-01', '2096-01-31'), (0, 2096, 2, '2096-02-01', '2096-02-29')",
                    "INSERT INTO VCH (UNIT_ID, VCH_NUM, FSCL_DATE, EFFECTIVE) VALUES (992103, 'T992103', '2096-01-15', 'T')",
                    "INSERT INTO VCH_DTL (UNIT_ID, VCH_NUM, LINE_NUM, AC_ID, DB_VAL, CR_VAL) VALUES (992103, 'T992103', 1, 992103, 100, 0)");
            // The sheet spans periods 1 to 2 of 2096, with unposted vouchers and account item
            // detail both switched off.
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("FROM_YEAR", 2096);
            criteria.put("FROM_PERD", 1);
            criteria.put("TO_YEAR", 2096);
            criteria.put("TO_PERD", 2);
            criteria.put("UNPOST_INCLUDED", Boolean.FALSE);
            criteria.put("AC_ITEM_EXPANDED", Boolean.FALSE);
            // report fills this empty record set. The message holder m and the call's return value
            // both go to DocFixture.ok.
            VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((GeneralLedgerSheetHome) WaiterFactory.getWaiter(GeneralLedgerSheetHome.class))
                    .report(criteria, new HashMap<String, Object>(), result, m));
            RecordSet rs = (RecordSet) result.value;
            // The last row is period 2's year-to-date row. With no February postings, its debit
            // total stays at January's 100 and its debit balance at 100 + 0 = 100.
            Record last = rs.getRecord(rs.recordCount() - 1);
            assertEquals("YEAR_ACC 2 100 100", last.getField("DATA_TYPE").getString() + " " + last.getField("FSCL_PERD").getInt()
                    + " " + last.getField("DB_VAL").getInt() + " " + last.getField("DB_BAL").getInt());
            // The session was opened with TxMode.COMMIT, so the unit is marked for rollback here
            // to discard the fixture rows instead of committing them.
            TxUnit.setRollback();
            return null;
        });
    }

    /** The prior year's closing balance opens the sheet; that year's vouchers are not added again. */
    @Test
    public void openingBalanceIsThePriorYearClosing() throws Exception {
        // The books start at period 12 of 2093 and stand at period 2 of 2094. The GEN_LEDG_H row
        // below records 2093/12 with a debit of 50 and a closing debit balance of 50.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new java.math.BigDecimal(992104),
                "OWNER_CODE", "T992104"), TxMode.COMMIT, () -> {
            // The 2093-12-15 voucher of 50 is the movement already summed into that history row's
            // closing. The only 2094 posting is a January debit of 100.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME) VALUES (992104, 'T992104', 'Ledger company')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992104)",
                    "INSERT INTO AB_PF (UNIT_ID, AB_TYPE, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, CUR_FSCL_PERD) "
                    + "VALUES (992104, 'T992104', 2093, 12, 2094, 2)",
                    "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED) "
                    + "VALUES (992104, 'T992104', 'T1001', 'Cash', 'T', 'D', 1, 'F')",
                    "INSERT INTO FSCL_PERD (UNIT_ID, FSCL_YEAR, FSCL_PERD, FROM_DATE, TO_DATE) VALUES "
                    + "(0, 2093, 12, '2093-12-01', '2093-12-31'), (0, 2094, 1, '2094-01-01', '2094-01-31'), "
                    + "(0, 2094, 2, '2094-02-01', '2094-02-28')",
                    "INSERT INTO GEN_LEDG_H (UNIT_ID, FSCL_YEAR, FSCL_PERD, AC_ID, INIT_DB_BAL, INIT_CR_BAL, DB_VAL, CR_VAL, "
                    + "FNL_DB_BAL, FNL_CR_BAL) VALUES (992104, 2093, 12, 992104, 0, 0, 50, 0, 50, 0)",
                    "INSERT INTO VCH (UNIT_ID, VCH_NUM, FSCL_DATE, EFFECTIVE) VALUES (992104, 'T992104A', '2093-12-15', 'T'), "
                    + "(992104, 'T992104B', '2094-01-15', 'T')",
                    "INSERT INTO VCH_DTL (UNIT_ID, VCH_NUM, LINE_NUM, AC_ID, DB_VAL, CR_VAL) VALUES "
                    + "(992104, 'T992104A', 1, 992104, 50, 0), (992104, 'T992104B', 1, 992104, 100, 0)");
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            // The range starts in a new year, so the opening balance has to come from the prior
            // year.
            criteria.put("FROM_YEAR", 2094);
            criteria.put("FROM_PERD", 1);
            criteria.put("TO_YEAR", 2094);
            criteria.put("TO_PERD", 2);
            criteria.put("UNPOST_INCLUDED", Boolean.FALSE);
            criteria.put("AC_ITEM_EXPANDED", Boolean.FALSE);
            VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((GeneralLedgerSheetHome) WaiterFactory.getWaiter(GeneralLedgerSheetHome.class))
                    .report(criteria, new HashMap<String, Object>(), result, m));
            RecordSet rs = (RecordSet) result.value;
            Record first = rs.getRecord(0);
            Record last = rs.getRecord(rs.recordCount() - 1);
            // The first row is YEAR_INIT with the 2093 closing debit balance of 50. The last row
            // is period 2's year-to-date row, with a debit of 100 and a balance of 50 + 100 = 150.
            // If the December voucher were added again, the balance would read 200.
            assertEquals("YEAR_INIT 50 YEAR_ACC 2 100 150", first.getField("DATA_TYPE").getString() + " "
                    + first.getField("DB_BAL").getInt() + " " + last.getField("DATA_TYPE").getString() + " "
                    + last.getField("FSCL_PERD").getInt() + " " + last.getField("DB_VAL").getInt() + " "
                    + last.getField("DB_BAL").getInt());
            TxUnit.setRollback();
            return null;
        });
    }
}
