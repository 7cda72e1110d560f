/*
 * Adds a requisition against a fixture warehouse and product, confirms and checks it. It then
 * reads the delivery task, the warehouse's booked quantity, the demand row and the unit's supply
 * stock. A supply-demand policy is set on company 1 with default supply mode S for MRQ documents,
 * and unit 1 holds 10 in supply stock. All fixture rows, the company update included, live in the
 * one session transaction that is rolled back at the end.
 */
package com.jalratro.crosslink.material.selfsupply.waiter;

import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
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
 * A material requisition goes add -> confirm -> check (MaterialRequisitionWaiter as its frame
 * calls it): once checked the delivering warehouse books the requisitioned materials and gets a
 * delivery task for them, and under a supply-demand policy supplying requisitions from stock the
 * demand is registered and met from the unit's supply stock; it cannot be checked again, and
 * unchecking gives the supply stock back. Rolled back.
 */
public class MaterialRequisitionWaiterTest {

    @Test
    public void checkedRequisitionAwaitsDelivery() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The warehouse and the product class both have STK_ADOPTED on, and the warehouse's
            // delivery mode is MTAP with AUTO_EXEC off.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991401, 'T991401', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991401, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (991401, 'MTAP', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991401, 'T991401', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991401, 'T991401', 991401)",
                    "INSERT INTO SD_PLCY (SD_PLCY_ID) VALUES ('T991401')", "UPDATE COMPANY SET SD_PLCY_ID = 'T991401' WHERE COMPANY_ID = 1",
                    "INSERT INTO DMD_DEF (SD_PLCY_ID, DOC_TYPE, DFLT_SUP_MODE) VALUES ('T991401', 'MRQ', 'S')",
                    "INSERT INTO SD_STK (UNIT_ID, PROD_ID, QTY) VALUES (1, 991401, 10)");
            MaterialRequisitionHome requisitions = WaiterFactory.getWaiter(MaterialRequisitionHome.class);
            RecordSet[] mrq = DocFixture.structure(requisitions, 2);
            DocFixture.row(mrq[0], "DELIV_WAREH_ID", 991401, "RCV_UNIT_ID", 1);
            DocFixture.row(mrq[1], "LINE_NUM", 1, "PROD_ID", 991401, "QTY", 7, "UNIT_PRICE", 2, "VAL", 14);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // Both key elements start null; element 1 of the returned key is the requisition
            // number used by the queries below.
            DocFixture.ok(m, requisitions.add(new Object[] {null, null}, DocFixture.deltas(mrq), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, requisitions.confirm(key.value, null, m));
            DocFixture.ok(m, requisitions.check(key.value, null, m));
            // The task total equals the one line's quantity, 7.
            assertEquals(7, Sql.number("SELECT TTL_QTY FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'MRQ' AND TASK_DOC_NUM = :N",
                    "N", ((Object[]) key.value)[1]).intValue());
            assertEquals(7, Sql.number("SELECT QTY_BKD FROM WAREH_STK WHERE WAREH_ID = 991401 AND PROD_ID = 991401").intValue());
            // The demand is expected to be met from stock for all 7 and closed.
            assertEquals("7T", Sql.string("SELECT CONCAT(ROUND(STK_QTY), CLOSED) FROM DMD WHERE DMD_DOC_TYPE = 'MRQ' AND "
                    + "DMD_DOC_NUM = :N", "N", ((Object[]) key.value)[1]));
            // Supply stock drops from 10 by 7 to 3.
            assertEquals(3, Sql.number("SELECT QTY FROM SD_STK WHERE UNIT_ID = 1 AND PROD_ID = 991401").intValue());
            // A second check of the checked requisition returns false.
            assertFalse(requisitions.check(key.value, null, m));
            DocFixture.ok(m, requisitions.uncheck(key.value, null, m));
            // Uncheck gives the 7 back, restoring supply stock to 10.
            assertEquals(10, Sql.number("SELECT QTY FROM SD_STK WHERE UNIT_ID = 1 AND PROD_ID = 991401").intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
