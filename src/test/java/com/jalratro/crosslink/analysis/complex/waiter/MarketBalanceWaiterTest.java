/*
 * Seeds a warehouse, a product and one effective stock bill whose delivery note is a retail
 * delivery (DELIV_MODE and FSCL_DELIV_MODE 'RETL') of 4 units today. It then calls the
 * MarketBalanceHome waiter from WaiterFactory with warehouse and product levels, a base date of
 * yesterday and a product-code filter, and reads the single result row. DocFixture.ok checks the
 * call's result together with the message holder. The commit-mode session is undone by
 * TxUnit.setRollback before the lambda returns.
 */
package com.jalratro.crosslink.analysis.complex.waiter;

import com.jalratro.crosslink.analysis.complex.homeintf.MarketBalanceHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The market balance (MarketBalanceWaiter.list as its frame calls it, with the condition trees of its
 * filter panel, by warehouse and product): retail deliveries since the base date are the accumulated
 * retail quantity. Rolled back.
 */
public class MarketBalanceWaiterTest {

    @Test
    public void retailDeliveriesAreAccumulated() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // The warehouse shares id 992106 with the unit row, whose UNIT_NUM T992106 is the
            // WAREH_NUM the assertion expects.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992106, 'T992106', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992106, 1, 'T992106', 'F')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (992106, 1, 1, 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992106, 'T992106')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992106, 'T992106', 992106)",
                    "INSERT INTO STB (STB_NUM, UNIT_ID, WAREH_ID, FSCL_UNIT_ID, FSCL_DATE, EFFECTIVE, CANCELLED) VALUES "
                    + "('T992106', 1, 992106, 1, CURRENT_DATE, 'T', 'F')",
                    "INSERT INTO GDN (GDN_NUM, UNIT_ID, DELIV_MODE, FSCL_DELIV_MODE) VALUES ('T992106', 1, 'RETL', 'RETL')",
                    "INSERT INTO STB_DTL (STB_NUM, UNIT_ID, LINE_NUM, PROD_ID, QTY, VAL) VALUES ('T992106', 1, 1, 992106, 4, 80)");
            // The filter tree is an AND root with one PROD_CODE equality leaf, which keeps other
            // products out so that exactly one row is expected.
            ConditionTree filter = new ConditionTree(new ConditionJointNode("AND"));
            ConditionLeafNode product = new ConditionLeafNode("PROD_CODE", 22, "=");
            product.setString("T992106");
            filter.addChildLast(filter.getRoot(), product);
            HashMap<String, Object> conditions = new HashMap<String, Object>();
            // 'bound' is passed as an empty AND tree, so both keys are present while it adds no
            // restriction.
            conditions.put("bound", new ConditionTree(new ConditionJointNode("AND")));
            conditions.put("filter", filter);
            HashMap<String, Object> levels = new HashMap<String, Object>();
            levels.put("WAREHOUSE", "WAREHOUSE");
            levels.put("PRODUCT", "PRODUCT");
            HashMap<String, Object> dates = new HashMap<String, Object>();
            // FROM_DATE and BASE_DATE are a day back and TO_DATE a day ahead, so today's bill
            // falls inside both the period and the window since the base date.
            dates.put("FROM_DATE", new Date(System.currentTimeMillis() - 86400000L));
            dates.put("BASE_DATE", new Date(System.currentTimeMillis() - 86400000L));
            dates.put("TO_DATE", new Date(System.currentTimeMillis() + 86400000L));
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((MarketBalanceHome) WaiterFactory.getWaiter(MarketBalanceHome.class))
                    .list(1, levels, dates, conditions, rows, m));
            RecordSet set = (RecordSet) rows.value;
            assertEquals(1, set.recordCount());
            Record row = set.getRecord(0);
            // One product with one retail delivery of quantity 4 should give the single row an
            // AC_RT_QTY of 4.
            assertEquals("T992106 4", row.getField("WAREH_NUM").getString() + " " + row.getField("AC_RT_QTY").getInt());
            TxUnit.setRollback();
            return null;
        });
    }
}
