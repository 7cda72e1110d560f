/*
 * Seeds one supply and one demand, each with 10 units, 10 expected to bind and none bound. It then
 * calls the binding service's bind and unbind and compares a five-part state string after each
 * call. binding builds the request record, and state reads both rows plus the SD_BND quantity. The
 * message holder is shared across calls, and rollback is set at the end.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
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
 * Binding a supply to a demand (SdBindingWaiter.bind and unbind as the match frame calls them):
 * the bound quantity moves from expected to bound on both sides and is kept as a binding;
 * unbinding gives it back and leaves no binding; binding more than the supply expects is refused.
 * Rolled back.
 */
public class SdBindingWaiterTest {

    @Test
    public void supplyIsBoundToDemand() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SUP (UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM, PROD_ID, SUP_QTY, EXPD_BND_QTY, BND_QTY) "
                    + "VALUES (1, 'PUC', 'T992501', 992501, 10, 10, 0)",
                    "INSERT INTO DMD (UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_ID, DMD_QTY, EXPD_BND_QTY, BND_QTY) "
                    + "VALUES (1, 'SLC', 'T992501', 992501, 10, 10, 0)");
            SdBindingHome bindings = WaiterFactory.getWaiter(SdBindingHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // Binding 4 moves 4 from expected to bound on both sides (10 − 4 = 6), and SD_BND
            // holds 4, hence '6 4 6 4 4'.
            DocFixture.ok(m, bindings.bind(binding(4), m));
            assertEquals("6 4 6 4 4", state());
            // Unbinding the same 4 restores 10 and 0 on both sides, and the '-' shows no SD_BND
            // row is left.
            DocFixture.ok(m, bindings.unbind(binding(4), m));
            assertEquals("10 0 10 0 -", state());
            // 12 exceeds the supply's 10 expected units, so bind returns false.
            assertFalse(bindings.bind(binding(12), m));
            TxUnit.setRollback();
            return null;
        });
    }

    private static Object binding(int qty) throws Exception {
        // Sql.load turns a one-row SELECT of literal columns into the request record. Only QTY is
        // a parameter, passed as a BigDecimal.
        return Sql.load(null, "SELECT 'PUC' AS SUP_DOC_TYPE, 'T992501' AS SUP_DOC_NUM, 'SLC' AS DMD_DOC_TYPE, 'T992501' AS "
                + "DMD_DOC_NUM, 992501 AS PROD_ID, :QTY AS QTY", "QTY", new BigDecimal(qty));
    }

    private static String state() throws Exception {
        // S and D are single rows joined without a condition. The scalar subquery keys only on
        // unit 1 and the supply number, so it expects at most one SD_BND row. COALESCE yields '-'
        // when there is none.
        return Sql.string("SELECT CONCAT(ROUND(S.EXPD_BND_QTY), ' ', ROUND(S.BND_QTY), ' ', ROUND(D.EXPD_BND_QTY), ' ', "
                + "ROUND(D.BND_QTY), ' ', COALESCE((SELECT ROUND(QTY) FROM SD_BND WHERE UNIT_ID = 1 AND SUP_DOC_NUM = "
                + "'T992501'), '-')) FROM SUP S, DMD D WHERE S.UNIT_ID = 1 AND S.SUP_DOC_NUM = 'T992501' AND D.UNIT_ID = 1 "
                + "AND D.DMD_DOC_NUM = 'T992501'");
    }
}
