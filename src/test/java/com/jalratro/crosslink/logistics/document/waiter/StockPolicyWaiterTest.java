/*
 * Runs the stock policy waiter on a hand-built record set of limits, inside a server session as
 * SA. It then reads the stored limits back with Sql and rolls the transaction back. Two classes
 * with one product each are seeded, so each limit row maps to exactly one product row, which the
 * queries find by PROD_ID.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.StockPolicyHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Stock Policy sets the limits of a warehouse's products (StockPolicyWaiter.execute, scope single unit):
 * a class whose best stock is left empty gets none, not the one of the class before it. Rolled back.
 */
public class StockPolicyWaiterTest {

    @Test
    public void emptyLimitIsNotTakenFromThePreviousClass() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (996101, 'T996101', 'T'), "
                    + "(996102, 'T996102', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (996101, 'T996101', 996101), "
                    + "(996102, 'T996102', 996102)");
            // The format names its fields with their table, while DocFixture.row and the queries
            // below refer to them by the bare column name.
            RecordFormat format = new RecordFormat("@");
            for (String field : new String[] {"WAREH_STK_LMT.WAREH_ID", "PROD_CLS.PROD_CLS_ID", "WAREH_STK_LMT.MIN_STK",
                    "WAREH_STK_LMT.MAX_STK", "WAREH_STK_LMT.BEST_STK"}) {
                format.appendField(new RecordFieldFormat(field));
            }
            RecordSet limits = new RecordSet(format);
            DocFixture.row(limits, "WAREH_ID", 996001, "PROD_CLS_ID", 996101, "MIN_STK", 1, "MAX_STK", 9, "BEST_STK", 5);
            // The second row leaves BEST_STK unset, while the row before it carries 5; that 5 must
            // not reach product 996102.
            DocFixture.row(limits, "WAREH_ID", 996001, "PROD_CLS_ID", 996102, "MIN_STK", 2, "MAX_STK", 8);
            HashMap<String, Object> scope = new HashMap<String, Object>();
            scope.put("MODE", "WH");
            scope.put("SCOPE", "LU");
            scope.put("BY_SAT", Boolean.FALSE);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(StockPolicyHome.class).execute(scope, limits, m));
            // MAX_STK 8 shows that the second class's row was stored, so the null BEST_STK checked
            // next is read from a real row.
            assertEquals(8, Sql.number("SELECT MAX_STK FROM WAREH_STK_LMT WHERE PROD_ID = 996102").intValue());
            assertNull(Sql.number("SELECT BEST_STK FROM WAREH_STK_LMT WHERE PROD_ID = 996102"));
            TxUnit.setRollback();
            return null;
        });
    }
}
