/*
 * Drives the retail pricing note waiter inside one server session whose transaction is always
 * rolled back before it ends. The add helper takes a note through add, confirm and check and
 * returns its key, so the execute test only runs execute and then reads the price list and history
 * tables with SQL. The line-number test stops after add and reads the saved lines back.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPricingNoteHome;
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

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A retail pricing note goes add -> confirm -> check -> execute (RetailPricingNoteWaiter as its
 * frame calls it): executing puts the note's price for its shop into the retail price list and
 * its history; a note effective only tomorrow cannot be executed yet. Rolled back.
 */
public class RetailPricingNoteWaiterTest {

    @Test
    public void executedNoteSetsTheRetailPrice() throws Exception {
        // The session runs as the SA user for the headquarters owner, and everything it writes is
        // undone by setRollback at the end.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // A product class, a shop of retailer 1 and a unit row, all keyed 991702, give the
            // note a class and a shop to price.
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991702, 'T991702')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID) VALUES (991702, 1)",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (991702, 1, 'T991702', 'F')");
            RetailPricingNoteHome notes = WaiterFactory.getWaiter(RetailPricingNoteHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // Tomorrow is now plus 86400000 ms, one day. The today note passes a null effective
            // date, and executing it succeeds.
            Object today = add(notes, null, m), tomorrow = add(notes, new Date(System.currentTimeMillis() + 86400000L), m);
            DocFixture.ok(m, notes.execute(today, null, m));
            // The expected text is the rounded final price and the number of history rows: 20
            // times 0.9 gives 18, and one executed note leaves one TPL_H row, so "18 1".
            assertEquals("18 1", Sql.string("SELECT CONCAT(ROUND(L.FNL_PRICE), ' ', COUNT(H.TPN_NUM)) FROM TPL L LEFT JOIN TPL_H H "
                    + "ON (H.PROD_CLS_ID = L.PROD_CLS_ID AND H.SHOP_ID = L.SHOP_ID) WHERE L.RETAILER_ID = 1 AND "
                    + "L.SHOP_ID = 991702 AND L.PROD_CLS_ID = 991702 GROUP BY L.FNL_PRICE"));
            // The second note is already confirmed and checked, so only its effective date of
            // tomorrow can make execute return false.
            assertFalse(notes.execute(tomorrow, null, m));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * Builds a one-line note for shop 991702 with the given effective date, then adds, confirms
     * and checks it, so it can be executed next. Any step that fails is reported through m by
     * DocFixture.ok.
     */
    private static Object add(RetailPricingNoteHome notes, Date effective, VariantHolder<String> m) throws Exception {
        // The three record sets are filled as header, lines and scope, in the order the note
        // structure gives them.
        RecordSet[] tpn = DocFixture.structure(notes, 3);
        DocFixture.row(tpn[0], "TP_TYPE", "RP", "PRC_SCP", "S", "RSV_UNIT", "F", "EFF_DATE", effective);
        DocFixture.row(tpn[1], "LINE_NUM", 1, "PROD_CLS_ID", 991702, "UNIT_PRICE", 20, "DISC_RATE", 0.9, "FNL_PRICE", 18);
        DocFixture.row(tpn[2], "RETAILER_ID", 1, "SHOP_ID", 991702);
        // add fills key, and confirm and check are then called with that same key value.
        VariantHolder<Object> key = new VariantHolder<Object>();
        DocFixture.ok(m, notes.add(null, DocFixture.deltas(tpn), key, new VariantHolder<Object>(), m));
        DocFixture.ok(m, notes.confirm(key.value, null, m));
        DocFixture.ok(m, notes.check(key.value, null, m));
        return key.value;
    }
    /** The note's frame sends its lines without line numbers: they are saved numbered 1, 2, ... */
    @Test
    public void linesTakeTheNextLineNumbers() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            RetailPricingNoteHome notes = WaiterFactory.getWaiter(RetailPricingNoteHome.class);
            // The header uses scope D and has no scope rows, so only the header and line sets are
            // filled.
            RecordSet[] tpn = DocFixture.structure(notes, 3);
            DocFixture.row(tpn[0], "TP_TYPE", "PB", "PRC_SCP", "D", "RSV_UNIT", "F");
            // Neither line sets LINE_NUM, so the numbers 1 and 2 can only come from the waiter.
            DocFixture.row(tpn[1], "PROD_CLS_ID", 991741, "UNIT_PRICE", 20, "DISC_RATE", 1, "FNL_PRICE", 20);
            DocFixture.row(tpn[1], "PROD_CLS_ID", 991742, "UNIT_PRICE", 30, "DISC_RATE", 1, "FNL_PRICE", 30);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(tpn), key, new VariantHolder<Object>(), m));
            // Element 1 of the returned key array is the note number. The lines are joined in
            // LINE_NUM order, so "1:991741 2:991742" also shows they were numbered in the order
            // they were sent.
            assertEquals("1:991741 2:991742", Sql.string("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ':', PROD_CLS_ID) ORDER BY "
                    + "LINE_NUM SEPARATOR ' ') FROM TPN_DTL WHERE UNIT_ID = 1 AND TPN_NUM = :N", "N", ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }
}
