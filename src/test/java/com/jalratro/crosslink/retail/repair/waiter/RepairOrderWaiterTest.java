/*
 * Exercises the repair order waiter with repair stock management turned on and a customer order
 * already holding 70 paid in advance and a settlement value of 70. The seed method builds the
 * shop, warehouse, pay modes, deposit account, gift card, card and order, all keyed 992941. The
 * payments method fills one of the waiter's payment structures with three lines totalling 70. Each
 * test books through register or settle, checks BALANCES, undoes, checks again and rolls back.
 */
package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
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

import java.math.BigDecimal;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * A customer repair order (stock managed) paid by cash 30, deposit 20 and a gift card of 20 at a shop keeping
 * cashier and shop cash: registering books the prepayment and deregistering gives it back; settling and unsettling
 * do the same with the settlement payments. Rolled back.
 */
public class RepairOrderWaiterTest {

    /**
     * The same four numbers as in the other waiter test, but for shop and account 992941: "0 0 100
     * 20" as seeded and "70 70 80 0" once cash 30, deposit 20 and gift card 20 are booked.
     */
    private static final String BALANCES = "SELECT CONCAT(ROUND(COALESCE((SELECT SUM(BALANCE) FROM CC WHERE SHOP_ID = 992941), 0)), ' ', "
            + "ROUND(COALESCE((SELECT SUM(BALANCE) FROM SC WHERE SHOP_ID = 992941), 0)), ' ', ROUND(BALANCE), ' ', ROUND(EGC_BAL)) "
            + "FROM DA WHERE DA_ID = 992941";

    /**
     * lastStep goes into the SQL text as it is, so a null BigDecimal becomes the literal null and
     * LAST_STEP_NUM is stored as NULL. Only a non-null step also gets its RPO_OP row, numbered 1.
     */
    private static void seed(String progress, BigDecimal lastStep) throws Exception {
        DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992941, 'T992941', 'T992941', 'A')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992941, 1, 'WH')",
                "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS, CC_ENABLED, CT_DEP) VALUES (992941, 1, 'A', 'A', 'T', 'T')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS) VALUES (992941, 1, 1, 'A')",
                "INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, DELETED) VALUES (992941, 'T992941C', 'Cash', 'F'), "
                + "(992942, 'T992941D', 'Deposit', 'F'), (992943, 'T992941E', 'Gift card', 'F')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T992941D' WHERE PARM_ID = 'DEPOSIT_PAY_MODE_CODE'",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T992941E' WHERE PARM_ID = 'EGC_PAY_MODE_CODE'",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'REPAIR_STOCK_MANAGEMENT'",
                "INSERT INTO DA (DA_ID, OWNER_ID, DA_STATUS, BALANCE, EGC_BAL, DEP_CNT, PAY_CNT, MAX_DEP_CNT, MAX_PAY_CNT) "
                + "VALUES (992941, 1, 'A', 100, 20, 0, 0, 0, 0)",
                "INSERT INTO EGC (DA_ID, EGC_SN, PAR_VAL, USABLE) VALUES (992941, 1, 20, 'T')",
                "INSERT INTO CARD (CARD_NUM, DA_ID, OWNER_ID, CARD_STATUS) VALUES ('T992941', 992941, 1, 'A')",
                "INSERT INTO RPO (UNIT_ID, RPO_NUM, REP_KIND, JDG_RSLT, PROGRESS, SUSPENDED, CANCELLED, RT_STLD, MON_STLD, REG_WAREH_ID, "
                + "PAID_IN_ADV, STL_VAL, LAST_STEP_NUM, OPR_ID) VALUES (1, 'T992941', 'C', 'P', '" + progress + "', 'F', 'F', 'F', 'F', "
                + "992941, 70, 70, " + lastStep + ", " + Global.SA_ID + ")");
        if (lastStep != null) {
            DocFixture.sql("INSERT INTO RPO_OP (RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, RPO_OP, IS_REV) "
                    + "VALUES ('T992941', 1, 1, 992941, 'RP', 'F')");
        }
    }

    /** The lines paid by cash 30, deposit 20 and gift card 20, in the waiter's structure of that payment table. */
    private static RecordSet payments(RepairOrderWaiter waiter, int set) throws Exception {
        // Takes set `set` from the waiter's four-set structure: index 1 is used as RPO_PPY for
        // register and index 2 as RPO_SPY for settle. The lines add up to 30+20+20=70, matching
        // the order's PAID_IN_ADV and STL_VAL.
        RecordSet lines = DocFixture.structure(waiter, 4)[set];
        DocFixture.row(lines, "LINE_NUM", 1, "PAY_MODE_ID", 992941, "CURR_ID", 1, "ORG_PAY_VAL", 30, "EXCH_RATE", 1, "PAY_VAL", 30,
                "SWF_NUM", "");
        DocFixture.row(lines, "LINE_NUM", 2, "PAY_MODE_ID", 992942, "CURR_ID", 1, "CARD_NUM", "T992941", "ORG_PAY_VAL", 20,
                "EXCH_RATE", 1, "PAY_VAL", 20, "SWF_NUM", "");
        DocFixture.row(lines, "LINE_NUM", 3, "PAY_MODE_ID", 992943, "CURR_ID", 1, "CARD_NUM", "T992941", "ORG_PAY_VAL", 20,
                "EXCH_RATE", 1, "PAY_VAL", 20, "SWF_NUM", "");
        return lines;
    }

    @Test
    public void deregisterGivesBackWhatRegisterBooked() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // A CN order with no step, which is the state register is called from here.
            seed("CN", null);
            // register and settle take a map keyed by name: WAREH_ID, plus the payment lines under
            // RPO_PPY or RPO_SPY.
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("WAREH_ID", new BigDecimal(992941));
            data.put("RPO_PPY", payments(new RepairOrderWaiter(), 1));
            RepairOrderHome waiter = WaiterFactory.getWaiter(RepairOrderHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, waiter.register("T992941", data, null, m));
            assertEquals("70 70 80 0", Sql.string(BALANCES));
            DocFixture.ok(m, waiter.deregister("T992941", null, m));
            assertEquals("0 0 100 20", Sql.string(BALANCES));
            // Rolls back everything this test booked, the seed included.
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void unsettleGivesBackWhatSettleBooked() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Progress RP with step 1, so an RPO_OP row exists for settle to work from.
            seed("RP", BigDecimal.ONE);
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("WAREH_ID", new BigDecimal(992941));
            data.put("RPO_SPY", payments(new RepairOrderWaiter(), 2));
            RepairOrderHome waiter = WaiterFactory.getWaiter(RepairOrderHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, waiter.settle("T992941", data, null, m));
            assertEquals("70 70 80 0", Sql.string(BALANCES));
            DocFixture.ok(m, waiter.unsettle("T992941", null, m));
            assertEquals("0 0 100 20", Sql.string(BALANCES));
            TxUnit.setRollback();
            return null;
        });
    }
}
