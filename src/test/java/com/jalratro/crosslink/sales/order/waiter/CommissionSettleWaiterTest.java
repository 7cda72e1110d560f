/*
 * Checks commission settling in one committed server call that ends by marking itself for
 * rollback, so no row survives. Listing settlable stock for vendee 992651 must fail first. Then a
 * commission warehouse is added, the vendee record is modified to name it and stock is placed
 * there. The second listing must then give one line of 3, which freeSettle turns into a delivered
 * sale. Both listing calls share the same condition map, a fresh bound tree and one result holder.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.CommissionSettleHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Commission settle (CommissionSettleWaiter as CommissionSettleFrame calls it): refused while the
 * vendee has no commission warehouse; with one added (Commission Warehouse) and named on the
 * vendee, the stock the vendee sold off it is listed at its price and settled as a delivered sale. Rolled back.
 */
public class CommissionSettleWaiterTest {

    @Test
    public void soldCommissionStockIsSettled() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Besides the unit, company, partner, vendee and product rows, an XPL row for class
            // 992651 and this vendee (FNL_PRICE 8) is inserted so the listed stock has a price.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992651, 'T992651', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992651, 1, 'T992651')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992651)",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992651, 1, 'A')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (992651, 1, 'A', 'R')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992651, 'T992651')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992651, 'T992651', 992651)",
                    "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, "
                    + "SPEC_OFR) VALUES (992651, 'SP', 'R', 1, 992651, 8, 1, 8, 0, 'F')");
            CommissionSettleHome settle = WaiterFactory.getWaiter(CommissionSettleHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            HashMap<String, Object> condition = new HashMap<String, Object>();
            // CMP_CMS_MODE false is the only condition both listing calls pass.
            condition.put("CMP_CMS_MODE", Boolean.FALSE);
            VariantHolder<Object> list = new VariantHolder<Object>(new TransientRecordSet());
            // The vendee has no CMS_WAREH_ID yet, so this first listing must return false.
            assertFalse(settle.listSettlable(new BigDecimal(992651), "STOCK", condition, bound(), list, m));

            CommissionWarehouseHome warehouses = WaiterFactory.getWaiter(CommissionWarehouseHome.class);
            VariantHolder<Object> whs = new VariantHolder<Object>(new RecordSet());
            // getStructure fills the holder with an empty warehouse record set, and the fixture
            // then gives it one row.
            DocFixture.ok(m, warehouses.getStructure(whs, m));
            DocFixture.row((RecordSet) whs.value, "WAREH_NUM", "T992652", "WAREH_CODE", "T992652", "WAREH_NAME", "T992652",
                    "WAREH_STATUS", "A");
            VariantHolder<Object> wh = new VariantHolder<Object>();
            // The single delta of that set is added, and wh receives the new warehouse's key,
            // which is used below as a BigDecimal id.
            DocFixture.ok(m, warehouses.add(null, DocFixture.deltas((RecordSet) whs.value)[0], wh, null, m));

            VendeeHome vendees = WaiterFactory.getWaiter(VendeeHome.class);
            // The vendee key is the pair of vendee id and owner id.
            Object vendee = new Object[] {new BigDecimal(992651), Global.HQ_ID};
            VariantHolder<Object> sets = new VariantHolder<Object>(new RecordSet[] {new RecordSet(), new RecordSet()});
            DocFixture.ok(m, vendees.get(vendee, sets, m));
            Record old = ((RecordSet[]) sets.value)[0].getRecord(0);
            // A clone is changed so that the delta can carry both the stored record and its new
            // CMS_WAREH_ID.
            Record changed = (Record) old.clone();
            changed.getField("CMS_WAREH_ID").setNumber((BigDecimal) wh.value);
            DeltaRecordSet head = new DeltaRecordSet(old.getFormat());
            head.append(0, 2, changed, old);
            // An empty second delta leaves the vendee's second record set untouched.
            DocFixture.ok(m, vendees.modify(vendee, new DeltaRecordSet[] {head, new DeltaRecordSet()}, new VariantHolder<Object>(),
                    new VariantHolder<Object>(), m));

            // Stock on hand of -3 in the commission warehouse is the stock sold off it, and the
            // listing below must show it as a quantity of 3.
            DocFixture.sql("INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN) VALUES (" + wh.value + ", 992651, -3, 0)");
            DocFixture.ok(m, settle.listSettlable(new BigDecimal(992651), "STOCK", condition, bound(), list, m));
            RecordSet lines = (RecordSet) list.value;
            assertEquals(1, lines.recordCount());
            assertEquals(3, lines.getRecord(0).getField("QTY").getNumber().intValue());
            // The listed lines are passed back as they came, together with the same condition map.
            DocFixture.ok(m, settle.freeSettle(new BigDecimal(992651), condition, lines, m));
            // The settled sale must show up as a GDN to unit 992651, with its delivery mode and
            // progress joined into one string.
            assertEquals("SELL DD", Sql.string("SELECT CONCAT(DELIV_MODE, ' ', PROGRESS) FROM GDN WHERE RCV_UNIT_ID = 992651"));
            // Marks the call for rollback, so the committed mode leaves nothing behind.
            TxUnit.setRollback();
            return null;
        });
    }

    /** The frame's query arguments: an empty bound tree. */
    private static HashMap<String, ConditionTree> bound() {
        // A new map is built on each call, so the two listings never share a tree.
        HashMap<String, ConditionTree> tree = new HashMap<String, ConditionTree>();
        tree.put("bound", new ConditionTree());
        return tree;
    }
}
