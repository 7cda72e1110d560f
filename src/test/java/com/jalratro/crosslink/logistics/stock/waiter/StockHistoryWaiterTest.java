/*
 * Calls the stock history waiter's list with both grouping entries blank and reads the total each
 * time. The first call comes before any stock exists for the session's owner, the second after
 * seeding a warehouse of that owner with stock. All inserts are rolled back.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.StockHistoryHome;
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
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The warehouse stock history with the blank grouping entries of its screen (neither by warehouse nor
 * by product): one total row, none while the owner has no stock (the row of nulls the waiter drops),
 * its stock once there is some. Rolled back.
 */
public class StockHistoryWaiterTest {

    @Test
    public void totalWithoutGroupingIsListed() throws Exception {
        // Owner 991602 is set in the session before any of its rows exist, so the first list runs
        // for an owner with nothing seeded.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(991602)), TxMode.COMMIT,
                () -> {
            HashMap<String, String> groupBy = new HashMap<String, String>();
            groupBy.put("WAREHOUSE", "");
            groupBy.put("PRODUCT", "");
            // With no stock the list returns no record at all.
            assertEquals(0, total(groupBy).recordCount());
            // Warehouse 991603 belongs to owner 991602 through WAREH.OWNER_ID and SYS_UNIT_OWNER,
            // and holds 5 of the one product.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME) VALUES (991602, 'T991602', 'Test owner'), "
                    + "(991603, 'T991603', 'Test warehouse')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (991603, 991602, 'T991603', 'F')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID) VALUES (991603, 991602, 991602)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991602, 'T991602', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991602, 'T991602', 991602)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND) VALUES (991603, 991602, 5)");
            // The single total row carries the 5 on hand.
            assertEquals(5, total(groupBy).getRecord(0).getField("STK_ON_HAND").getNumber().intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * Runs list with FSCL_DATE and today's date and returns the record set it leaves in the
     * holder. The holder starts with an empty TransientRecordSet, and the 1 and the empty map are
     * passed as they stand.
     */
    private static RecordSet total(HashMap<String, String> groupBy) throws Exception {
        VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> m = new VariantHolder<String>();
        DocFixture.ok(m, WaiterFactory.getWaiter(StockHistoryHome.class).list("FSCL_DATE", new Date(), 1, groupBy,
                new HashMap<String, Object>(), rows, m));
        return (RecordSet) rows.value;
    }
}
