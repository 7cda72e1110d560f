/*
 * Each test seeds its own unit, warehouse, product and effective stock bills dated today. Each
 * bill is tied by number to a receipt (GRN) or a delivery (GDN), whose mode sets its role. The
 * test then calls the PurchaseSaleBalanceHome waiter with a period from yesterday to tomorrow and
 * checks the figures for the seeded product. The first test passes no conditions and checks the
 * quantities and the ratio; the second filters by fiscal unit code, with the warehouse level set
 * to FISCAL_UNIT. Both run in a commit-mode session that TxUnit.setRollback undoes.
 */
package com.jalratro.crosslink.analysis.complex.waiter;

import com.jalratro.crosslink.analysis.complex.homeintf.PurchaseSaleBalanceHome;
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
 * The purchase-sales balance (PurchaseSaleBalanceWaiter.list as its frame calls it, company scope,
 * by warehouse and product): purchases received over sales delivered less sales returned give the
 * purchase-sales ratio. Rolled back.
 */
public class PurchaseSaleBalanceWaiterTest {

    @Test
    public void ratioIsPurchasesOverNetSales() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // There are three bills on warehouse 990402: T990402 is a purchase receipt of 30,
            // T990403 a sale delivery of 20 and T990404 a sales-return receipt of 5. The bill
            // number links each STB row to its GRN or GDN row.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (990402, 'T990402', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (990402, 1, 'T990402', 'F')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (990402, 1, 1, 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (990402, 'T990402')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990402, 'T990402', 990402)",
                    "INSERT INTO STB (STB_NUM, UNIT_ID, WAREH_ID, FSCL_UNIT_ID, FSCL_DATE, EFFECTIVE, CANCELLED) VALUES "
                    + "('T990402', 1, 990402, 1, CURRENT_DATE, 'T', 'F'), ('T990403', 1, 990402, 1, CURRENT_DATE, 'T', 'F'), "
                    + "('T990404', 1, 990402, 1, CURRENT_DATE, 'T', 'F')",
                    "INSERT INTO GRN (GRN_NUM, UNIT_ID, RCV_MODE) VALUES ('T990402', 1, 'PURC'), ('T990404', 1, 'SLRT')",
                    "INSERT INTO GDN (GDN_NUM, UNIT_ID, DELIV_MODE) VALUES ('T990403', 1, 'SELL')",
                    "INSERT INTO STB_DTL (STB_NUM, UNIT_ID, LINE_NUM, PROD_ID, QTY, VAL) VALUES ('T990402', 1, 1, 990402, 30, 300), "
                    + "('T990403', 1, 1, 990402, 20, 400), ('T990404', 1, 1, 990402, 5, 100)");
            PurchaseSaleBalanceHome analysis = WaiterFactory.getWaiter(PurchaseSaleBalanceHome.class);
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            HashMap<String, Object> levels = new HashMap<String, Object>();
            levels.put("WAREHOUSE", "WAREHOUSE");
            levels.put("PRODUCT", "PRODUCT");
            HashMap<String, Object> period = new HashMap<String, Object>();
            period.put("FROM_DATE", new Date(System.currentTimeMillis() - 86400000L));
            period.put("TO_DATE", new Date(System.currentTimeMillis() + 86400000L));
            // No conditions are passed, so other data in the database can come back as well; the
            // loop below picks the seeded product's row by PROD_ID.
            DocFixture.ok(m, analysis.list(1, levels, period, new HashMap<String, Object>(), rows, m));
            RecordSet set = (RecordSet) rows.value;
            Record row = null;
            // If several rows match, the last one wins; if none match, row stays null and the
            // assertion below fails with a NullPointerException.
            for (int i = 0; i < set.recordCount(); i++) {
                if (set.getRecord(i).getField("PROD_ID").getNumber().intValue() == 990402) {
                    row = set.getRecord(i);
                }
            }
            // Worked numbers: PU_QTY is 30 from the purchase, SL_QTY is 20 - 5 = 15 after the
            // return, and PS_QTY_RT is 30 / 15 = 2. The ratio shows as 2.0 after HALF_UP rounding
            // to one decimal, so the check does not depend on the ratio's stored scale.
            assertEquals("30 15 2.0", row.getField("PU_QTY").getNumber().intValue() + " " + row.getField("SL_QTY").getNumber()
                    .intValue() + " " + row.getField("PS_QTY_RT").getNumber().setScale(1, java.math.RoundingMode.HALF_UP));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void filterByFiscalUnitCode() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Here the stock bill's FSCL_UNIT_ID is the new unit 990405 rather than 1, so only
            // this bill carries fiscal unit code T990405.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (990405, 'T990405', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (990405, 1, 'T990405', 'F')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (990405, 1, 1, 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (990405, 'T990405')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990405, 'T990405', 990405)",
                    "INSERT INTO STB (STB_NUM, UNIT_ID, WAREH_ID, FSCL_UNIT_ID, FSCL_DATE, EFFECTIVE, CANCELLED) VALUES "
                    + "('T990405', 1, 990405, 990405, CURRENT_DATE, 'T', 'F')",
                    "INSERT INTO GRN (GRN_NUM, UNIT_ID, RCV_MODE) VALUES ('T990405', 1, 'PURC')",
                    "INSERT INTO STB_DTL (STB_NUM, UNIT_ID, LINE_NUM, PROD_ID, QTY, VAL) VALUES ('T990405', 1, 1, 990405, 7, 70)");
            ConditionTree filter = new ConditionTree(new ConditionJointNode("AND"));
            ConditionLeafNode unit = new ConditionLeafNode("FSCL_UNIT_CODE", 22, "=");
            unit.setString("T990405");
            filter.addChildLast(filter.getRoot(), unit);
            HashMap<String, Object> conditions = new HashMap<String, Object>();
            conditions.put("filter", filter);
            HashMap<String, Object> levels = new HashMap<String, Object>();
            // The warehouse level is given as FISCAL_UNIT; the assertion expects the rows to carry
            // FSCL_UNIT_CODE, the same column the filter leaf tests.
            levels.put("WAREHOUSE", "FISCAL_UNIT");
            levels.put("PRODUCT", "PRODUCT");
            HashMap<String, Object> period = new HashMap<String, Object>();
            period.put("FROM_DATE", new Date(System.currentTimeMillis() - 86400000L));
            period.put("TO_DATE", new Date(System.currentTimeMillis() + 86400000L));
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((PurchaseSaleBalanceHome) WaiterFactory.getWaiter(PurchaseSaleBalanceHome.class))
                    .list(1, levels, period, conditions, rows, m));
            RecordSet set = (RecordSet) rows.value;
            // Expected is one row, for fiscal unit T990405, with the 7 units of the single
            // purchase receipt as PU_QTY.
            assertEquals("1 T990405 7", set.recordCount() + " " + set.getRecord(0).getField("FSCL_UNIT_CODE").getString() + " "
                    + set.getRecord(0).getField("PU_QTY").getNumber().intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
