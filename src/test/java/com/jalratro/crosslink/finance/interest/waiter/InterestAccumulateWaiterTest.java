/*
 * Calculates interest products for one current account and checks the debit and credit bases. The
 * test inserts the account with its current balance and one later credit transaction. It then
 * calls calculate from the day after the last interest date to a closing date and expects one
 * product row whose bases reflect the balance before and after that credit.
 */
package com.jalratro.crosslink.finance.interest.waiter;

import com.jalratro.crosslink.finance.interest.homeintf.InterestAccumulateHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A debit account of 100 that received a credit of 30 on Mar 6 stood at 130 before it: the
 * products from Mar 2 to Mar 10 are 4 days of 130 and 5 days of 100. Rolled back.
 */
public class InterestAccumulateWaiterTest {

    @Test
    public void creditPostingRaisesTheEarlierDebitBase() throws Exception {
        // Owner 992911 is the unit of both the current account and its transaction.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(992911)),
                TxMode.COMMIT, () -> {
            // The current debit balance of 100 is the balance after the credit of 30 posted on
            // 2026-03-06.
            DocFixture.sql("INSERT INTO CA (UNIT_ID, CA_ID, DB_BAL, CR_BAL, DB_IN_BAL, CR_IN_BAL, CA_STATUS) "
                    + "VALUES (992911, 1, 100, 0, 0, 0, 'A')",
                    "INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, CA_ID, CA_VAL_FORM, IS_MEMO, DB_VAL, CR_VAL) "
                    + "VALUES (992911, 1, '2026-03-06', 1, 'BL', 'F', 0, 30)");
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Days are counted from the day after LAST_IB_DATE, 2026-03-02, through TO_DATE,
            // 2026-03-10: nine days in all.
            params.put("LAST_IB_DATE", Date.valueOf("2026-03-01"));
            params.put("TO_DATE", Date.valueOf("2026-03-10"));
            VariantHolder<Object> result = new VariantHolder<Object>();
            // calculate fills this empty RecordSet.
            result.value = new RecordSet();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(InterestAccumulateHome.class).calculate(params, result, m));
            RecordSet products = (RecordSet) result.value;
            // One account gives one product row.
            assertEquals(1, products.recordCount());
            // Mar 2 to 5 give 4 × 130 = 520 and Mar 6 to 10 give 5 × 100 = 500, so the debit base
            // is 1020. compareTo is used because BigDecimal equals also compares scale.
            assertEquals(0, new BigDecimal(1020).compareTo(products.getRecord(0).getField("DB_IN_BASE").getNumber()));
            assertEquals(0, BigDecimal.ZERO.compareTo(products.getRecord(0).getField("CR_IN_BASE").getNumber()));
            TxUnit.setRollback();
            return null;
        });
    }
}
