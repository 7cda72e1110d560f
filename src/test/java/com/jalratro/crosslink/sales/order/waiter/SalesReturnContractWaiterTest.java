/*
 * Runs a sales return contract through add, confirm and check inside one TxMode.COMMIT server
 * call. It then checks the contract's totals and its receiving task with SQL, and confirms that
 * delete is refused. Fixture rows create two system units and partner/vendee 992423. They also
 * create vender warehouse 992421, owned by unit 1 with an 'SLRT' receiving mode, and vendee
 * warehouse 992422, owned by the vendee. Element 1 of the returned key is the contract number used
 * in every query, and rollback is set after the assertions.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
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
 * A sales return contract goes add -> confirm -> check (SalesReturnContractWaiter as
 * SalesReturnContractFrame calls it): its totals are the sums of its lines, and once it takes
 * effect the vender's warehouse gets a receiving task for the returned goods; a checked contract
 * cannot be deleted. Rolled back.
 */
public class SalesReturnContractWaiterTest {

    @Test
    public void checkedReturnAwaitsReceipt() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992423, 'T992423', 'A'), "
                    + "(992421, 'T992421', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992423, 1, 'T992423'), (992421, 1, 'T992421')",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992423, 1, 'A')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992423, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992421, 1, 'A'), (992422, 992423, 'A')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992421, 'SLRT', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992421, 'T992421')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992421, 'T992421', 992421)");
            SalesReturnContractHome returns = WaiterFactory.getWaiter(SalesReturnContractHome.class);
            RecordSet[] src = DocFixture.structure(returns, 4);
            // Header in row 0 with MULTI_IMPL 'F'. Row 1 returns 2 units at 5, so VAL and MKV are
            // 2 × 5 = 10, the total expected later.
            DocFixture.row(src[0], "VENDEE_ID", 992423, "VDR_WAREH_ID", 992421, "VDE_WAREH_ID", 992422, "MULTI_IMPL", "F");
            DocFixture.row(src[1], "LINE_NUM", 1, "PROD_ID", 992421, "QTY", 2, "FNL_PRICE", 5, "VAL", 10, "TAX", 0, "MKV", 10);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // Unlike the sales contract setup, add receives a fresh holder rather than null as its
            // fourth argument.
            DocFixture.ok(m, returns.add(null, DocFixture.deltas(src), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, returns.confirm(key.value, null, m));
            DocFixture.ok(m, returns.check(key.value, null, m));
            Object num = ((Object[]) key.value)[1];
            // TTL_VAL is read from the RTC row linked by RTC_NUM within unit 1, and must equal the
            // single line's 10.
            assertEquals(10, Sql.number("SELECT B.TTL_VAL FROM SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE "
                    + "A.UNIT_ID = 1 AND A.SRC_NUM = :N", "N", num).intValue());
            // The receiving task is filed under 'SRC' and the contract number, and carries the 2
            // returned units.
            assertEquals(2, Sql.number("SELECT TTL_QTY FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'SRC' AND TASK_DOC_NUM = :N",
                    "N", num).intValue());
            // remove returns false for the checked contract instead of throwing.
            assertFalse(returns.remove(key.value, m));
            TxUnit.setRollback();
            return null;
        });
    }
}
