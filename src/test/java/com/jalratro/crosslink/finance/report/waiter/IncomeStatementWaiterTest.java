/*
 * Runs the income statement report against a small chart of accounts built inside one server call,
 * then marks the work for rollback. The chart has a non-detail parent account T6000 and a detail
 * child T6001 whose hierarchy path names the parent. One effective voucher credits 80 to the
 * child. The only statement line's formula refers to the parent's account number. The expected 80
 * can therefore only reach the line by adding up the parent's children.
 */
package com.jalratro.crosslink.finance.report.waiter;

import com.jalratro.crosslink.finance.report.homeintf.IncomeStatementHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The income statement (IncomeStatementWaiter.report as its screen asks it) with a line on a parent
 * account: the line adds up the posted vouchers of the parent's child accounts. Rolled back.
 */
public class IncomeStatementWaiterTest {

    @Test
    public void parentAccountLineAddsItsChildren() throws Exception {
        // The session's owner id 992124 and code T992124 are the same id and code used by the
        // unit, the ledger type, the accounts and the voucher inserted below.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(992124),
                "OWNER_CODE", "T992124"), TxMode.COMMIT, () -> {
            // Both the initial and the current fiscal period are 2098/1, and the inserted period
            // runs from 2098-01-01 to 2098-01-31. The voucher dated 2098-01-10 falls inside it.
            // Its line credits 80 to the child account, which has a credit balance direction.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME) VALUES (992124, 'T992124', 'Statement company')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992124)",
                    "INSERT INTO AB_PF (UNIT_ID, AB_TYPE, AB_STATUS, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, CUR_FSCL_PERD) "
                    + "VALUES (992124, 'T992124', 'N', 2098, 1, 2098, 1)",
                    "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED, PARN_AC_ID, HIERARCHY) VALUES "
                    + "(992124, 'T992124', 'T6000', 'Revenue', 'F', 'C', 1, 'F', NULL, '|'), "
                    + "(992125, 'T992124', 'T6001', 'Sales', 'T', 'C', 2, 'F', 992124, '|992124|')",
                    "INSERT INTO FSCL_PERD (UNIT_ID, FSCL_YEAR, FSCL_PERD, FROM_DATE, TO_DATE) VALUES (0, 2098, 1, '2098-01-01', '2098-01-31')",
                    "INSERT INTO INC_STM_CFG (AB_TYPE, LINE_NUM, DESCRIPTION, SEQ_NUM, FORMULA) VALUES ('T992124', 1, 'Revenue', 1, '$T6000$')",
                    "INSERT INTO VCH (UNIT_ID, VCH_NUM, FSCL_DATE, EFFECTIVE, VCH_KIND) VALUES (992124, 'T992124', '2098-01-10', 'T', 'TF')",
                    "INSERT INTO VCH_DTL (UNIT_ID, VCH_NUM, LINE_NUM, AC_ID, DB_VAL, CR_VAL) VALUES (992124, 'T992124', 1, 992125, 0, 80)");
            HashMap<String, Object> param = new HashMap<String, Object>();
            // TO_DATE is the last day of the inserted period, so the voucher on 2098-01-10 lies
            // within the report's range.
            param.put("TO_DATE", new SimpleDateFormat("yyyy-MM-dd").parse("2098-01-31"));
            // The report fills the empty TransientRecordSet it is handed, and the test reads it
            // back as a RecordSet.
            VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            // The report's return value and the message holder m go to DocFixture.ok together.
            DocFixture.ok(m, ((IncomeStatementHome) WaiterFactory.getWaiter(IncomeStatementHome.class)).report(param, result, m));
            RecordSet rs = (RecordSet) result.value;
            // The description and the month value are joined into one string so a single assertion
            // checks both: 'Revenue' comes from the config line and 80 from the child's credit.
            assertEquals("Revenue 80", rs.getRecord(0).getField("ITEM_DESC").getString() + " "
                    + rs.getRecord(0).getField("MTH_VAL").getNumber().intValue());
            // The call runs in COMMIT mode, so the rollback is requested explicitly before
            // returning.
            TxUnit.setRollback();
            return null;
        });
    }
}
