/*
 * Seeds a product class, a product and an order with PROGRESS CL with one finished line. It also
 * adds an effective tally note and a costing sheet for that order. The sheet is confirmed and then
 * checked through its waiter, which must happen before the margin waiter is listed. The listing is
 * filtered to that order number and must return one row whose planned, actual and difference unit
 * costs are 10, 8 and 2. Everything is rolled back.
 */
package com.jalratro.crosslink.manufacture.costing.waiter;

import com.jalratro.crosslink.manufacture.costing.homeintf.ManufactureCostingMarginHome;
import com.jalratro.crosslink.manufacture.costing.homeintf.ManufactureCostingSheetHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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

/**
 * The manufacture costing margin (ManufactureCostingMarginWaiter.list as its frame calls it) sets
 * the planned unit cost of a closed order (finished value over finished quantity) against the unit
 * cost of its checked costing sheet. Rolled back.
 */
public class ManufactureCostingMarginWaiterTest {

    @Test
    public void plannedAgainstCheckedCost() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // The planned cost comes from the order line: finished value 100 over finished
            // quantity 10 gives 10. The sheet's cost uses the tally value of 40 and the
            // apportioned cost of 40 over the 10 received, with none reworked.
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991305, 'T991305')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991305, 'T991305', 991305)",
                    "INSERT INTO MFO (UNIT_ID, MFO_NUM, PROGRESS, EFFECTIVE, CANCELLED, SUSPENDED) VALUES "
                    + "(1, 'T991305', 'CL', 'T', 'F', 'F')",
                    "INSERT INTO MFO_DTL (UNIT_ID, MFO_NUM, LINE_NUM, PROD_ID, FIN_QTY, FIN_VAL, RCV_QTY, RWK_QTY) VALUES "
                    + "(1, 'T991305', 1, 991305, 10, 100, 10, 0)",
                    "INSERT INTO TLN (UNIT_ID, TLN_NUM, MFO_NUM, PROD_CLS_ID, TTL_VAL, EFFECTIVE, CANCELLED) VALUES "
                    + "(1, 'T991305', 'T991305', 991305, 40, 'T', 'F')",
                    "INSERT INTO MCS (UNIT_ID, MCS_NUM, MFO_NUM, PROD_CLS_ID, MTRL_COST_SRC, TTL_APP_COST, PROGRESS, SUSPENDED, "
                    + "CANCELLED, EFFECTIVE) VALUES (1, 'T991305', 'T991305', 991305, 'N', 40, 'PG', 'F', 'F', 'F')");
            ManufactureCostingSheetHome sheets = WaiterFactory.getWaiter(ManufactureCostingSheetHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // The sheet key is the unit id 1 followed by the sheet number. The same key is passed
            // to both confirm and check.
            Object sheet = new Object[] {BigDecimal.ONE, "T991305"};
            DocFixture.ok(m, sheets.confirm(sheet, null, m));
            DocFixture.ok(m, sheets.check(sheet, null, m));

            ConditionTree filter = new ConditionTree();
            filter.setRoot(new ConditionJointNode("AND"));
            // The filter is a tree with an AND root and one equality leaf on MFO_NUM, passed to
            // list under the key "filter".
            ConditionLeafNode order = new ConditionLeafNode("MFO_NUM", 22, "=");
            order.setString("T991305");
            filter.addChildLast(filter.getRoot(), order);
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("filter", filter);
            VariantHolder<Object> margin = new VariantHolder<Object>(new TransientRecordSet());
            DocFixture.ok(m, WaiterFactory.getWaiter(ManufactureCostingMarginHome.class).list(criteria, margin, m));
            RecordSet rows = (RecordSet) margin.value;
            assertEquals(1, rows.recordCount());
            // stripTrailingZeros with toPlainString turns a stored 10.000 into "10", so scale does
            // not affect the comparison. The values 10, 8 and 2 are planned 100/10, actual (40 +
            // 40)/10, and their difference.
            assertEquals("10 8 2", rows.getRecord(0).getField("PLND_UNIT_COST").getNumber().stripTrailingZeros().toPlainString()
                    + " " + rows.getRecord(0).getField("ACT_UNIT_COST").getNumber().stripTrailingZeros().toPlainString()
                    + " " + rows.getRecord(0).getField("DIFF_UNIT_COST").getNumber().stripTrailingZeros().toPlainString());
            TxUnit.setRollback();
            return null;
        });
    }
}
