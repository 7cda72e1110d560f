/*
 * Runs the whole flow in one COMMIT-mode server call as SA of the headquarters (owner code HQ),
 * with its own product class and vendee. DocFixture builds the note's three record sets and checks
 * each step's result. The note is added, confirmed, refused execution while unchecked, checked and
 * executed. The test then reads the XPL price row and ends by marking the transaction for
 * rollback.
 */
package com.jalratro.crosslink.pricing.sales.waiter;

import com.jalratro.crosslink.pricing.sales.homeintf.SalesPricingNoteHome;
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
 * A sales pricing note goes add -> confirm -> check -> execute (SalesPricingNoteWaiter as its frame
 * calls it): executing puts the note's price for its vendee into the price list; a note cannot be
 * executed before it is checked. Rolled back.
 */
public class SalesPricingNoteWaiterTest {

    @Test
    public void executedNotePricesTheVendee() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The vendee's PSA_CTLR is 'R', the same letter the price lookup below filters on as
            // PRC_CTLR.
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991701, 'T991701')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, PSA_CTLR, VDE_STATUS) VALUES (991701, 1, 'R', 'A')");
            SalesPricingNoteHome notes = WaiterFactory.getWaiter(SalesPricingNoteHome.class);
            // Three record sets: [0] the header (price type SP, scope U), [1] the price lines and
            // [2] the vender and vendee pairs the price is written for.
            RecordSet[] spn = DocFixture.structure(notes, 3);
            DocFixture.row(spn[0], "XP_TYPE", "SP", "PRC_SCP", "U");
            // FNL_PRICE 18 is UNIT_PRICE 20 times DISC_RATE 0.9; this 18 is what the assertion
            // expects to find in XPL.
            DocFixture.row(spn[1], "LINE_NUM", 1, "PROD_CLS_ID", 991701, "UNIT_PRICE", 20, "DISC_RATE", 0.9, "FNL_PRICE", 18);
            DocFixture.row(spn[2], "VENDER_ID", 1, "VENDEE_ID", 991701);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(spn), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            // This call sits between confirm and check so that it meets a confirmed but unchecked
            // note, which must be refused.
            assertFalse(notes.execute(key.value, null, m));
            DocFixture.ok(m, notes.check(key.value, null, m));
            DocFixture.ok(m, notes.execute(key.value, null, m));
            assertEquals(18, Sql.number("SELECT FNL_PRICE FROM XPL WHERE VENDER_ID = 1 AND VENDEE_ID = 991701 AND PRC_CTLR = "
                    + "'R' AND XP_TYPE = 'SP' AND PROD_CLS_ID = 991701").intValue());
            // Undoes the inserted rows and the note even though the call runs in COMMIT mode.
            TxUnit.setRollback();
            return null;
        });
    }
}
