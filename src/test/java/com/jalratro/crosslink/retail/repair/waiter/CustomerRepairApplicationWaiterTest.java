/*
 * Exercises the customer repair application waiter inside a server call made as the SA user for
 * the HQ owner. Each test seeds one shop, warehouse, deposit account, gift card, card, product and
 * application, all keyed 992931. It then drives the waiter through the home interface from
 * WaiterFactory, while a directly constructed waiter builds record structures, lists the flow and
 * reads the document back. Results are checked with SQL, and TxUnit.setRollback is called at the
 * end so the COMMIT-mode call leaves nothing behind. BALANCES is the shared before-and-after
 * measure for the payment tests.
 */
package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.CustomerRepairApplicationHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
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

import static org.junit.Assert.assertEquals;

/**
 * A customer repair application paid by cash 30, deposit 20 and a gift card of 20 at a shop keeping cashier and
 * shop cash: checking books them, unchecking gives them back; settling and unsettling do the same with the
 * settlement payments. A settled application shows its settler, and one passed to another unit shows that unit
 * as its duty unit. Undoing a step is refused before the first step, and undoing a transfer leaves the repair before
 * it in place. Rolled back.
 */
public class CustomerRepairApplicationWaiterTest {

    /**
     * Returns four rounded numbers: the cashier cash total and the shop cash total for the shop (0
     * when there are no rows), then the deposit account balance and gift card balance. Seeded,
     * they read "0 0 100 20". After cash 30, deposit 20 and gift card 20 are booked they read "70
     * 70 80 0": both cash totals become 30+20+20=70, the deposit falls 100-20=80, and the gift
     * card falls 20-20=0.
     */
    private static final String BALANCES = "SELECT CONCAT(ROUND(COALESCE((SELECT SUM(BALANCE) FROM CC WHERE SHOP_ID = 992931), 0)), ' ', "
            + "ROUND(COALESCE((SELECT SUM(BALANCE) FROM SC WHERE SHOP_ID = 992931), 0)), ' ', ROUND(BALANCE), ' ', ROUND(EGC_BAL)) "
            + "FROM DA WHERE DA_ID = 992931";

    /**
     * progress becomes CRA.PROGRESS, and the application starts at CUR_STEP_NUM 0. The two
     * SYS_PARAMETER updates point the deposit and gift-card pay mode codes at the seeded modes
     * 992932 and 992933, so payment lines using those modes are treated as deposit and gift card.
     */
    private static void seed(String progress, String payTable) throws Exception {
        DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992931, 'T992931', 'T992931', 'A')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992931, 1, 'SH')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992931, 1, 'T992931')",
                "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS, CC_ENABLED, CT_DEP) VALUES (992931, 1, 'A', 'A', 'T', 'T')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (992931, 1, 1, 'A')",
                "INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, DELETED) VALUES (992931, 'T992931C', 'Cash', 'F'), "
                + "(992932, 'T992931D', 'Deposit', 'F'), (992933, 'T992931E', 'Gift card', 'F')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T992931D' WHERE PARM_ID = 'DEPOSIT_PAY_MODE_CODE'",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T992931E' WHERE PARM_ID = 'EGC_PAY_MODE_CODE'",
                "INSERT INTO DA (DA_ID, OWNER_ID, DA_STATUS, BALANCE, EGC_BAL, DEP_CNT, PAY_CNT, MAX_DEP_CNT, MAX_PAY_CNT) "
                + "VALUES (992931, 1, 'A', 100, 20, 0, 0, 0, 0)",
                "INSERT INTO EGC (DA_ID, EGC_SN, PAR_VAL, USABLE) VALUES (992931, 1, 20, 'T')",
                "INSERT INTO CARD (CARD_NUM, DA_ID, OWNER_ID, CARD_STATUS) VALUES ('T992931', 992931, 1, 'A')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID) VALUES (992931)",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CLS_ID) VALUES (992931, 992931)",
                "INSERT INTO CRA (UNIT_ID, SHOP_ID, CRA_NUM, PROD_ID, PROGRESS, SUSPENDED, CANCELLED, CUR_STEP_NUM, FSCL_UNIT_ID, "
                + "OPEN_FSCL_DATE, OPR_ID) VALUES (1, 992931, 'T992931', 992931, '" + progress + "', 'F', 'F', 0, 1, CURDATE(), "
                + Global.SA_ID + ")");
        // Only when a table is named are the three payment lines inserted: cash 30 with no card,
        // then deposit 20 and gift card 20, both on card T992931. A null payTable seeds the
        // application with no payment lines at all.
        if (payTable != null) {
            DocFixture.sql("INSERT INTO " + payTable + " (SHOP_ID, CRA_NUM, LINE_NUM, PAY_MODE_ID, CURR_ID, CARD_NUM, ORG_PAY_VAL, "
                    + "EXCH_RATE, PAY_VAL, SWF_NUM) VALUES (992931, 'T992931', 1, 992931, 1, NULL, 30, 1, 30, ''), "
                    + "(992931, 'T992931', 2, 992932, 1, 'T992931', 20, 1, 20, ''), (992931, 'T992931', 3, 992933, 1, 'T992931', 20, 1, 20, '')");
        }
    }

    @Test
    public void uncheckGivesBackWhatCheckBooked() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Progress CN with prepayment lines in CRA_PPY is the state from which check is called
            // here.
            seed("CN", "CRA_PPY");
            CustomerRepairApplicationHome waiter = WaiterFactory.getWaiter(CustomerRepairApplicationHome.class);
            // The key is the shop id as a BigDecimal followed by the application number, the same
            // pair used as the seeded CRA's SHOP_ID and CRA_NUM.
            Object[] key = new Object[] {new BigDecimal(992931), "T992931"};
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, waiter.check(key, null, m));
            assertEquals("70 70 80 0", Sql.string(BALANCES));
            DocFixture.ok(m, waiter.uncheck(key, null, m));
            assertEquals("0 0 100 20", Sql.string(BALANCES));
            // Marks the transaction for rollback before returning, so the seed and everything the
            // waiter booked are undone although the call runs in COMMIT mode.
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void unsettleGivesBackWhatSettleBooked() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            seed("RP", null);
            // The raw waiter is used only to build three empty record sets in its structure. Set 0
            // takes the header with STL_VAL 70, which is 30+20+20, and set 2 takes the three
            // settlement payment lines.
            CustomerRepairApplicationWaiter raw = new CustomerRepairApplicationWaiter();
            RecordSet[] sets = DocFixture.structure(raw, 3);
            DocFixture.row(sets[0], "STL_VAL", 70);
            DocFixture.row(sets[2], "LINE_NUM", 1, "PAY_MODE_ID", 992931, "CURR_ID", 1, "ORG_PAY_VAL", 30, "EXCH_RATE", 1, "PAY_VAL", 30,
                    "SWF_NUM", "");
            DocFixture.row(sets[2], "LINE_NUM", 2, "PAY_MODE_ID", 992932, "CURR_ID", 1, "CARD_NUM", "T992931", "ORG_PAY_VAL", 20,
                    "EXCH_RATE", 1, "PAY_VAL", 20, "SWF_NUM", "");
            DocFixture.row(sets[2], "LINE_NUM", 3, "PAY_MODE_ID", 992933, "CURR_ID", 1, "CARD_NUM", "T992931", "ORG_PAY_VAL", 20,
                    "EXCH_RATE", 1, "PAY_VAL", 20, "SWF_NUM", "");
            CustomerRepairApplicationHome waiter = WaiterFactory.getWaiter(CustomerRepairApplicationHome.class);
            Object[] key = new Object[] {new BigDecimal(992931), "T992931"};
            VariantHolder<String> m = new VariantHolder<String>();
            // settle takes the header set together with the first element of the deltas built from
            // the payment lines.
            DocFixture.ok(m, waiter.settle(key, new Object[] {sets[0], DocFixture.deltas(sets[2])[0]}, null, m));
            assertEquals("70 70 80 0", Sql.string(BALANCES));
            DocFixture.ok(m, waiter.unsettle(key, null, m));
            assertEquals("0 0 100 20", Sql.string(BALANCES));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void aSettledApplicationShowsItsSettlerNotItsChecker() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            seed("RP", null);
            // A different person is stored as the checker, so a header that showed the checker
            // would fail the check below.
            DocFixture.sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME) VALUES (995700, 'T995700', 'Checker T995700')",
                    "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM) VALUES (995700, 1, 'T995700')",
                    "UPDATE CRA SET CHKR_ID = 995700 WHERE SHOP_ID = 992931 AND CRA_NUM = 'T992931'");
            CustomerRepairApplicationWaiter raw = new CustomerRepairApplicationWaiter();
            RecordSet[] sets = DocFixture.structure(raw, 3);
            // A settlement value of 0 with no payment lines, since this test looks only at who
            // settled.
            DocFixture.row(sets[0], "STL_VAL", 0);
            Object[] key = new Object[] {new BigDecimal(992931), "T992931"};
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(CustomerRepairApplicationHome.class)
                    .settle(key, new Object[] {sets[0], DocFixture.deltas(sets[2])[0]}, null, m));
            VariantHolder<Object> doc = new VariantHolder<Object>();
            DocFixture.ok(m, raw.get(key, doc, m));
            Record header = ((RecordSet[]) doc.value)[0].getRecord(0);
            // The expected number and name are those of the SA user the session runs as.
            assertEquals("SA System Administrator", header.getField("STLR_NUM").getString() + " "
                    + header.getField("STLR_NAME").getString());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void anApplicationPassedToAnotherUnitShowsThatUnitAsDutyUnit() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // The application starts at CK, and a second unit 995701 is seeded as the target of
            // the transfer.
            seed("CK", null);
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (995701, 'T995701', 'Unit T995701', 'A')");
            CustomerRepairApplicationWaiter raw = new CustomerRepairApplicationWaiter();
            RecordSet[] sets = DocFixture.structure(raw, 3);
            DocFixture.row(sets[0], "REP_FEE", 0);
            Object[] key = new Object[] {new BigDecimal(992931), "T992931"};
            VariantHolder<String> m = new VariantHolder<String>();
            // listFlow fills this transient set; the row added next chooses processing mode T with
            // the next unit and warehouse 995701.
            VariantHolder<Object> flow = new VariantHolder<Object>(new TransientRecordSet());
            DocFixture.ok(m, raw.listFlow(key, flow, m));
            DocFixture.row((RecordSet) flow.value, "CRA_PROC_MODE", "T", "NEXT_UNIT_ID", 995701, "NEXT_WAREH_ID", 995701);
            DocFixture.ok(m, WaiterFactory.getWaiter(CustomerRepairApplicationHome.class)
                    .process(key, new RecordSet[] {sets[0], (RecordSet) flow.value}, null, m));
            VariantHolder<Object> doc = new VariantHolder<Object>();
            DocFixture.ok(m, raw.get(key, doc, m));
            Record header = ((RecordSet[]) doc.value)[0].getRecord(0);
            // Expects the duty unit's id, number and name, joined by single spaces.
            assertEquals("995701 T995701 Unit T995701", header.getField("DUTY_UNIT_ID").getNumber() + " "
                    + header.getField("DUTY_UNIT_NUM").getString() + " " + header.getField("DUTY_UNIT_NAME").getString());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void unprocessBeforeAnyStepIsRefused() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            seed("CK", null);
            Object[] key = new Object[] {new BigDecimal(992931), "T992931"};
            VariantHolder<String> m = new VariantHolder<String>();
            // With CUR_STEP_NUM still 0 there is no step to undo, so unprocess is expected to
            // return false and leave the application at "CK 0".
            assertEquals(false, WaiterFactory.getWaiter(CustomerRepairApplicationHome.class).unprocess(key, null, m));
            assertEquals("CK 0", Sql.string("SELECT CONCAT(PROGRESS, ' ', ROUND(CUR_STEP_NUM)) FROM CRA WHERE SHOP_ID = 992931 AND CRA_NUM = 'T992931'"));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void undoingATransferAfterTheRepairLeavesItRepaired() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            seed("CK", null);
            CustomerRepairApplicationWaiter raw = new CustomerRepairApplicationWaiter();
            RecordSet[] sets = DocFixture.structure(raw, 3);
            DocFixture.row(sets[0], "REP_FEE", 0);
            Object[] key = new Object[] {new BigDecimal(992931), "T992931"};
            VariantHolder<String> m = new VariantHolder<String>();
            CustomerRepairApplicationHome waiter = WaiterFactory.getWaiter(CustomerRepairApplicationHome.class);
            VariantHolder<Object> flow = new VariantHolder<Object>(new TransientRecordSet());
            DocFixture.ok(m, raw.listFlow(key, flow, m));
            // Two process calls are made, R and then T. The flow set is cleared before each so it
            // holds a single row, and the step number goes from 0 to 1 to 2.
            for (String mode : new String[] {"R", "T"}) {
                ((RecordSet) flow.value).clear();
                DocFixture.row((RecordSet) flow.value, "CRA_PROC_MODE", mode);
                DocFixture.ok(m, waiter.process(key, new RecordSet[] {sets[0], (RecordSet) flow.value}, null, m));
            }
            // The first undo removes only the T step, giving "RP 1"; the second removes R, giving
            // back "CK 0".
            DocFixture.ok(m, waiter.unprocess(key, null, m));
            assertEquals("RP 1", Sql.string("SELECT CONCAT(PROGRESS, ' ', ROUND(CUR_STEP_NUM)) FROM CRA WHERE SHOP_ID = 992931 AND CRA_NUM = 'T992931'"));
            DocFixture.ok(m, waiter.unprocess(key, null, m));
            assertEquals("CK 0", Sql.string("SELECT CONCAT(PROGRESS, ' ', ROUND(CUR_STEP_NUM)) FROM CRA WHERE SHOP_ID = 992931 AND CRA_NUM = 'T992931'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
