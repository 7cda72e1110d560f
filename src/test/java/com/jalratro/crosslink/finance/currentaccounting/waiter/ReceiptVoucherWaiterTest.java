/*
 * Runs receipt vouchers through the receipt voucher waiter. A shared helper builds a two-line
 * voucher of 60 and 40, adds it, checks that check fails before confirm, then confirms and checks
 * it. The tests then post it, or suspend it first, and read totals and account balances back with
 * SQL. Each test seeds its own accounts, runs under an SA session on the HQ owner in a COMMIT-mode
 * transaction, and marks it for rollback before returning.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.ReceiptVoucherHome;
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
 * A receipt voucher goes add -> confirm -> check -> post (ReceiptVoucherWaiter as its frame calls
 * it): its total is the sum of its lines, it cannot be checked before it is confirmed, and posting
 * takes each line's amount off the debit balance of its current account; posting below an
 * account's minimum debit balance is refused. Rolled back.
 */
public class ReceiptVoucherWaiterTest {

    @Test
    public void postingBooksTheCurrentAccount() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Three active current accounts of company unit 990601. 990601 and 990602 have no
            // minimum debit balance; 990603 has a minimum of 0. Year and period 9906/1 is made
            // current for unit 1 over a very wide date range.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (990601, 'T990601', 'A')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (990601)",
                    "INSERT INTO CA (UNIT_ID, CA_ID, CA_UNIT_ID, CA_TYPE, CA_STATUS, BAL_DIR, DB_BAL, CR_BAL, DB_ACC_BAL, "
                    + "CR_ACC_BAL, DB_FRZ_BAL, CR_FRZ_BAL, PYA_BAL, RVA_BAL, DB_MIN_BAL) VALUES (1, 990601, 990601, 'C', 'A', "
                    + "'D', 0, 0, 0, 0, 0, 0, 0, 0, NULL), (1, 990602, 990601, 'C', 'A', 'D', 0, 0, 0, 0, 0, 0, 0, 0, NULL), "
                    + "(1, 990603, 990601, 'C', 'A', 'D', 0, 0, 0, 0, 0, 0, 0, 0, 0)",
                    "INSERT INTO AB_PF (UNIT_ID, AB_STATUS, CUR_FSCL_YEAR, CUR_FSCL_PERD) VALUES (1, 'N', 9906, 1)",
                    "INSERT INTO FSCL_PERD (FSCL_YEAR, FSCL_PERD, UNIT_ID, FROM_DATE, TO_DATE) VALUES (9906, 1, 0, '2000-01-01', "
                    + "'2999-12-31')");
            ReceiptVoucherHome vouchers = WaiterFactory.getWaiter(ReceiptVoucherHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // Lines of 60 to account 990601 and 40 to 990602, so the voucher total is 60 + 40 =
            // 100.
            Object key = voucher(vouchers, m, 990601, 990602);
            assertEquals(100, Sql.number("SELECT TTL_RCV_VAL FROM RCV WHERE UNIT_ID = 1 AND RCV_NUM = :N", "N",
                    ((Object[]) key)[1]).intValue());
            DocFixture.ok(m, vouchers.post(key, null, m));
            // Each line comes off its own account: 0 − 60 = −60 and 0 − 40 = −40. With no minimum
            // set, the balances may go negative.
            assertEquals(-60, Sql.number("SELECT DB_BAL FROM CA WHERE UNIT_ID = 1 AND CA_ID = 990601").intValue());
            assertEquals(-40, Sql.number("SELECT DB_BAL FROM CA WHERE UNIT_ID = 1 AND CA_ID = 990602").intValue());
            // Both lines hit 990603, taking it to 0 − 60 − 40 = −100, below its minimum of 0, so
            // post returns false.
            assertFalse(vouchers.post(voucher(vouchers, m, 990603, 990603), null, m));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void suspendedVoucherIsNotPosted() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Only account 990601 is seeded, and both voucher lines below go to it.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (990601, 'T990601', 'A')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (990601)",
                    "INSERT INTO CA (UNIT_ID, CA_ID, CA_UNIT_ID, CA_TYPE, CA_STATUS, BAL_DIR, DB_BAL, CR_BAL, DB_ACC_BAL, "
                    + "CR_ACC_BAL, DB_FRZ_BAL, CR_FRZ_BAL, PYA_BAL, RVA_BAL, DB_MIN_BAL) VALUES (1, 990601, 990601, 'C', 'A', "
                    + "'D', 0, 0, 0, 0, 0, 0, 0, 0, NULL)",
                    "INSERT INTO AB_PF (UNIT_ID, AB_STATUS, CUR_FSCL_YEAR, CUR_FSCL_PERD) VALUES (1, 'N', 9906, 1)",
                    "INSERT INTO FSCL_PERD (FSCL_YEAR, FSCL_PERD, UNIT_ID, FROM_DATE, TO_DATE) VALUES (9906, 1, 0, '2000-01-01', "
                    + "'2999-12-31')");
            ReceiptVoucherHome vouchers = WaiterFactory.getWaiter(ReceiptVoucherHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            Object key = voucher(vouchers, m, 990601, 990601);
            DocFixture.ok(m, vouchers.suspend(key, null, m));
            assertFalse(vouchers.post(key, null, m));
            // After suspension, post returns false and the balance stays 0, not the −100 that both
            // lines would have taken off.
            assertEquals(0, Sql.number("SELECT DB_BAL FROM CA WHERE UNIT_ID = 1 AND CA_ID = 990601").intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /** A checked voucher receiving 60 on the first account and 40 on the second. */
    private static Object voucher(ReceiptVoucherHome vouchers, VariantHolder<String> m, int first, int second)
            throws Exception {
        // Set 0 is the header with payment method C; set 1 holds the two lines, each appended by
        // its own row call.
        RecordSet[] rcv = DocFixture.structure(vouchers, 2);
        DocFixture.row(rcv[0], "PAY_MTHD", "C");
        DocFixture.row(rcv[1], "LINE_NUM", 1, "CA_ID", first, "RCV_VAL", 60);
        DocFixture.row(rcv[1], "LINE_NUM", 2, "CA_ID", second, "RCV_VAL", 40);
        VariantHolder<Object> key = new VariantHolder<Object>();
        DocFixture.ok(m, vouchers.add(null, DocFixture.deltas(rcv), key, null, m));
        // Checking before confirming must fail. This rule is asserted every time a voucher is
        // built.
        assertFalse(vouchers.check(key.value, null, m));
        DocFixture.ok(m, vouchers.confirm(key.value, null, m));
        DocFixture.ok(m, vouchers.check(key.value, null, m));
        return key.value;
    }
}
