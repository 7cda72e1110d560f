/*
 * Runs the stock retention list on data that each test inserts itself: a unit, warehouse, product
 * class, product, stock on hand and an effective sale dispatch line. It then checks the sold
 * quantity, stock and retention days of that product's row. The first test also checks that list
 * returns false for the level PROD_CAT@0; the second passes each filter leaf in its own tree under
 * the "filter" key of the conditions map. levels() and period() build the grouping and date
 * arguments both tests share.
 */
package com.jalratro.crosslink.analysis.complex.waiter;

import com.jalratro.crosslink.analysis.complex.homeintf.StockRetentionHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.Record;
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
import static org.junit.Assert.assertFalse;

/**
 * The stock retention analysis (StockRetentionWaiter.list as its frame calls it, company scope,
 * by warehouse and product): stock on hand over the quantity sold in the period gives the days of
 * retention; a product category level of 0 is refused; a filter on the product class or the fiscal
 * unit lists the rows it names. Rolled back.
 */
public class StockRetentionWaiterTest {

    /**
     * 120 on hand against 40 sold is expected to give 3.00, which is 120 / 40.
     */
    @Test
    public void retentionIsStockOverSales() throws Exception {
        // The session runs as the SA user of HQ; setRollback at the end discards the inserted rows
        // even though the mode is COMMIT.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // The STB row is effective, not cancelled and dated CURRENT_DATE, so it falls inside
            // period(); it pairs with a GDN of the same number whose delivery mode is SELL, and
            // its detail line carries the 40 sold.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (990401, 'T990401', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (990401, 1, 'T990401', 'F')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (990401, 1, 1, 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (990401, 'T990401')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990401, 'T990401', 990401)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND) VALUES (990401, 990401, 120)",
                    "INSERT INTO STB (STB_NUM, UNIT_ID, WAREH_ID, FSCL_UNIT_ID, FSCL_DATE, EFFECTIVE, CANCELLED) "
                    + "VALUES ('T990401', 1, 990401, 1, CURRENT_DATE, 'T', 'F')",
                    "INSERT INTO GDN (GDN_NUM, UNIT_ID, FSCL_DELIV_MODE) VALUES ('T990401', 1, 'SELL')",
                    "INSERT INTO STB_DTL (STB_NUM, UNIT_ID, LINE_NUM, PROD_ID, QTY) VALUES ('T990401', 1, 1, 990401, 40)");
            StockRetentionHome analysis = WaiterFactory.getWaiter(StockRetentionHome.class);
            // list fills the empty record set held here and may put a message in m, which
            // DocFixture.ok receives together with the result.
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            HashMap<String, Object> conditions = new HashMap<String, Object>();
            DocFixture.ok(m, analysis.list(1, levels("PRODUCT"), period(), conditions, rows, m));
            // The whole result is searched, since other data can also appear; if no row has
            // PROD_ID 990401, row stays null and the assertion below fails.
            Record row = null;
            RecordSet set = (RecordSet) rows.value;
            for (int i = 0; i < set.recordCount(); i++) {
                if (set.getRecord(i).getField("PROD_ID").getNumber().intValue() == 990401) {
                    row = set.getRecord(i);
                }
            }
            // Joining the three fields into one string shows all of them on a mismatch; RTT_DAYS
            // is compared through its BigDecimal string, so the scale of 2 is part of what is
            // expected.
            assertEquals("40 120 3.00", row.getField("SL_QTY").getNumber().intValue() + " "
                    + row.getField("STK_ON_HAND").getNumber().intValue() + " " + row.getField("RTT_DAYS").getNumber());
            // Only the false return is checked; the rows are not looked at.
            assertFalse(analysis.list(1, levels("PROD_CAT@0"), period(), new HashMap<String, Object>(),
                    new VariantHolder<Object>(new TransientRecordSet()), m));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void filterOnProductClassOrFiscalUnit() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Fiscal unit 996301, code T996301, exists only in SYS_UNIT; both the warehouse and
            // the STB point to it, which is what the FSCL_UNIT_CODE filter matches.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (996300, 'T996300', 'A')",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (996301, 'T996301', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (996300, 1, 'T996300', 'F')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (996300, 1, 996301, 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (996300, 'T996300')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (996300, 'T996300', 996300)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND) VALUES (996300, 996300, 90)",
                    "INSERT INTO STB (STB_NUM, UNIT_ID, WAREH_ID, FSCL_UNIT_ID, FSCL_DATE, EFFECTIVE, CANCELLED) "
                    + "VALUES ('T996300', 1, 996300, 996301, CURRENT_DATE, 'T', 'F')",
                    "INSERT INTO GDN (GDN_NUM, UNIT_ID, FSCL_DELIV_MODE) VALUES ('T996300', 1, 'SELL')",
                    "INSERT INTO STB_DTL (STB_NUM, UNIT_ID, LINE_NUM, PROD_ID, QTY) VALUES ('T996300', 1, 1, 996300, 30)");
            StockRetentionHome analysis = WaiterFactory.getWaiter(StockRetentionHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            ConditionLeafNode cls = new ConditionLeafNode("PROD_CLS_ID", RecordFieldFormat.NUMBER, "=");
            cls.setNumber(new BigDecimal(996300));
            ConditionLeafNode fiscal = new ConditionLeafNode("FSCL_UNIT_CODE", RecordFieldFormat.STRING, "=");
            fiscal.setString("T996301");
            // Each leaf is tried alone under its own AND root, with a fresh conditions map and
            // record set.
            for (ConditionLeafNode leaf : new ConditionLeafNode[] { cls, fiscal }) {
                ConditionTree filter = new ConditionTree();
                filter.setRoot(new ConditionJointNode("AND"));
                filter.addChildLast(filter.getRoot(), leaf);
                HashMap<String, Object> conditions = new HashMap<String, Object>();
                conditions.put("filter", filter);
                VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
                DocFixture.ok(m, analysis.list(1, levels("PRODUCT"), period(), conditions, rows, m));
                RecordSet set = (RecordSet) rows.value;
                // Exactly one row must pass, so each filter must exclude all other data; the leaf
                // name as message tells which filter failed.
                assertEquals(leaf.name, 1, set.recordCount());
                Record row = set.getRecord(0);
                // 90 on hand over 30 sold gives 3.00.
                assertEquals(leaf.name, "996300 30 90 3.00", row.getField("PROD_ID").getNumber().intValue() + " "
                        + row.getField("SL_QTY").getNumber().intValue() + " "
                        + row.getField("STK_ON_HAND").getNumber().intValue() + " " + row.getField("RTT_DAYS").getNumber());
            }
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * The warehouse level is fixed; the caller chooses the product level.
     */
    private static HashMap<String, Object> levels(String product) {
        HashMap<String, Object> levels = new HashMap<String, Object>();
        levels.put("WAREHOUSE", "WAREHOUSE");
        levels.put("PRODUCT", product);
        return levels;
    }

    private static HashMap<String, Object> period() {
        HashMap<String, Object> period = new HashMap<String, Object>();
        // One day before and one day after now, so the STB dated CURRENT_DATE lies inside the
        // period.
        period.put("FROM_DATE", new Date(System.currentTimeMillis() - 86400000L));
        period.put("TO_DATE", new Date(System.currentTimeMillis() + 86400000L));
        return period;
    }
}
