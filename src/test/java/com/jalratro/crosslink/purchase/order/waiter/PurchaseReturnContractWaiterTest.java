/*
 * Drives PurchaseReturnContractHome through add, confirm and check, then reads the goods delivery
 * task that the check leaves. The same seed, build and rollback pattern as the purchase contract
 * tests is used.
 */
package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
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

/**
 * A purchase return contract added without MULTI_IMPL (PurchaseReturnContractWaiter.add) is taken
 * as a single execution, as its generating screens send it; confirmed and checked, its returning
 * warehouse gets the goods delivery task for what it returns. Rolled back.
 */
public class PurchaseReturnContractWaiterTest {

    @Test
    public void checkedReturnContractAwaitsDelivery() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Vender 992301 is also a SYS_UNIT and a PARTNER. Warehouse 992302, owned by unit 1,
            // is the only one with a PURT delivery mode and is the header's VDE_WAREH_ID.
            // Warehouse 992303 belongs to the vender.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992301, 'T992301', 'A'), "
                    + "(992302, 'T992302', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992301, 1, 'T992301'), (992302, 1, 'T992302')",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992301, 1, 'A')",
                    "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (992301, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992302, 1, 'A'), (992303, 992301, 'A')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (992302, 'PURT', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992301, 'T992301')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992301, 'T992301', 992301)");
            PurchaseReturnContractHome contracts = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
            RecordSet[] prc = DocFixture.structure(contracts, 4);
            // No MULTI_IMPL is set in the header, which is the case under test.
            DocFixture.row(prc[0], "VENDER_ID", 992301, "VDE_WAREH_ID", 992302, "VDR_WAREH_ID", 992303);
            // VAL 10 is QTY 2 times FNL_PRICE 5.
            DocFixture.row(prc[1], "LINE_NUM", 1, "PROD_ID", 992301, "QTY", 2, "UNIT_PRICE", 5, "FNL_PRICE", 5, "VAL", 10,
                    "TAX", 0, "MKV", 10);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(prc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            // ROUND(TTL_QTY) turns the quantity 2 into "2", so concatenated with MULTI_IMPL F the
            // expected text is "F2". A single read checks both the single-execution flag and the
            // full returned quantity.
            assertEquals("F2", Sql.string("SELECT CONCAT(MULTI_IMPL, ROUND(TTL_QTY)) FROM WAREH_DELIV_TASK "
                    + "WHERE TASK_DOC_TYPE = 'PRC' AND TASK_DOC_NUM = :N", "N", ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }
}
