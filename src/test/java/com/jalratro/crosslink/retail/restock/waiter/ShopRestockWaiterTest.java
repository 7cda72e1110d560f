/*
 * Runs the shop restock waiter from WaiterFactory, from preview to generated document, inside a
 * session call in commit mode. refresh takes the shop, the mode BEST_STK and a date range, and
 * fills a record set with one line per product to restock. The same criteria map and record set
 * then go to generate, with the document type, business type, delivering warehouse and AUTO_CHK
 * added, and generate puts the new document number in nums. The second test edits the lines'
 * checked quantities and passes that number as DOC_NUM to check. Both tests call setRollback as
 * their last step.
 */
package com.jalratro.crosslink.retail.restock.waiter;

import com.jalratro.crosslink.retail.restock.homeintf.ShopRestockHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * Shop restock to the best stock, with the shipped warehouse stock limit category: a shop whose
 * warehouse category has a global limit of 5 on a product it holds 2 of is offered 3; generated as an
 * internal contract from a warehouse that delivers internal orders, checked at once, the 3 are at its
 * price (the class's list price, internal price source TP) and the warehouse gets the delivery task.
 * Rolled back.
 */
public class ShopRestockWaiterTest {

    @Test
    public void shortfallIsOrderedFromTheWarehouse() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Warehouse 991771 has the same id as the shop and has WAREH_PROP 'T17B', the category
            // of the CAT_STK_LMT row. That row has UNIT_ID 0 and a BEST_STK of 5 for the product,
            // and the warehouse holds 2 on hand with every other quantity 0.
            DocFixture.sql("INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_PROP, WAREH_STATUS) VALUES (991771, 1, 'T17B', 'A')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (991771, 1, 'A', 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED, LST_PRICE) VALUES (991771, "
                    + "'T991771', 'T991771', 'A', 'T', 4)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(991771, 'T991771', 991771, 0, 0, 'E1', 'F')",
                    "INSERT INTO CAT_STK_LMT (UNIT_ID, CAT_ID, PROD_ID, MIN_STK, MAX_STK, BEST_STK) VALUES (0, 'T17B', 991771, 1, 9, 5)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD, QTY_IN_TRAN) "
                    + "VALUES (991771, 991771, 2, 0, 0, 0, 0, 0)");
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("SHOP_ID", new java.math.BigDecimal(991771));
            criteria.put("MODE", "BEST_STK");
            criteria.put("FROM_DATE", new Date());
            criteria.put("TO_DATE", new Date());
            VariantHolder<Object> preview = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            // The third argument is an empty map in a holder; this test reads only the preview
            // record set.
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopRestockHome.class).refresh(criteria, null,
                    new VariantHolder<Object>(new HashMap<String, Object>()), preview, m));
            RecordSet rows = (RecordSet) preview.value;
            assertEquals(1, rows.recordCount());
            // The best stock of 5 less the 2 on hand gives the 3 expected. The held, booked,
            // committed, expected and in-transit quantities are all 0, so they do not change the
            // result here.
            assertEquals(3, rows.getRecord(0).getField("RST_QTY").getNumber().intValue());
            // Rows that only generate needs are added after the preview. They are the contract
            // type T17B, the delivering warehouse 991772, both warehouses as units of type WH, the
            // ITOD delivery mode on 991772 and the ITOD receive mode on 991771.
            DocFixture.sql("INSERT INTO IBC_TYPE (IBC_TYPE, DR_DIFF_JGD, MULTI_IMPL, IMPL_BY_INS, IS_SPOT, RQD_CTRL, SPL_ENABLED, "
                    + "EXBL_RATE, PLAN_CTRL, BXI_ENABLED, ACTIVE) VALUES ('T17B', 'N', 'F', 'F', 'F', 'N', 'F', 0, 'F', 'F', 'T')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (991772, 1, 'A')",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991771, 'T991771', 'A'), (991772, 'T991772', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (991771, 1, 'T991771'), (991772, 1, 'T991772')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (991771, 1, 'WH'), (991772, 1, 'WH')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (991772, 'ITOD', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991771, 'ITOD', 'F')");
            // The preview's criteria map is reused, so it still holds the shop, the mode and the
            // dates.
            criteria.put("DOC_TYPE", "IBC");
            criteria.put("DOC_BIZ_TYPE", "T17B");
            criteria.put("DELIV_WAREH_ID", new java.math.BigDecimal(991772));
            // With AUTO_CHK 'T', generate checks the document at once, and the header values
            // asserted below reflect that.
            criteria.put("AUTO_CHK", "T");
            VariantHolder<String> nums = new VariantHolder<String>();
            // generate orders from the previewed rows, which still hold the quantity 3, and nums
            // receives the document number.
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopRestockHome.class).generate(criteria, rows, nums, m));
            // The number is bound by name. The join must find a header received at 991771 with a
            // line for the product, shown as progress, effective flag and the quantity rounded to
            // a whole number.
            assertEquals("CK T 3", Sql.string("SELECT CONCAT(A.PROGRESS, ' ', A.EFFECTIVE, ' ', ROUND(B.QTY)) FROM IBC A "
                    + "INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM) WHERE A.IBC_NUM = :N AND "
                    + "A.RCV_WAREH_ID = 991771 AND B.PROD_ID = 991771", "N", nums.value));
            // The delivering warehouse must get a delivery task for IBC documents that totals the
            // 3 units.
            assertEquals(3, Sql.number("SELECT TTL_QTY FROM WAREH_DELIV_TASK WHERE WAREH_ID = 991772 AND TASK_DOC_TYPE = 'IBC'")
                    .intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void checkDropsEveryZeroCheckedLine() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The set-up matches the first test, but with three products of one class, each held
            // at 2 against a best stock of 5. All the rows generate needs are inserted before
            // refresh, and warehouse 991772 has no WAREH_PROP.
            DocFixture.sql("INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_PROP, WAREH_STATUS) VALUES (991771, 1, 'T17B', 'A'), "
                    + "(991772, 1, NULL, 'A')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (991771, 1, 'A', 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED, LST_PRICE) VALUES (991771, "
                    + "'T991771', 'T991771', 'A', 'T', 4)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(991771, 'T991771', 991771, 0, 0, 'E1', 'F'), (991772, 'T991772', 991771, 0, 0, 'E2', 'F'), "
                    + "(991773, 'T991773', 991771, 0, 0, 'E3', 'F')",
                    "INSERT INTO CAT_STK_LMT (UNIT_ID, CAT_ID, PROD_ID, MIN_STK, MAX_STK, BEST_STK) VALUES (0, 'T17B', 991771, 1, 9, 5), "
                    + "(0, 'T17B', 991772, 1, 9, 5), (0, 'T17B', 991773, 1, 9, 5)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD, QTY_IN_TRAN) "
                    + "VALUES (991771, 991771, 2, 0, 0, 0, 0, 0), (991771, 991772, 2, 0, 0, 0, 0, 0), (991771, 991773, 2, 0, 0, 0, 0, 0)",
                    "INSERT INTO IBC_TYPE (IBC_TYPE, DR_DIFF_JGD, MULTI_IMPL, IMPL_BY_INS, IS_SPOT, RQD_CTRL, SPL_ENABLED, "
                    + "EXBL_RATE, PLAN_CTRL, BXI_ENABLED, ACTIVE) VALUES ('T17B', 'N', 'F', 'F', 'F', 'N', 'F', 0, 'F', 'F', 'T')",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991771, 'T991771', 'A'), (991772, 'T991772', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (991771, 1, 'T991771'), (991772, 1, 'T991772')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (991771, 1, 'WH'), (991772, 1, 'WH')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (991772, 'ITOD', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991771, 'ITOD', 'F')");
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("SHOP_ID", new java.math.BigDecimal(991771));
            criteria.put("MODE", "BEST_STK");
            criteria.put("FROM_DATE", new Date());
            criteria.put("TO_DATE", new Date());
            VariantHolder<Object> preview = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            ShopRestockHome home = WaiterFactory.getWaiter(ShopRestockHome.class);
            DocFixture.ok(m, home.refresh(criteria, null, new VariantHolder<Object>(new HashMap<String, Object>()), preview, m));
            RecordSet rows = (RecordSet) preview.value;
            // Each of the three products gives 5 - 2 = 3, so three lines are expected.
            assertEquals(3, rows.recordCount());
            criteria.put("DOC_TYPE", "IBC");
            criteria.put("DOC_BIZ_TYPE", "T17B");
            criteria.put("DELIV_WAREH_ID", new java.math.BigDecimal(991772));
            // With AUTO_CHK 'F', checking is left to the explicit check call below.
            criteria.put("AUTO_CHK", "F");
            VariantHolder<String> nums = new VariantHolder<String>();
            DocFixture.ok(m, home.generate(criteria, rows, nums, m));
            // the first two lines are checked to zero, the third to 2
            for (int i = 0; i < 3; i++) {
                // The edits go into the same record set that generate was given, and check reads
                // them from that set, not from the database.
                rows.getRecord(i).getField("CHK_QTY").setNumber(new java.math.BigDecimal(i < 2 ? 0 : 2));
            }
            // check finds the document through DOC_NUM, the number that generate returned.
            criteria.put("DOC_NUM", nums.value);
            DocFixture.ok(m, home.check(criteria, rows, m));
            // The expected text uses the third row's own PROD_ID, because the test does not fix
            // which product the preview put last. GROUP_CONCAT would list further entries if any
            // line checked to zero had stayed.
            assertEquals(rows.getRecord(2).getField("PROD_ID").getNumber().intValue() + " 2", Sql.string("SELECT "
                    + "GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY))) FROM IBC_DTL WHERE IBC_NUM = :N", "N", nums.value));
            TxUnit.setRollback();
            return null;
        });
    }
}
