/*
 * Drives the purchase-sales agreement waiter directly inside server sessions opened by
 * ServerFixture.call, and checks each result with plain SQL on the tables the waiter writes. Both
 * tests run in COMMIT mode but call TxUnit.setRollback before returning, so every insert is
 * undone, fixture rows included. The agreement helper builds a fresh delta payload for each add,
 * so the second add in the first test never reuses the first one's deltas.
 */
package com.jalratro.crosslink.partner.document.waiter;

import com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome;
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

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A purchase-sales agreement (PsAgreementWaiter.add and remove as its frame calls them): a
 * discount rule without a contract type or category applies to all ('*'); a second, separate
 * agreement of the same pair is refused while PSA_SEPARATED_ALLOWED is off; a user without the
 * privilege cannot delete one. Rolled back.
 */
public class PsAgreementWaiterTest {

    @Test
    public void agreementIsAddedAndRemoved() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991501, 'T991501', 'A')");
            PsAgreementHome agreements = WaiterFactory.getWaiter(PsAgreementHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // Key of vender 991501, vendee 1 and controller "R"; the same vender and vendee with
            // "E" is the second agreement that must be refused.
            Object[] key = {new BigDecimal(991501), BigDecimal.ONE, "R"};
            DocFixture.ok(m, agreements.add(key, agreement(agreements), new VariantHolder<Object>(), null, m));
            // The detail row set only DISC_RATE, so the stored type and category both read "*" and
            // the rate 0.9 comes back with six decimals.
            assertEquals("* * 0.900000", Sql.string("SELECT CONCAT(PSC_TYPE, ' ', PROD_CAT_ID, ' ', DISC_RATE) FROM PSA_DR "
                    + "WHERE VENDER_ID = 991501 AND VENDEE_ID = 1 AND PSA_CTLR = 'R'"));
            assertFalse(agreements.add(new Object[] {key[0], key[1], "E"}, agreement(agreements), new VariantHolder<Object>(),
                    null, m));
            DocFixture.ok(m, agreements.remove(key, m));
            assertEquals(0, Sql.number("SELECT COUNT(*) FROM PSA WHERE VENDER_ID = 991501 AND PSA_CTLR = 'R'").intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void deletingNeedsThePrivilege() throws Exception {
        // Session user 991509 instead of SA_ID; the PSA row is inserted by SQL so that remove has
        // something to refuse.
        ServerFixture.call(ServerFixture.session("USER_ID", new BigDecimal(991509), "OWNER_ID", Global.HQ_ID), TxMode.COMMIT,
                () -> {
            DocFixture.sql("INSERT INTO PSA (VENDER_ID, VENDEE_ID, PSA_CTLR) VALUES (991501, 1, 'R')");
            assertFalse(WaiterFactory.getWaiter(PsAgreementHome.class).remove(new Object[] {new BigDecimal(991501),
                BigDecimal.ONE, "R"}, new VariantHolder<String>()));
            // Still one row: the refused remove left the agreement in place.
            assertEquals(1, Sql.number("SELECT COUNT(*) FROM PSA WHERE VENDER_ID = 991501").intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    private static Object agreement(PsAgreementHome agreements) throws Exception {
        // Four record sets from the waiter's structure; only the header and the first detail set
        // get a row, and the other two stay empty.
        RecordSet[] psa = DocFixture.structure(agreements, 4);
        DocFixture.row(psa[0], "VENDER_ID", 991501, "VENDEE_ID", 1, "DFLT_DISC_RATE", BigDecimal.ONE);
        DocFixture.row(psa[1], "DISC_RATE", new BigDecimal("0.9"));
        return DocFixture.deltas(psa);
    }
}
