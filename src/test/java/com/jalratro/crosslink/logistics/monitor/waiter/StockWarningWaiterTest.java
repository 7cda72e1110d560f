/*
 * Sets up, in one transaction, a blank category-field parameter, two units, a warehouse 997602
 * owned by unit 997601 and registered under it, a WAREH_MTR row linking partner 1 to that
 * warehouse, and one product with a 1-to-9 stock limit there. StockWarningWaiter.list is then
 * called with 4 and an empty string, and the warehouse must appear among the returned rows. A
 * rollback request at the end undoes the whole seed.
 */
package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.StockWarningHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Warehouse stock warnings (StockWarningWaiter.list) without a category field: the managed
 * warehouses (bit 4) list a limit of a warehouse another unit owns and has outsourced to the
 * session owner. Rolled back.
 */
public class StockWarningWaiterTest {

    @Test
    public void outsourcedWarehouseIsListed() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The parameter update comes first so that the listing runs without a category field.
            // The inserts give the warehouse an owner, a numbered entry under that owner, a
            // partner link, and a product whose class and limit rows exist.
            DocFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'CATEGORY_FIELD_IN_WAREHOUSE_STOCK_LIMIT_CONTROL'",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME) VALUES (997601, 'T997601', 'T997601'), "
                    + "(997602, 'T997602', 'T997602')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (997602, 997601)",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (997602, 997601, 'T997602')",
                    "INSERT INTO WAREH_MTR (PTNR_ID, WAREH_ID) VALUES (1, 997602)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS) VALUES (997601, 'T997601', 'T997601', 'A')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (997601, 'T997601', 997601, 'F')",
                    "INSERT INTO WAREH_STK_LMT (WAREH_ID, PROD_ID, MIN_STK, MAX_STK) VALUES (997602, 997601, 1, 9)");
            VariantHolder<String> m = new VariantHolder<String>();
            // Seeded with an empty TransientRecordSet; afterwards the value is cast to RecordSet
            // and searched.
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            DocFixture.ok(m, WaiterFactory.getWaiter(StockWarningHome.class).list(4, "", null, rows, m));
            // Passes when locate, searching WAREH_ID from the first row, returns an index of zero
            // or more. Only the warehouse's presence is checked, not the limit values.
            assertTrue(((RecordSet) rows.value).locate(0, "WAREH_ID", new BigDecimal(997602), 0) >= 0);
            // Undoes the parameter change and every inserted row.
            TxUnit.setRollback();
            return null;
        });
    }
}
