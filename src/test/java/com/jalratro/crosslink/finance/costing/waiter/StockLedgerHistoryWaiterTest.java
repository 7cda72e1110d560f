/*
 * Seeds one product, one stock ledger row and one unit cost row for the same unit, year and
 * period, then lists the ledger history through the waiter as an SA session on the HQ owner. From
 * the returned record set it picks the row of that year and checks its received quantity and
 * closing cost. Everything runs in one COMMIT-mode transaction that the lambda marks for rollback
 * before returning, so the seed rows never stay in the database.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockLedgerHistoryHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The stock cost ledger history (StockLedgerHistoryWaiter.list as its screen asks it, by warehouse
 * owner): a period's received stock is listed with its closing cost from the period's unit cost.
 * Rolled back.
 */
public class StockLedgerHistoryWaiterTest {

    @Test
    public void periodStockIsListedWithItsCost() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The product's class id equals its own id, and the cost row uses that class id. The
            // ledger row ends with 10 in stock and the cost row's final unit cost is 5, so the
            // asserted closing cost is 10 × 5 = 50.
            DocFixture.sql("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992102, 'T992102', 992102)",
                    "INSERT INTO STK_LEDG_H (UNIT_ID, FSCL_YEAR, FSCL_PERD, WAREH_ID, PROD_ID, INIT_STK, RCV_QTY, RCV_VAL, "
                    + "DELIV_QTY, DELIV_VAL, FNL_STK) VALUES (1, 2097, 1, 1, 992102, 0, 10, 50, 0, 0, 10)",
                    "INSERT INTO STK_COST_H (UNIT_ID, FSCL_YEAR, FSCL_PERD, COST_GRP_ID, PROD_CLS_ID, INIT_UNIT_COST, "
                    + "FNL_UNIT_COST, INIT_PG_VAL, FNL_PG_VAL, ADJ_VAL) VALUES (1, 2097, 1, 0, 992102, 0, 5, 0, 0, 0)");
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("WAREHOUSE", "WAREH_OWNER");
            criteria.put("PRODUCT", "");
            // The holder starts with an empty TransientRecordSet for list to fill, and it is read
            // back below as a RecordSet.
            VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((StockLedgerHistoryHome) WaiterFactory.getWaiter(StockLedgerHistoryHome.class))
                    .list(criteria, null, result, m));
            RecordSet rs = (RecordSet) result.value;
            Record period = null;
            // Only the seeded year is wanted. If several rows match, the last one wins; if none
            // does, period stays null and the assertions fail with a NullPointerException.
            for (int i = 0; i < rs.recordCount(); i++) {
                if (rs.getRecord(i).getField("FSCL_YEAR").getInt() == 2097) {
                    period = rs.getRecord(i);
                }
            }
            assertEquals(10, period.getField("RCV_QTY").getInt());
            assertEquals(50, period.getField("FNL_COST").getInt());
            // Marks the COMMIT-mode transaction for rollback, so the product, ledger and cost rows
            // inserted above are discarded.
            TxUnit.setRollback();
            return null;
        });
    }
}
