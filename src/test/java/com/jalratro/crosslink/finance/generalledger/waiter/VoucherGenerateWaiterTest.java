/*
 * Turns a current account voucher into a general ledger voucher with the CAV generator and checks
 * the result through the generation log tables. Both tests insert the same fixture: two ledger
 * accounts, two current accounts pointing at them by account number, and one balanced two-line CAV
 * voucher dated in March 2097. The first test checks that the generator is listed, runs generation
 * twice, and follows VCH_GEN_SRC to VCH_GEN_RSLT to VCH and its lines to read what was produced.
 * The second test checks that no passkey remains after one run. The shared range helper supplies
 * the date window, and each test marks its transaction for rollback.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherGenerateHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Voucher generation with the shipped generator CAV (VOUCHER_GENERATORS): a checked current account
 * voucher of two lines becomes one transfer voucher whose lines carry the accounts of the current
 * accounts' account numbers and the lines' debit and credit; a second run finds it taken. Rolled back.
 */
public class VoucherGenerateWaiterTest {

    @Test
    public void currentAccountVoucherBecomesAVoucher() throws Exception {
        // The owner is unit 1, which is also the unit of the CA and CAV rows.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", BigDecimal.ONE), TxMode.COMMIT, () -> {
            // Current accounts 992121 and 992122 map through EX_AC_NUM to accounts T992121A and
            // T992121B. The CAV voucher has PROGRESS CK and lines of 50 debit and 50 credit.
            DocFixture.sql("INSERT INTO ACCOUNT (AC_ID, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED) VALUES "
                    + "(992121, 'T992121A', 'Receivable', 'T', 'D', 1, 'F'), (992122, 'T992121B', 'Payable', 'T', 'C', 1, 'F')",
                    "INSERT INTO CA (UNIT_ID, CA_ID, EX_AC_NUM) VALUES (1, 992121, 'T992121A'), (1, 992122, 'T992121B')",
                    "INSERT INTO CAV (UNIT_ID, CAV_NUM, DOC_DATE, FSCL_DATE, EFFECTIVE, PROGRESS, CANCELLED) "
                    + "VALUES (1, 'T992121', '2097-03-05', '2097-03-05', 'T', 'CK', 'F')",
                    "INSERT INTO CAV_DTL (UNIT_ID, CAV_NUM, LINE_NUM, CA_ID, DB_VAL, CR_VAL) VALUES "
                    + "(1, 'T992121', 1, 992121, 50, 0), (1, 'T992121', 2, 992122, 0, 50)");
            VoucherGenerateHome home = (VoucherGenerateHome) WaiterFactory.getWaiter(VoucherGenerateHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            VariantHolder<Object> list = new VariantHolder<Object>(new TransientRecordSet());
            // listGenerator fills the record set, and CAV must be its first entry.
            DocFixture.ok(m, home.listGenerator(list, m));
            assertEquals("CAV", ((RecordSet) list.value).getRecord(0).getField("VGR_ID").getString());
            // Generation runs twice over the same range, and both runs must succeed. The second
            // must add nothing, since a second voucher would double the lines returned by the
            // query below to four.
            DocFixture.ok(m, home.generate(BigDecimal.ONE, "CAV", range(), m));
            DocFixture.ok(m, home.generate(BigDecimal.ONE, "CAV", range(), m));
            // Only vouchers recorded as generated from CAV T992121 of unit 1 are read, with their
            // lines joined to the account numbers and sorted by line number.
            ResultSet rs = TxUnit.getConnection().createStatement().executeQuery(
                    "SELECT V.VCH_KIND, V.REMARKS, V.TTL_DB_VAL, D.LINE_NUM, A.AC_NUM, D.DB_VAL, D.CR_VAL "
                    + "FROM ((VCH_GEN_SRC S INNER JOIN VCH_GEN_RSLT R ON (S.UNIT_ID = R.UNIT_ID AND S.VCH_GEN_ID = R.VCH_GEN_ID)) "
                    + "INNER JOIN VCH V ON (R.VCH_UNIT_ID = V.UNIT_ID AND R.VCH_NUM = V.VCH_NUM)) "
                    + "INNER JOIN (VCH_DTL D INNER JOIN ACCOUNT A ON (D.AC_ID = A.AC_ID)) ON (V.UNIT_ID = D.UNIT_ID AND V.VCH_NUM = D.VCH_NUM) "
                    + "WHERE S.SRC_DOC_TYPE = 'CAV' AND S.SRC_DOC_UNIT_ID = 1 AND S.SRC_DOC_NUM = 'T992121' ORDER BY D.LINE_NUM");
            StringBuilder lines = new StringBuilder();
            while (rs.next()) {
                lines.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getInt(3))
                        .append(' ').append(rs.getInt(4)).append(' ').append(rs.getString(5)).append(' ')
                        .append(rs.getInt(6)).append(' ').append(rs.getInt(7)).append(';');
            }
            assertEquals("TF T992121 50 1 T992121A 50 0;TF T992121 50 2 T992121B 0 50;", lines.toString());
            TxUnit.setRollback();
            return null;
        });
    }

    /** The passkey the generation grants itself for adding the vouchers ends with the run. */
    @Test
    public void generatingLeavesNoPasskey() throws Exception {
        // The same fixture as the test above, generated once.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", BigDecimal.ONE), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO ACCOUNT (AC_ID, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED) VALUES "
                    + "(992121, 'T992121A', 'Receivable', 'T', 'D', 1, 'F'), (992122, 'T992121B', 'Payable', 'T', 'C', 1, 'F')",
                    "INSERT INTO CA (UNIT_ID, CA_ID, EX_AC_NUM) VALUES (1, 992121, 'T992121A'), (1, 992122, 'T992121B')",
                    "INSERT INTO CAV (UNIT_ID, CAV_NUM, DOC_DATE, FSCL_DATE, EFFECTIVE, PROGRESS, CANCELLED) "
                    + "VALUES (1, 'T992121', '2097-03-05', '2097-03-05', 'T', 'CK', 'F')",
                    "INSERT INTO CAV_DTL (UNIT_ID, CAV_NUM, LINE_NUM, CA_ID, DB_VAL, CR_VAL) VALUES "
                    + "(1, 'T992121', 1, 992121, 50, 0), (1, 'T992121', 2, 992122, 0, 50)");
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((VoucherGenerateHome) WaiterFactory.getWaiter(VoucherGenerateHome.class))
                    .generate(BigDecimal.ONE, "CAV", range(), m));
            // The check runs in the same session right after generate returns.
            assertFalse(((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).hasPasskey());
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * Covers March 2097, so it includes the CAV date 2097-03-05. PROGRESS is passed as an empty
     * string.
     */
    private static HashMap<String, Object> range() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("FROM_DATE", f.parse("2097-03-01"));
        params.put("TO_DATE", f.parse("2097-03-31"));
        params.put("PROGRESS", "");
        return params;
    }
}
