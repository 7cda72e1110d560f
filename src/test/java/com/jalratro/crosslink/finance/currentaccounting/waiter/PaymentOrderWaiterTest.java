/*
 * Runs a payment order through the payment order waiter: it is built as two record sets of deltas,
 * then added, confirmed, checked and either posted or suspended first. The result is read from the
 * current account's debit balance. Both tests seed the same active company unit, one current
 * account with every balance at zero, and an open fiscal period for unit 1. They run under an SA
 * session on the HQ owner in a COMMIT-mode transaction marked for rollback at the end.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.PaymentOrderHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A payment order without a paying cash account (PaymentOrderWaiter as its frame calls it) goes
 * add -> confirm -> check -> post and adds its amount to the debit balance of its current account.
 * Rolled back.
 */
public class PaymentOrderWaiterTest {

    @Test
    public void postingWithoutCashAccountBooksTheCurrentAccount() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Account 992111 belongs to company unit 992111, is active and has a debit balance
            // direction. AB_PF sets unit 1's current year and period to 9921/1, and the FSCL_PERD
            // row gives that period a very wide date range.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992111, 'T992111', 'A')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992111)",
                    "INSERT INTO CA (UNIT_ID, CA_ID, CA_UNIT_ID, CA_TYPE, CA_STATUS, BAL_DIR, DB_BAL, CR_BAL, DB_ACC_BAL, "
                    + "CR_ACC_BAL, DB_FRZ_BAL, CR_FRZ_BAL, PYA_BAL, RVA_BAL) VALUES (1, 992111, 992111, 'C', 'A', 'D', 0, 0, "
                    + "0, 0, 0, 0, 0, 0)",
                    "INSERT INTO AB_PF (UNIT_ID, AB_STATUS, CUR_FSCL_YEAR, CUR_FSCL_PERD) VALUES (1, 'N', 9921, 1)",
                    "INSERT INTO FSCL_PERD (FSCL_YEAR, FSCL_PERD, UNIT_ID, FROM_DATE, TO_DATE) VALUES (9921, 1, 0, '2000-01-01', "
                    + "'2999-12-31')");
            PaymentOrderHome orders = WaiterFactory.getWaiter(PaymentOrderHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // Set 0 is the header with payment method C and no paying cash account. Set 1 is one
            // line paying 30 to account 992111.
            RecordSet[] pyo = DocFixture.structure(orders, 2);
            DocFixture.row(pyo[0], "PAY_MTHD", "C");
            DocFixture.row(pyo[1], "LINE_NUM", 1, "CA_ID", 992111, "PAY_VAL", 30);
            VariantHolder<Object> key = new VariantHolder<Object>();
            DocFixture.ok(m, orders.add(null, DocFixture.deltas(pyo), key, null, m));
            DocFixture.ok(m, orders.confirm(key.value, null, m));
            DocFixture.ok(m, orders.check(key.value, null, m));
            DocFixture.ok(m, orders.post(key.value, null, m));
            // Starting from 0, posting 30 leaves the debit balance at 0 + 30 = 30.
            assertEquals(30, Sql.number("SELECT DB_BAL FROM CA WHERE UNIT_ID = 1 AND CA_ID = 992111").intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void suspendedOrderIsNotPosted() throws Exception {
        // Same seed as the test above. The only difference is a suspend between check and post.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992111, 'T992111', 'A')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992111)",
                    "INSERT INTO CA (UNIT_ID, CA_ID, CA_UNIT_ID, CA_TYPE, CA_STATUS, BAL_DIR, DB_BAL, CR_BAL, DB_ACC_BAL, "
                    + "CR_ACC_BAL, DB_FRZ_BAL, CR_FRZ_BAL, PYA_BAL, RVA_BAL) VALUES (1, 992111, 992111, 'C', 'A', 'D', 0, 0, "
                    + "0, 0, 0, 0, 0, 0)",
                    "INSERT INTO AB_PF (UNIT_ID, AB_STATUS, CUR_FSCL_YEAR, CUR_FSCL_PERD) VALUES (1, 'N', 9921, 1)",
                    "INSERT INTO FSCL_PERD (FSCL_YEAR, FSCL_PERD, UNIT_ID, FROM_DATE, TO_DATE) VALUES (9921, 1, 0, '2000-01-01', "
                    + "'2999-12-31')");
            PaymentOrderHome orders = WaiterFactory.getWaiter(PaymentOrderHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            RecordSet[] pyo = DocFixture.structure(orders, 2);
            DocFixture.row(pyo[0], "PAY_MTHD", "C");
            DocFixture.row(pyo[1], "LINE_NUM", 1, "CA_ID", 992111, "PAY_VAL", 30);
            VariantHolder<Object> key = new VariantHolder<Object>();
            DocFixture.ok(m, orders.add(null, DocFixture.deltas(pyo), key, null, m));
            DocFixture.ok(m, orders.confirm(key.value, null, m));
            DocFixture.ok(m, orders.check(key.value, null, m));
            DocFixture.ok(m, orders.suspend(key.value, null, m));
            // A suspended order is refused by post, which returns false. The balance still at 0
            // shows nothing was booked.
            assertFalse(orders.post(key.value, null, m));
            assertEquals(0, Sql.number("SELECT DB_BAL FROM CA WHERE UNIT_ID = 1 AND CA_ID = 992111").intValue());
            // The seeded unit, account and period rows go away with the rollback, so both tests
            // can insert the same ids.
            TxUnit.setRollback();
            return null;
        });
    }
}
