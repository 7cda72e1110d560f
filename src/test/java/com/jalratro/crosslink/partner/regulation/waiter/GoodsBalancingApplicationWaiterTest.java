/*
 * Calls the goods balancing application waiter's allocate inside a server session and checks
 * GBA_DTL_ALLOC by SQL. Two applications are inserted, each with one line of 5 units of product
 * 991501, so the accepted case and the refused case never touch the same rows. setRollback undoes
 * all of it at the end.
 */
package com.jalratro.crosslink.partner.regulation.waiter;

import com.jalratro.crosslink.partner.regulation.homeintf.GoodsBalancingApplicationHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.Record;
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
 * Allocating a goods balancing application to the return orders it balances
 * (GoodsBalancingApplicationWaiter.allocate): matches of the same order and product add up into
 * one allocation; an allocation that does not cover the application's quantity is refused.
 * Rolled back.
 */
public class GoodsBalancingApplicationWaiterTest {

    @Test
    public void allocationCoversTheApplication() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO GBA (GBA_NUM, RIQ_BND, ROQ_BND, BXI_ENABLED) VALUES ('T991501', 'F', 'T', 'F'), "
                    + "('T991502', 'F', 'T', 'F')",
                    "INSERT INTO GBA_DTL (GBA_NUM, LINE_NUM, PROD_ID, QTY) VALUES ('T991501', 1, 991501, 5), ('T991502', 1, 991501, 5)");
            GoodsBalancingApplicationHome applications = WaiterFactory.getWaiter(GoodsBalancingApplicationHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // Matches of 2 and 3 for the same order T991509 and product sum to 5, the line's QTY.
            DocFixture.ok(m, applications.allocate("T991501", matches(2, 3), m));
            // GROUP_CONCAT returning just "5" proves there is a single allocation row holding the
            // sum, not two rows of 2 and 3.
            assertEquals("5", Sql.string("SELECT GROUP_CONCAT(ROUND(QTY)) FROM GBA_DTL_ALLOC WHERE GBA_NUM = 'T991501' AND "
                    + "DOC_TYPE = 'ROQ' AND DOC_NUM = 'T991509' AND DOC_UNIT_ID = 1"));
            // 1 + 3 = 4 falls short of 5, so allocate returns false.
            assertFalse(applications.allocate("T991502", matches(1, 3), m));
            TxUnit.setRollback();
            return null;
        });
    }

    private static Record[] matches(int first, int second) throws Exception {
        // Two literal rows joined by UNION ALL that differ only in QTY_MATCH, bound through the
        // named parameters A and B.
        RecordSet set = Sql.load(null, "SELECT 1 AS SRC_UNIT_ID, 'T991509' AS ROQ_NUM, 991501 AS PROD_ID, :A AS QTY_MATCH "
                + "UNION ALL SELECT 1, 'T991509', 991501, :B", "A", first, "B", second);
        return new Record[] {set.getRecord(0), set.getRecord(1)};
    }
}
