/*
 * Builds a purchase pricing note through the waiter's own structure and saves it as deltas. It
 * then moves the note through add, confirm and check before the purchase price job executes it,
 * all in one server session. The lambda reads the resulting XPL price and returns it as a plain
 * string, which ServerFixture.call hands back. The assertion therefore runs after the session has
 * ended and rolled back.
 */
package com.jalratro.crosslink.pricing.purchase.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceJobHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePricingNoteHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The purchase price job (PurchasePriceJobWaiter) executes a checked purchase pricing note: the
 * buyer's price for the note's vender lands in the price list. Everything is rolled back.
 */
public class PurchasePricingNoteWaiterTest {

    @Test
    public void priceJobExecutesACheckedNote() throws Exception {
        String price = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID",
                Global.HQ_ID, "OWNER_CODE", "HQ"), TxMode.COMMIT, () -> {
            // The fixture class and vender are written straight through the transaction's
            // connection, so they are rolled back with the rest.
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (990400, 'T990400')");
                st.executeUpdate("INSERT INTO VENDER (VENDER_ID, OWNER_ID, PSA_CTLR) VALUES (990300, 1, 'E')");
            }
            PurchasePricingNoteHome notes = WaiterFactory.getWaiter(PurchasePricingNoteHome.class);
            VariantHolder<Object> sets = new VariantHolder<Object>();
            VariantHolder<String> message = new VariantHolder<String>();
            // getStructure fills sets with empty record sets: index 0 is the header, 1 the priced
            // classes and 2 the venders.
            assertTrue(message.value, notes.getStructure(sets, message));
            RecordSet[] note = (RecordSet[]) sets.value;
            Record row = note[0].append();
            row.getField("XP_TYPE").setString("SP");
            row.getField("PRC_SCP").setString("U");
            row = note[1].append();
            row.getField("PROD_CLS_ID").setNumber(new BigDecimal(990400));
            row.getField("FNL_PRICE").setNumber(new BigDecimal("12.5"));
            note[2].append().getField("VENDER_ID").setNumber(new BigDecimal(990300));
            // Each record set is turned into its own delta set, index for index, because add takes
            // the deltas rather than the record sets.
            DeltaRecordSet[] deltas = new DeltaRecordSet[3];
            for (int i = 0; i < 3; i++) {
                RecordSetHelper.saveToDeltaRecordSet(note[i], deltas[i] = new DeltaRecordSet());
            }
            VariantHolder<Object> key = new VariantHolder<Object>();
            // add writes the new note's key into key, and every following step needs it.
            assertTrue(message.value, notes.add(null, deltas, key, new VariantHolder<Object>(), message));
            // && makes check run only when confirm succeeded; message carries the waiter's reason
            // into the failure text.
            assertTrue(message.value, notes.confirm(key.value, null, message)
                    && notes.check(key.value, null, message));
            assertTrue(message.value, WaiterFactory.getWaiter(PurchasePriceJobHome.class)
                    .execute(key.value, message));
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT FNL_PRICE FROM XPL WHERE VENDER_ID = 990300 "
                         + "AND VENDEE_ID = 1 AND PRC_CTLR = 'E' AND XP_TYPE = 'SP' AND PROD_CLS_ID = 990400")) {
                // Rollback is only flagged here, so the result set is still read in the same
                // transaction before it ends.
                TxUnit.setRollback();
                // stripTrailingZeros drops any trailing zeros of the stored scale, so 12.50 and
                // 12.5 both give "12.5"; no row yields null and fails the assertion.
                return rs.next() ? rs.getBigDecimal(1).stripTrailingZeros().toPlainString() : null;
            }
        });
        assertEquals("12.5", price);
    }
}
