/*
 * Runs as SA at headquarters inside one server transaction. It seeds two empty cards ('E') and one
 * card in status 'B', then builds two checked issue bills over ranges starting at T99050001. It
 * checks the stored total par value, that executing the first bill turns its two cards to 'B' at
 * par 50, and that the second bill, whose range reaches the 'B' card, is refused. setRollback
 * before returning keeps all of it from persisting.
 */
package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardIssueBillHome;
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
 * A card issue bill goes add -> confirm -> check -> execute (CardIssueBillWaiter as its frame calls
 * it): its total par value is quantity times par value, and executing issues the empty cards of
 * its ranges at that par value; a range holding a card that is not empty is refused. Rolled back.
 */
public class CardIssueBillWaiterTest {

    @Test
    public void executingIssuesTheCards() throws Exception {
        // The callable runs under TxMode.COMMIT, yet the setRollback at its end discards the
        // seeded cards and the bills.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO CARD (CARD_NUM, CARD_STATUS, HOLD_UNIT_ID, OWNER_ID) VALUES ('T99050001', 'E', 1, 1), "
                    + "('T99050002', 'E', 1, 1), ('T99050003', 'B', 1, 1)");
            CardIssueBillHome bills = WaiterFactory.getWaiter(CardIssueBillHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            Object good = bill(bills, "T99050002", m), bad = bill(bills, "T99050003", m);
            // The total is QTY times PAR_VAL, 2 × 50 = 100. Element 1 of the bill's key array is
            // the number matched against CIB_NUM.
            assertEquals(100, Sql.number("SELECT TTL_PAR_VAL FROM CIB WHERE UNIT_ID = 1 AND CIB_NUM = :N", "N",
                    ((Object[]) good)[1]).intValue());
            DocFixture.ok(m, bills.execute(good, null, m));
            // Both cards of the range T99050001..T99050002 must now be 'B' with PAR_VAL 50, so the
            // count is 2.
            assertEquals(2, Sql.number("SELECT COUNT(*) FROM CARD WHERE CARD_NUM IN ('T99050001', 'T99050002') AND "
                    + "CARD_STATUS = 'B' AND PAR_VAL = 50").intValue());
            // The second range ends at T99050003, seeded in status 'B', so execute returns false.
            assertFalse(bills.execute(bad, null, m));
            TxUnit.setRollback();
            return null;
        });
    }

    /** A checked bill issuing the cards T99050001 to the last at par value 50. */
    private static Object bill(CardIssueBillHome bills, String last, VariantHolder<String> m) throws Exception {
        // Index 0 is the header record set, which carries the par value. Index 1 holds the lines,
        // which carry the card range and quantity.
        RecordSet[] cib = DocFixture.structure(bills, 2);
        DocFixture.row(cib[0], "PAR_VAL", 50);
        DocFixture.row(cib[1], "LINE_NUM", 1, "FROM_CARD_NUM", "T99050001", "TO_CARD_NUM", last, "QTY", 2);
        VariantHolder<Object> key = new VariantHolder<Object>();
        // add writes the new bill's key into key. confirm and then check run on that key before
        // the bill is returned for execute.
        DocFixture.ok(m, bills.add(null, DocFixture.deltas(cib), key, new VariantHolder<Object>(), m));
        DocFixture.ok(m, bills.confirm(key.value, null, m));
        DocFixture.ok(m, bills.check(key.value, null, m));
        return key.value;
    }
}
