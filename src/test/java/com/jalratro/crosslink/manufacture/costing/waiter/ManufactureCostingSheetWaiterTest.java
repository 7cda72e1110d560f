/*
 * Seeds orders, lines, tally notes and costing sheets, then confirms sheets through the costing
 * sheet waiter and reads the stored totals back with SQL. The first test costs the sheet of the CL
 * order and expects the sheet of the CK order to be refused. The second costs material from a bill
 * of materials and stock costs. Both run as SA for HQ and are rolled back.
 */
package com.jalratro.crosslink.manufacture.costing.waiter;

import com.jalratro.crosslink.manufacture.costing.homeintf.ManufactureCostingSheetHome;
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
 * Confirming a manufacture costing sheet (ManufactureCostingSheetWaiter.confirm as its frame calls
 * it) costs the product class of a closed manufacture order: piece work of its effective tally
 * notes plus the apportioned cost, over the quantity received less reworked (no material cost
 * where the sheet names no source); a sheet of an order not yet closed is refused. Rolled back.
 */
public class ManufactureCostingSheetWaiterTest {

    @Test
    public void costOfAClosedOrder() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // For T991303 the quantity is 10 received less 2 reworked, giving 8. Piece work is the
            // tally total of 40, and the apportioned cost is 25. The sheet's MTRL_COST_SRC is
            // NULL, so no material cost is added.
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991303, 'T991303')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991303, 'T991303', 991303)",
                    "INSERT INTO MFO (UNIT_ID, MFO_NUM, PROGRESS, EFFECTIVE, CANCELLED, SUSPENDED) VALUES "
                    + "(1, 'T991303', 'CL', 'T', 'F', 'F'), (1, 'T991304', 'CK', 'T', 'F', 'F')",
                    "INSERT INTO MFO_DTL (UNIT_ID, MFO_NUM, LINE_NUM, PROD_ID, RCV_QTY, RWK_QTY) VALUES "
                    + "(1, 'T991303', 1, 991303, 10, 2), (1, 'T991304', 1, 991303, 10, 0)",
                    "INSERT INTO TLN (UNIT_ID, TLN_NUM, MFO_NUM, PROD_CLS_ID, TTL_VAL, EFFECTIVE, CANCELLED) VALUES "
                    + "(1, 'T991303', 'T991303', 991303, 40, 'T', 'F')",
                    "INSERT INTO MCS (UNIT_ID, MCS_NUM, MFO_NUM, PROD_CLS_ID, MTRL_COST_SRC, TTL_APP_COST, PROGRESS, SUSPENDED, "
                    + "CANCELLED) VALUES (1, 'T991303', 'T991303', 991303, NULL, 25, 'PG', 'F', 'F'), "
                    + "(1, 'T991304', 'T991304', 991303, 'N', 24, 'PG', 'F', 'F')");
            ManufactureCostingSheetHome sheets = WaiterFactory.getWaiter(ManufactureCostingSheetHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, sheets.confirm(new Object[] {BigDecimal.ONE, "T991303"}, null, m));
            // "40 65 8 8.125 CN" traces as follows: piece work 40, total 40 + 25 = 65, quantity 8,
            // unit cost 65 / 8 = 8.125 to three places, and PROGRESS moved from PG to CN.
            assertEquals("40 65 8 8.125 CN", Sql.string("SELECT CONCAT(ROUND(TTL_PW_COST), ' ', ROUND(TTL_COST), ' ', "
                    + "ROUND(TTL_QTY), ' ', ROUND(UNIT_COST, 3), ' ', PROGRESS) FROM MCS WHERE UNIT_ID = 1 AND MCS_NUM = 'T991303'"));
            // The sheet for T991304 belongs to the order with PROGRESS CK, and confirm returns
            // false for it.
            assertFalse(sheets.confirm(new Object[] {BigDecimal.ONE, "T991304"}, null, m));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void materialCostFromTheBillOfMaterials() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // The bill 991306 for product 991306 has one line: material 991307 with a component
            // quantity of 2. The material's stock cost is 3, and the product's own stock cost is
            // 100.
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991306, 'T991306'), (991307, 'T991307')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991306, 'T991306', 991306), (991307, 'T991307', 991307)",
                    "INSERT INTO PROD_BOM (UNIT_ID, BOM_ID, PROD_ID, PROD_CLS_ID, PROD_CAT_ID) VALUES (1, 991306, 991306, 991306, 'T')",
                    "INSERT INTO BOM (UNIT_ID, BOM_ID, BOM_NUM) VALUES (1, 991306, 'T991306')",
                    "INSERT INTO BOM_CALC (UNIT_ID, BOM_ID, LINE_NUM, MTRL_ID, COMP_QTY) VALUES (1, 991306, 1, 991307, 2)",
                    "INSERT INTO STK_COST (PROD_CLS_ID, UNIT_ID, COST_GRP_ID, UNIT_COST) VALUES (991306, 1, 0, 100), (991307, 1, 0, 3)",
                    "INSERT INTO MFO (UNIT_ID, MFO_NUM, PROGRESS, EFFECTIVE, CANCELLED, SUSPENDED) VALUES (1, 'T991306', 'CL', 'T', 'F', 'F')",
                    "INSERT INTO MFO_DTL (UNIT_ID, MFO_NUM, LINE_NUM, PROD_ID, RCV_QTY, RWK_QTY) VALUES (1, 'T991306', 1, 991306, 10, 0)",
                    "INSERT INTO MCS (UNIT_ID, MCS_NUM, MFO_NUM, PROD_CLS_ID, MTRL_COST_SRC, TTL_APP_COST, PROGRESS, SUSPENDED, "
                    + "CANCELLED) VALUES (1, 'T991306', 'T991306', 991306, 'B', 0, 'PG', 'F', 'F')");
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(ManufactureCostingSheetHome.class).confirm(new Object[] {BigDecimal.ONE, "T991306"}, null, m));
            // A material cost of 6 equals 2 × 3. The product's own cost of 100 is not part of it.
            assertEquals("6", Sql.string("SELECT ROUND(TTL_MTRL_COST) FROM MCS WHERE UNIT_ID = 1 AND MCS_NUM = 'T991306'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
