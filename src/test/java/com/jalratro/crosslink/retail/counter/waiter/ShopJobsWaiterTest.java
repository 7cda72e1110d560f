/*
 * Tests the shop settle and cash return paths, first through the job homes' list and execute, then
 * directly through the cash return and settle homes. Each test seeds shop rows with fiscal dates
 * relative to today and calls a home. It checks the outcome with SQL and marks the transaction for
 * rollback at the end. That rollback lets the tests reuse the fixed ids 992441 to 992444.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopCashReturnHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopCashReturnJobHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleJobHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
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

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The shop tasks' jobs over active self-support shops of a company that keeps the day's cash at
 * the counter (CT_DEP): the settle job lists a shop added as the shop screen adds it
 * (SHOP_SETTLE_TASK_ENABLED as shipped) and carries it forward to today over yesterday's executed
 * counter bill, delivering the bill's goods on a note with numbered lines; the cash return job
 * lists the company where it enables the task and returns the cash of yesterday's executed counter bill.
 * Rolled back.
 */
public class ShopJobsWaiterTest {

    @Test
    public void settleAndCashReturnListTheShop() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "USER_CODE", "SA"),
                TxMode.COMMIT, () -> {
            VariantHolder<String> m = new VariantHolder<String>();
            ShopHome shops = WaiterFactory.getWaiter(ShopHome.class);
            // Only the header set is filled, as the shop screen would send it for a new shop.
            RecordSet[] shop = DocFixture.structure(shops, 8);
            DocFixture.row(shop[0], "SHOP_NUM", "T992443", "SHOP_CODE", "T992443", "SHOP_NAME", "Test shop",
                    "SHOP_STATUS", "A", "SHOP_TYPE", "SS");
            VariantHolder<Object> shopKey = new VariantHolder<Object>();
            DocFixture.ok(m, shops.add(null, DocFixture.deltas(shop), shopKey, new VariantHolder<Object>(), m));
            BigDecimal shopId = (BigDecimal) shopKey.value;
            // Backdating the fiscal date one day is what gives the settle job a day to carry the
            // shop forward from.
            Sql.update("UPDATE SHOP SET FSCL_DATE = CURRENT_DATE - INTERVAL 1 DAY WHERE SHOP_ID = :ID", "ID", shopId);
            RetailBillHome bills = WaiterFactory.getWaiter(RetailBillHome.class);
            RecordSet[] sold = DocFixture.structure(bills, 7);
            // This executed sale of 2 worth 20 is the bill whose goods the settle delivers on a
            // note.
            DocFixture.row(sold[0], "SHOP_ID", shopId, "RLB_KIND", "S", "PROGRESS", "EX", "TTL_QTY", 2, "TTL_VAL", 20);
            DocFixture.row(sold[1], "LINE_NUM", 1, "PROD_ID", 992441, "QTY", 2, "VAL", 20);
            DocFixture.ok(m, bills.add(null, DocFixture.deltas(sold), new VariantHolder<Object>(), null, m));
            ShopSettleJobHome settle = WaiterFactory.getWaiter(ShopSettleJobHome.class);
            // list fills the record set passed in, and locate returns a negative index when the
            // shop id is absent.
            VariantHolder<Object> listedShops = new VariantHolder<Object>(new TransientRecordSet());
            DocFixture.ok(m, settle.list(null, listedShops, m));
            assertEquals(true, ((RecordSet) listedShops.value).locate(0, "SHOP_ID", shopId, 0) >= 0);
            // After execute the fiscal date is today, so DATEDIFF is 0.
            DocFixture.ok(m, settle.execute(shopId, m));
            assertEquals(0, Sql.number("SELECT DATEDIFF(CURRENT_DATE, FSCL_DATE) FROM SHOP WHERE SHOP_ID = :ID", "ID", shopId)
                .intValue());
            // The delivery note is found by a warehouse id equal to the shop id, since a new
            // shop's warehouse shares its id. The note must hold one line numbered 1 with quantity
            // 2.
            assertEquals("1 2", Sql.string("SELECT CONCAT(B.LINE_NUM, ' ', ROUND(B.QTY)) FROM STB A INNER JOIN STB_DTL B "
                + "ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM) WHERE A.WAREH_ID = :ID", "ID", shopId));

            // Company 992441 gets its own shop with CT_DEP set and yesterday's fiscal date. The
            // owner-level parameter row enables the cash return task for that company only.
            DocFixture.sql("INSERT INTO COMPANY (COMPANY_ID) VALUES (992441)",
                "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_TYPE, SHOP_STATUS, CT_DEP, FSCL_DATE) "
                    + "VALUES (992442, 992441, 'SS', 'A', 'T', CURRENT_DATE - INTERVAL 1 DAY)",
                "INSERT INTO SYS_PARAMETER_DTL (PARM_ID, OWNER_ID, PARM_VALUE) "
                    + "VALUES ('SHOP_CASH_RETURN_TASK_ENABLED', 992441, 'T')");
            RecordSet[] rlb = DocFixture.structure(bills, 7);
            // The third record set is the payment set, paying 35 in currency 1 at rate 1 to match
            // the total. That payment is the cash the return job hands back.
            DocFixture.row(rlb[0], "SHOP_ID", 992442, "RLB_KIND", "B", "PROGRESS", "EX", "TTL_QTY", 1, "TTL_VAL", 35);
            DocFixture.row(rlb[1], "LINE_NUM", 1, "PROD_ID", 992441, "QTY", 1, "VAL", 35, "BKS_MODE", "ST");
            DocFixture.row(rlb[2], "LINE_NUM", 1, "PAY_MODE_ID", 992441, "CURR_ID", 1, "ORG_PAY_VAL", 35, "EXCH_RATE", 1,
                "PAY_VAL", 35);
            DocFixture.ok(m, bills.add(null, DocFixture.deltas(rlb), new VariantHolder<Object>(), null, m));
            ShopCashReturnJobHome cashReturn = WaiterFactory.getWaiter(ShopCashReturnJobHome.class);
            VariantHolder<Object> companies = new VariantHolder<Object>(new TransientRecordSet());
            DocFixture.ok(m, cashReturn.list(null, companies, m));
            RecordSet listed = (RecordSet) companies.value;
            // The company is found by id in the listed set, and execute then takes the same id.
            assertEquals(true, listed.locate(0, "COMPANY_ID", new BigDecimal(992441), 0) >= 0);
            DocFixture.ok(m, cashReturn.execute(new BigDecimal(992441), m));
            // The return rows for the shop must sum to the 35 that was paid.
            assertEquals(35, Sql.number("SELECT SUM(PAY_VAL) FROM SDR WHERE SHOP_ID = 992442").intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /** Returns already made on two fiscal days of the range both count: the takings are covered, no bill is made. */
    @Test
    public void cashReturnCountsTheReturnsOfEveryDayOfTheRange() throws Exception {
        // Unlike the other tests, the session's owner is company 992441 itself.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(992441), "USER_CODE", "SA"),
                TxMode.COMMIT, () -> {
            VariantHolder<String> m = new VariantHolder<String>();
            // day1 is two days back and day2 is yesterday, both inside the range passed to
            // generate.
            LocalDate day1 = LocalDate.now().minusDays(2), day2 = day1.plusDays(1);
            // One effective bill took 35 on day1. Two uncancelled RT returns, 20 on day1 and 15 on
            // day2, add up to the same 35.
            DocFixture.sql("INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_TYPE, SHOP_STATUS, CT_DEP) VALUES (992442, 992441, 'SS', 'A', 'T')",
                "INSERT INTO RLB (SHOP_ID, RLB_NUM, EFFECTIVE, FSCL_DATE) VALUES (992442, 'T1', 'T', '" + day1 + "')",
                "INSERT INTO RLB_PAY (SHOP_ID, RLB_NUM, LINE_NUM, PAY_MODE_ID, CURR_ID, ORG_PAY_VAL) VALUES (992442, 'T1', 1, 992441, 1, 35)",
                "INSERT INTO SDR (UNIT_ID, SDR_NUM, SHOP_ID, FSCL_DATE, CURR_ID, PAY_VAL, SDR_RSN, CANCELLED) "
                    + "VALUES (992441, 'T1', 992442, '" + day1 + "', 1, 20, 'RT', 'F'), (992441, 'T2', 992442, '" + day2 + "', 1, 15, 'RT', 'F')");
            HashMap<String, Object> range = new HashMap<String, Object>();
            range.put("FROM_DATE", Date.valueOf(day1));
            range.put("TO_DATE", Date.valueOf(day2));
            // SHOP_IDS is given as a string, here holding a single id.
            range.put("SHOP_IDS", "992442");
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopCashReturnHome.class).generate(range, m));
            // The count stays at the two seeded returns, so generate made no new bill. Counting
            // only day1's 20 would have left 15 to return and added a row.
            assertEquals(2, Sql.number("SELECT COUNT(*) FROM SDR WHERE SHOP_ID = 992442").intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /** With the range "-7,3" a shop ten days behind still carries forward one day. */
    @Test
    public void laggingShopCarriesForwardWithinTheRange() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "USER_CODE", "SA"),
                TxMode.COMMIT, () -> {
            VariantHolder<String> m = new VariantHolder<String>();
            // The shop's fiscal date sits ten days behind today.
            LocalDate day = LocalDate.now().minusDays(10);
            DocFixture.sql("INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_TYPE, SHOP_STATUS, FSCL_DATE) VALUES (992443, 1, 'SS', 'A', '" + day + "')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = '-7,3' WHERE PARM_ID = 'SHOP_FISCAL_DATE_RANGE'");
            // carryForward receives the shop's current fiscal date.
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopSettleHome.class).carryForward(new BigDecimal(992443), Date.valueOf(day), m));
            // The stored date must be exactly one day later, not today. LocalDate.toString gives
            // the ISO yyyy-MM-dd form used for the comparison.
            assertEquals(day.plusDays(1).toString(), Sql.string("SELECT FSCL_DATE FROM SHOP WHERE SHOP_ID = 992443"));
            TxUnit.setRollback();
            return null;
        });
    }

    /** A counter's settle posts the customer delivery order it marked (PS), not leaving it in progress. */
    @Test
    public void counterSettlePostsItsDeliveryOrder() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "USER_CODE", "SA"),
                TxMode.COMMIT, () -> {
            VariantHolder<String> m = new VariantHolder<String>();
            LocalDate day = LocalDate.now().minusDays(1);
            // A parent shop 992443 of type ML and a CT shop 992444 under it share yesterday's
            // fiscal date, and only the child is settled.
            DocFixture.sql("INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_TYPE, SHOP_STATUS, PARN_SHOP_ID, FSCL_DATE) "
                    + "VALUES (992443, 1, 'ML', 'A', NULL, '" + day + "'), (992444, 1, 'CT', 'A', 992443, '" + day + "')",
                "INSERT INTO CDO (CDO_NUM, DELIV_WAREH_ID, FCH_SHOP_ID, DELIV_UNIT_ID, FSCL_DATE, DELIV_WAY, PROGRESS) "
                    + "VALUES ('T992444', 992444, 992444, 1, '" + day + "', 'S', 'PK')");
            // The CT shop is settled for yesterday. The seeded delivery order names it as both
            // delivery warehouse and FCH shop and starts in PK, and it must end in PS.
            DocFixture.ok(m, WaiterFactory.getWaiter(ShopSettleHome.class).settle(new BigDecimal(992444), Date.valueOf(day), m));
            assertEquals("PS", Sql.string("SELECT PROGRESS FROM CDO WHERE CDO_NUM = 'T992444'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
