/*
 * Adds a manufacture order with one line through the order waiter. It checks the header total,
 * then confirms and checks the order using the key that add returns. It then expects a receiving
 * task and an expected stock quantity in the order's receiving warehouse, and that remove is
 * refused. Finally it seeds a workshop transfer note with PROGRESS CN on that order and checks it
 * through the note waiter. The order's finished total must grow by the note's quantity. All of
 * this runs as SA for HQ and is rolled back.
 */
package com.jalratro.crosslink.manufacture.order.waiter;

import com.jalratro.crosslink.manufacture.job.homeintf.WorkshopTransferNoteHome;
import com.jalratro.crosslink.manufacture.order.homeintf.ManufactureOrderHome;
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
 * A manufacture order goes add -> confirm -> check (ManufactureOrderWaiter as its frame calls it):
 * its totals are the sums of its lines, and once checked its receiving warehouse gets a receiving
 * task for the products and expects them in stock; a checked order cannot be deleted. A workshop
 * transfer note to no next procedure, checked, books its products finished on the order. Rolled back.
 */
public class ManufactureOrderWaiterTest {

    @Test
    public void checkedOrderAwaitsItsProducts() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The receiving warehouse and the product class both have STK_ADOPTED set to T, and
            // the warehouse has a MANF receiving mode with AUTO_EXEC set to F. These are the
            // conditions under which the check below is asserted to create a receiving task and
            // expected stock.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991301, 'T991301', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991301, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991301, 'MANF', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991301, 'T991301', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991301, 'T991301', 991301)");
            ManufactureOrderHome orders = WaiterFactory.getWaiter(ManufactureOrderHome.class);
            // The structure has two record sets: the order header and its lines. deltas turns them
            // into the change set that add takes.
            RecordSet[] mfo = DocFixture.structure(orders, 2);
            DocFixture.row(mfo[0], "RCV_WAREH_ID", 991301, "MULTI_IMPL", "F");
            DocFixture.row(mfo[1], "LINE_NUM", 1, "PROD_ID", 991301, "UNIT_PRICE", 10, "QTY", 6, "VAL", 60, "FIN_QTY", 0, "FIN_VAL", 0);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, orders.add(null, DocFixture.deltas(mfo), key, new VariantHolder<Object>(), m));
            // add fills key with an array whose element 1 is the generated order number, and later
            // queries and the note refer to it.
            Object num = ((Object[]) key.value)[1];
            // TTL_VAL is the sum of the lines, here one line of 6 × 10 giving 60.
            assertEquals(60, Sql.number("SELECT TTL_VAL FROM MFO WHERE UNIT_ID = 1 AND MFO_NUM = :N", "N", num).intValue());
            DocFixture.ok(m, orders.confirm(key.value, null, m));
            DocFixture.ok(m, orders.check(key.value, null, m));
            // Only after check does the warehouse get a receiving task for the order's 6 units and
            // expect those 6 in stock.
            assertEquals(6, Sql.number("SELECT TTL_QTY FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'MFO' AND TASK_DOC_NUM = :N",
                    "N", num).intValue());
            assertEquals(6, Sql.number("SELECT QTY_EXPD FROM WAREH_STK WHERE WAREH_ID = 991301 AND PROD_ID = 991301")
                    .intValue());
            // A checked order cannot be removed, so remove returns false.
            assertFalse(orders.remove(key.value, m));

            // The order number is built into the SQL text because DocFixture.sql takes plain
            // statements here.
            DocFixture.sql("INSERT INTO WST (UNIT_ID, WST_NUM, MFO_NUM, PROGRESS, SUSPENDED, CANCELLED, EFFECTIVE) "
                    + "VALUES (1, 'T991301', '" + num + "', 'CN', 'F', 'F', 'F')",
                    "INSERT INTO WST_DTL (UNIT_ID, WST_NUM, LINE_NUM, PROD_ID, QTY) VALUES (1, 'T991301', 1, 991301, 4)");
            WorkshopTransferNoteHome notes = WaiterFactory.getWaiter(WorkshopTransferNoteHome.class);
            // The finished total is read before the note's check, so the assertion measures only
            // what the note adds: 4 on top of it.
            int finished = Sql.number("SELECT TTL_FIN_QTY FROM MFO WHERE UNIT_ID = 1 AND MFO_NUM = :N", "N", num).intValue();
            DocFixture.ok(m, notes.check(new Object[] {Global.HQ_ID, "T991301"}, null, m));
            assertEquals(finished + 4, Sql.number("SELECT TTL_FIN_QTY FROM MFO WHERE UNIT_ID = 1 AND MFO_NUM = :N", "N", num)
                    .intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
