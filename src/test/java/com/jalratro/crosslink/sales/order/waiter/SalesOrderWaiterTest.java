/*
 * Drives the sales contract and sales order services inside one TxMode.COMMIT server call with an
 * administrator session. It then reads the resulting tables with SQL to check allocation, delivery
 * tasks and refusals. The contract is created first, and its number (element 1 of its key array)
 * feeds every order built by the two order helpers. The one message holder m is shared by all
 * calls. Fixture rows use 9924xx ids, and rollback is set only after the last assertion.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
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
 * A sales order under an effective contract carried out by instructions goes add -> confirm ->
 * check (SalesOrderWaiter as SalesOrderFrame calls it): the checked order allocates its quantities
 * on the contract's lines and its warehouse gets the delivery task instead of the contract;
 * unchecking gives the allocation back, and an order beyond the contract is refused; a pending order once
 * abolished can no longer be deleted. Rolled back.
 */
public class SalesOrderWaiterTest {

    @Test
    public void orderAllocatesOnItsContract() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Vendee 992411 owns warehouse 992412, the receiving side. Warehouse 992411, owned by
            // unit 1 and used as the contract's VDR_WAREH_ID, gets a 'SELL' delivery mode with
            // AUTO_EXEC 'F'.
            DocFixture.sql("INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992411, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992411, 1), (992412, 992411)",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (992411, 'SELL', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992411, 'T992411')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992411, 'T992411', 992411)");
            SalesContractHome contracts = WaiterFactory.getWaiter(SalesContractHome.class);
            RecordSet[] slc = DocFixture.structure(contracts, 4);
            // Row 0 of the structure is the contract header and row 1 its single line. The line is
            // 10 units at 3, so VAL and MKV are 10 × 3 = 30. Several orders are later raised
            // against this one contract.
            DocFixture.row(slc[0], "VENDEE_ID", 992411, "VDR_WAREH_ID", 992411, "VDE_WAREH_ID", 992412, "IMPL_BY_INS", "T",
                    "MULTI_IMPL", "T");
            DocFixture.row(slc[1], "LINE_NUM", 1, "PROD_ID", 992411, "QTY", 10, "FNL_PRICE", 3, "VAL", 30, "TAX", 0, "MKV", 30);
            VariantHolder<Object> contract = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // add writes the new key into contract, and confirm and check follow in that order.
            // The contract is therefore checked before any order refers to it.
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(slc), contract, null, m));
            DocFixture.ok(m, contracts.confirm(contract.value, null, m));
            DocFixture.ok(m, contracts.check(contract.value, null, m));

            SalesOrderHome orders = WaiterFactory.getWaiter(SalesOrderHome.class);
            // First order: 4 of the contract's 10 units, confirmed by the helper and checked here.
            Object key = order(orders, m, ((Object[]) contract.value)[1], 4);
            DocFixture.ok(m, orders.check(key, null, m));
            // The allocated quantity is read from the PSC_DTL line linked to the contract by
            // PSC_NUM, within unit 1.
            String adm = "SELECT B.ADM_QTY FROM SLC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = 1 "
                    + "AND A.SLC_NUM = :N";
            assertEquals(4, Sql.number(adm, "N", ((Object[]) contract.value)[1]).intValue());
            // The delivery task is filed under the order ('SLO' and the order number) and carries
            // the order's 4 units.
            assertEquals(4, Sql.number("SELECT TTL_QTY FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLO' AND TASK_DOC_NUM = :N",
                    "N", ((Object[]) key)[1]).intValue());
            // No task may exist under the contract's own number as 'SLC'; the assertion expects
            // Sql.value to return null, meaning no row.
            assertEquals(null, Sql.value("SELECT 1 FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM = :N",
                    "N", ((Object[]) contract.value)[1]));
            // Unchecking the first order brings the allocated quantity back from 4 to 0.
            DocFixture.ok(m, orders.uncheck(key, null, m));
            assertEquals(0, Sql.number(adm, "N", ((Object[]) contract.value)[1]).intValue());
            // An order of 11 exceeds the contract's 10 units, so its check returns false rather
            // than throwing. The add and confirm inside the helper still have to succeed.
            assertFalse(orders.check(order(orders, m, ((Object[]) contract.value)[1], 11), null, m));
            // A pending order of 2 (added but not confirmed) is abolished. remove then returns
            // false, since an abolished order can no longer be deleted.
            Object abolished = order(orders, m, ((Object[]) contract.value)[1], 2, false);
            DocFixture.ok(m, orders.abolish(abolished, null, m));
            assertFalse(orders.remove(abolished, m));
            // Reached only when every assertion has passed, because a failing one throws first.
            TxUnit.setRollback();
            return null;
        });
    }

    /** A confirmed order of qty of the product under the contract. */
    private static Object order(SalesOrderHome orders, VariantHolder<String> m, Object contract, int qty) throws Exception {
        return order(orders, m, contract, qty, true);
    }

    /** An order of qty of the product under the contract, confirmed or pending. */
    private static Object order(SalesOrderHome orders, VariantHolder<String> m, Object contract, int qty, boolean confirm)
            throws Exception {
        // Row 0 is the header naming the contract through SLC_NUM, and row 1 is one line at price
        // 3. For qty 4, VAL and MKV are 12.
        RecordSet[] slo = DocFixture.structure(orders, 3);
        DocFixture.row(slo[0], "SLC_NUM", contract);
        DocFixture.row(slo[1], "LINE_NUM", 1, "PROD_ID", 992411, "QTY", qty, "FNL_PRICE", 3, "VAL", 3 * qty, "TAX", 0, "MKV",
                3 * qty);
        VariantHolder<Object> key = new VariantHolder<Object>();
        // The new order's key comes back through key. With confirm false the order stays pending,
        // which the abolish step relies on.
        DocFixture.ok(m, orders.add(null, DocFixture.deltas(slo), key, null, m));
        if (confirm) {
            DocFixture.ok(m, orders.confirm(key.value, null, m));
        }
        return key.value;
    }
}
