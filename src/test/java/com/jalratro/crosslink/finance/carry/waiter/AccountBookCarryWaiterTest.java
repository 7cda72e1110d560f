/*
 * Carries one period of a fresh account book forward and checks the ledger history and the book's
 * period. The unit, company, book, two accounts, two periods and a balanced voucher are inserted
 * in the session's transaction. carryFoward takes only a message holder, so the unit comes from
 * the session's OWNER_ID. Everything is rolled back.
 */
package com.jalratro.crosslink.finance.carry.waiter;

import com.jalratro.crosslink.finance.carry.homeintf.AccountBookCarryHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/**
 * Carrying a period forward (AccountBookCarryWaiter.carryFoward as its screen calls it) with a
 * voucher on two accounts: each account gets its own closing balance in the ledger history and the
 * book moves to the next period. Rolled back.
 */
public class AccountBookCarryWaiterTest {

    @Test
    public void eachAccountGetsItsClosingBalance() throws Exception {
        // The session owner 992109 selects the book that carryFoward works on.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(992109),
                "OWNER_CODE", "T992109"), TxMode.COMMIT, () -> {
            // Voucher of 5 January 2095 in period 1 with a debit of 100 to cash (1001) and a
            // credit of 100 to sales (6001). The book starts at 2095/1 and its periods are held
            // under unit 0.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME) VALUES (992109, 'T992109', 'Carry company')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992109)",
                    "INSERT INTO AB_PF (UNIT_ID, AB_TYPE, AB_STATUS, COST_MODE, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, "
                    + "CUR_FSCL_PERD) VALUES (992109, 'T992109', 'D', 'PWM', 2095, 1, 2095, 1)",
                    "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED, HIERARCHY) VALUES "
                    + "(992109, 'T992109', '1001', 'Cash', 'T', 'D', 1, 'F', '|'), (992110, 'T992109', '6001', 'Sales', 'T', 'C', 1, 'F', '|')",
                    "INSERT INTO FSCL_PERD (UNIT_ID, FSCL_YEAR, FSCL_PERD, FROM_DATE, TO_DATE) VALUES "
                    + "(0, 2095, 1, '2095-01-01', '2095-01-31'), (0, 2095, 2, '2095-02-01', '2095-02-28')",
                    "INSERT INTO VCH (UNIT_ID, VCH_NUM, FSCL_DATE, EFFECTIVE, VCH_KIND) VALUES (992109, 'T992109', '2095-01-05', 'T', 'GN')",
                    "INSERT INTO VCH_DTL (UNIT_ID, VCH_NUM, LINE_NUM, AC_ID, DB_VAL, CR_VAL) VALUES "
                    + "(992109, 'T992109', 1, 992109, 100, 0), (992109, 'T992109', 2, 992110, 0, 100)");
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((AccountBookCarryHome) WaiterFactory.getWaiter(AccountBookCarryHome.class)).carryFoward(m));
            // Each account's final debit/credit, rounded and joined in AC_ID order: cash 100/0,
            // sales 0/100. Any extra history row breaks the match.
            assertEquals("992109:100/0 992110:0/100", Sql.string("SELECT GROUP_CONCAT(CONCAT(AC_ID, ':', ROUND(FNL_DB_BAL), '/', "
                    + "ROUND(FNL_CR_BAL)) ORDER BY AC_ID SEPARATOR ' ') FROM GEN_LEDG_H WHERE UNIT_ID = 992109"));
            // The current period must move from 1 to 2 within 2095.
            assertEquals("2095/2", Sql.string("SELECT CONCAT(CUR_FSCL_YEAR, '/', CUR_FSCL_PERD) FROM AB_PF WHERE UNIT_ID = 992109"));
            TxUnit.setRollback();
            return null;
        });
    }
}
