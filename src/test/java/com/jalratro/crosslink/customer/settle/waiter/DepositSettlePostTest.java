/*
 * Drives deposit settlement and posting in one rolled-back transaction. The first test builds a
 * hierarchy rooted at unit 1 with two member units. A deposit account is owned by unit 1, a
 * deposit document sits at unit 992681, and unit 1's account book and a current account are set
 * up. The job must write a settle log row for unit 1 against unit 992681. Posting that date must
 * then turn the row into a voucher and raise the current account's debit balance. The second test
 * only checks that the job succeeds when documents sit at a child of a unit without any.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.DepositSettleHome;
import com.jalratro.crosslink.customer.settle.homeintf.DepositSettleJobHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A deposit taken by a second owner unit for an account of the head office in one hierarchy is
 * settled by the depositSettleJob into a settle log row of the head office, which its post screen
 * then posts into a current account voucher; a unit of the hierarchy without documents is only marked
 * settled. Rolled back.
 */
public class DepositSettlePostTest {

    @Test
    public void crossOwnerDepositIsSettledAndPosted() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992681, 'T992681', 'T992681', 'A')");
                st.executeUpdate("INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_STATUS, SA_ID) VALUES (992681, 'A', 1)");
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, ROOT_UNIT_ID) VALUES ('T992681', 'T992681', 1)");
                // Unit 1 is the root with an empty path. 992681 and 992682 are both owned by 1
                // with path '1|'. 992682 gets no unit row and no documents.
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES "
                        + "('T992681', 1, NULL, ''), ('T992681', 992681, 1, '1|'), ('T992681', 992682, 1, '1|')");
                // Owned by unit 1, with a balance of 100 from one deposit, matching the single
                // deposit document below.
                st.executeUpdate("INSERT INTO DA (DA_ID, OWNER_ID, UNIT_HIER_ID, DA_STATUS, BALANCE, EGC_BAL, DEP_CNT, PAY_CNT, "
                        + "MAX_DEP_CNT, MAX_PAY_CNT) VALUES (992681, 1, 'T992681', 'A', 100, 0, 1, 0, 0, 0)");
                // Dated two days back, so it is older than the one-day DAYS_DELAYED given to the
                // job.
                st.executeUpdate("INSERT INTO DPB (SHOP_ID, DPB_NUM, FSCL_DATE, UNIT_ID, DA_ID, DEP_VAL, EFFECTIVE) VALUES "
                        + "(992681, 'T992681', CURDATE() - INTERVAL 2 DAY, 992681, 992681, 100, 'T')");
                st.executeUpdate("INSERT INTO COMPANY (COMPANY_ID, FSCL_UNIT_ID) VALUES (992681, 992681)");
                // Year 9926 period 1 spans 2000 to 2999, so any posting date falls inside the open
                // period of unit 1's book.
                st.executeUpdate("INSERT INTO AB_PF (UNIT_ID, AB_STATUS, CUR_FSCL_YEAR, CUR_FSCL_PERD) VALUES (1, 'N', 9926, 1)");
                st.executeUpdate("INSERT INTO FSCL_PERD (FSCL_YEAR, FSCL_PERD, UNIT_ID, FROM_DATE, TO_DATE) VALUES (9926, 1, 0, "
                        + "'2000-01-01', '2999-12-31')");
                // Current account of unit 1 for unit 992681, debit direction, all balances zero,
                // so the later debit balance of 100 comes only from posting.
                st.executeUpdate("INSERT INTO CA (UNIT_ID, CA_ID, CA_UNIT_ID, CA_TYPE, CA_STATUS, BAL_DIR, DB_BAL, CR_BAL, DB_ACC_BAL, "
                        + "CR_ACC_BAL, DB_FRZ_BAL, CR_FRZ_BAL, PYA_BAL, RVA_BAL) VALUES (1, 992681, 992681, 'C', 'A', 'D', 0, 0, 0, 0, "
                        + "0, 0, 0, 0)");
                // Points the settlement at current accounts of type C, the type of the account
                // inserted above.
                st.executeUpdate("UPDATE SYS_PARAMETER SET PARM_VALUE = 'C' WHERE PARM_ID = 'DEPOSIT_SETTLE_CA_TYPE'");
            }
            // Limits the job to the test hierarchy instead of all of them, with a one-day delay.
            HashMap<String, Object> scope = new HashMap<String, Object>();
            scope.put("GLOBAL", false);
            scope.put("UNIT_HIER_ID", "T992681");
            scope.put("DAYS_DELAYED", 1);
            VariantHolder<String> message = new VariantHolder<String>();
            assertTrue(message.value, WaiterFactory.getWaiter(DepositSettleJobHome.class).settle(scope, message));
            Date txDate;
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT TX_DATE, DEP_VAL, POSTED FROM DSL WHERE UNIT_HIER_ID = 'T992681' "
                         + "AND UNIT_ID = 1 AND STL_UNIT_ID = 992681")) {
                assertTrue(rs.next());
                // Kept so that posting targets exactly the date the job settled.
                txDate = rs.getDate(1);
                assertEquals(0, rs.getBigDecimal(2).compareTo(new BigDecimal(100)));
                assertEquals("F", rs.getString(3));
            }
            // Posts the hierarchy for HQ_ID as owner and 992681 as settle unit, for that one date.
            assertTrue(message.value, WaiterFactory.getWaiter(DepositSettleHome.class).post("T992681", Global.HQ_ID,
                    new BigDecimal(992681), new Date[] {txDate}, message));
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT A.POSTED, B.PROGRESS, B.TTL_DB_VAL, C.DB_BAL FROM (DSL A INNER JOIN CAV B "
                         + "ON (B.UNIT_ID = 1 AND B.CAV_NUM = A.STL_DOC_NUM)) INNER JOIN CA C ON (C.UNIT_ID = 1 AND C.CA_ID = 992681) "
                         + "WHERE A.UNIT_HIER_ID = 'T992681'")) {
                assertTrue(rs.next());
                // Posted, voucher progress PS, voucher debit total 100, and the account's debit
                // balance moved from 0 to 100.
                assertEquals("T", rs.getString(1));
                assertEquals("PS", rs.getString(2));
                assertEquals(100, rs.getInt(3));
                assertEquals(100, rs.getInt(4));
            }
            TxUnit.setRollback();
            return null;
        });
    }

    /** A unit without documents whose own child has some is settled with the child. */
    @Test
    public void parentWithoutDocumentsIsSettledWithItsChild() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES "
                        + "(992687, 'T992687', 'T992687', 'A'), (992688, 'T992688', 'T992688', 'A')");
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, ROOT_UNIT_ID) VALUES ('T992687', 'T992687', 1)");
                // 992688 is owned by 992687 with path '1|992687|'. 992687 itself owns no
                // documents.
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES "
                        + "('T992687', 1, NULL, ''), ('T992687', 992687, 1, '1|'), ('T992687', 992688, 992687, '1|992687|')");
                // The account belongs to unit 1 while the deposit sits at the grandchild 992688.
                st.executeUpdate("INSERT INTO DA (DA_ID, OWNER_ID, UNIT_HIER_ID, DA_STATUS, BALANCE, EGC_BAL, DEP_CNT, PAY_CNT, "
                        + "MAX_DEP_CNT, MAX_PAY_CNT) VALUES (992687, 1, 'T992687', 'A', 100, 0, 1, 0, 0, 0)");
                st.executeUpdate("INSERT INTO DPB (SHOP_ID, DPB_NUM, FSCL_DATE, UNIT_ID, DA_ID, DEP_VAL, EFFECTIVE) VALUES "
                        + "(992688, 'T992688', CURDATE() - INTERVAL 2 DAY, 992688, 992687, 100, 'T')");
            }
            HashMap<String, Object> scope = new HashMap<String, Object>();
            scope.put("GLOBAL", false);
            scope.put("UNIT_HIER_ID", "T992687");
            scope.put("DAYS_DELAYED", 1);
            VariantHolder<String> message = new VariantHolder<String>();
            // Only success is checked here. No company, account book or current account is set up,
            // so settlement must not depend on them.
            boolean settled = WaiterFactory.getWaiter(DepositSettleJobHome.class).settle(scope, message);
            assertTrue(message.value, settled);
            TxUnit.setRollback();
            return null;
        });
    }
}
