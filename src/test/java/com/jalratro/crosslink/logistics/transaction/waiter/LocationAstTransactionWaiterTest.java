/*
 * Seeds an owner unit 997311 and a warehouse unit 997312 registered under it, plus one LOC_AST_TX
 * row of quantity 4 for that warehouse. It then lists through LocationAstTransactionHome with an
 * empty filter map in a session whose owner is 997311. Exactly one row must come back, carrying
 * the warehouse number, before the rollback removes the seed.
 */
package com.jalratro.crosslink.logistics.transaction.waiter;

import com.jalratro.crosslink.logistics.transaction.homeintf.LocationAstTransactionHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/** The location AST transactions of the owner's warehouses, listed through their home. Rolled back. */
public class LocationAstTransactionWaiterTest {

    @Test
    public void transactionsAreListedThroughTheHome() throws Exception {
        // The session owner is the seeded owner unit, the OWNER_ID given to both the warehouse and
        // its registration.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(997311)), TxMode.COMMIT,
                () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME) VALUES (997311, 'T997311', 'Test owner'), "
                    + "(997312, 'T997312', 'Test warehouse')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (997312, 997311, 'T997312', 'F')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID) VALUES (997312, 997311, 997311)",
                    "INSERT INTO LOC_AST_TX (LOC_AST_TX_ID, WAREH_ID, TX_QTY) VALUES (997311, 997312, 4)");
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            // An empty map passes no filter values; the result comes back through the holder
            // seeded with a TransientRecordSet.
            DocFixture.ok(m, WaiterFactory.getWaiter(LocationAstTransactionHome.class).list(new HashMap<String, Object>(),
                    rows, m));
            RecordSet listed = (RecordSet) rows.value;
            // One row, the single transaction seeded.
            assertEquals(1, listed.recordCount());
            // 'T997312' is both the warehouse unit's code and its number under the owner, and
            // LOC_AST_TX carries neither, so the value comes from the unit tables.
            assertEquals("T997312", listed.getRecord(0).getField("WAREH_NUM").getString());
            // Undoes the units, the warehouse and the transaction.
            TxUnit.setRollback();
            return null;
        });
    }
}
