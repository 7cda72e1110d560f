/*
 * Runs a regulation order from a warehouse of unit 1 to one owned by company 992693 through add,
 * confirm and check inside a TxMode.COMMIT server call. It then reads the order's progress,
 * effectiveness and total quantity back as one string. The key returned by add feeds confirm and
 * check, and its element 1 is the order number used in the query. Rollback is set after the
 * assertion.
 */
package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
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
 * A regulation order from the owner's warehouse to another company's goes add -> confirm -> check
 * (RegulationOrderWaiter as RegulationOrderFrame calls it): the receiver, keeping no books of its
 * own, counts as checked with the owner; the delivering unit's check is still to come. Rolled back.
 */
public class RegulationOrderWaiterTest {

    @Test
    public void orderIsChecked() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ",
                "USER_CODE", "SA"), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992691, 'T992691', 'A'), "
                    + "(992692, 'T992692', 'A'), (992693, 'T992693', 'A')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992693)",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992691, 1, 'A'), (992692, 992693, 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992691, 'T992691')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992691, 'T992691', 992691)");
            RegulationOrderHome rgo = WaiterFactory.getWaiter(RegulationOrderHome.class);
            RecordSet[] doc = DocFixture.structure(rgo, 3);
            // Row 0 names source unit 1 with warehouse 992691, and destination 992693 with
            // warehouse 992692. Row 1 is 3 units of the product, without prices.
            DocFixture.row(doc[0], "SRC_UNIT_ID", 1, "DELIV_WAREH_ID", 992691, "DEST_UNIT_ID", 992693, "RCV_WAREH_ID", 992692);
            DocFixture.row(doc[1], "LINE_NUM", 1, "PROD_ID", 992691, "QTY", 3);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, rgo.add(null, DocFixture.deltas(doc), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, rgo.confirm(key.value, new VariantHolder<Object>(), m));
            DocFixture.ok(m, rgo.check(key.value, new VariantHolder<Object>(), m));
            // 'RK F 3' is PROGRESS, EFFECTIVE and the rounded TTL_QTY from RGO. 'F' shows the
            // order is not yet effective after this check, and 3 comes from the single line.
            assertEquals("RK F 3", Sql.string("SELECT CONCAT(PROGRESS, ' ', EFFECTIVE, ' ', ROUND(TTL_QTY)) FROM RGO WHERE RGO_NUM = :N", "N",
                    ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }
}
