/*
 * Drives the sales contract waiter, and in some cases the purchase contract and purchase contract
 * generate waiters, through whole document flows. Each flow runs in a committing session that ends
 * in TxUnit.setRollback, so seeded rows and documents do not persist. Each test seeds its own
 * type, vendee, warehouses and products with ids in its own 9924xx block and builds header and
 * line sets from DocFixture.structure with four sets. It adds the contract and reads the number
 * from element 1 of the returned key array. Later steps check PSC progress and totals, delivery
 * tasks, DMD demand rows, privilege messages and the AF_BND flag by SQL.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractGenerateHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A sales contract goes add -> confirm -> check (SalesContractWaiter as SalesContractFrame calls
 * it): a suspended contract cannot be confirmed, its totals are the sums of its lines, and once
 * checked it takes effect and its warehouse gets a delivery task, which unchecking withdraws;
 * confirming it again is refused, and so is adding one for a user without SALES_CONTRACT_ADD.
 * Rolled back.
 */
public class SalesContractWaiterTest {

    /**
     * Runs the flow in the class comment for one line of 5 units at 10, so the expected totals are
     * 5 and 50.
     */
    @Test
    public void contractTakesEffect() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Warehouse 992401 belongs to owner 1 and has a SELL delivery mode with AUTO_EXEC 'F',
            // while warehouse 992402 is owned by vendee 992401 and serves as the vendee warehouse
            // in the header.
            DocFixture.sql("INSERT INTO SLC_TYPE (SLC_TYPE, PSC_TYPE, SL_BRDG_MODE, AF_REQD, ACTIVE) VALUES ('T992401', 'N', 'D', 'F', 'T')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992401, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992401, 1), (992402, 992401)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992401, 'T992401')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992401, 'T992401', 992401)",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (992401, 'SELL', 'F')");
            SalesContractHome contracts = WaiterFactory.getWaiter(SalesContractHome.class);
            // Of the four record sets, index 0 takes the header and index 1 the lines; a later
            // test puts application fees in index 3.
            RecordSet[] slc = DocFixture.structure(contracts, 4);
            DocFixture.row(slc[0], "SLC_TYPE", "T992401", "VENDEE_ID", 992401, "VDR_WAREH_ID", 992401, "VDE_WAREH_ID", 992402);
            // QTY 5 times FNL_PRICE 10 gives VAL 50, which is what TTL_QTY and TTL_VAL must add up
            // to after check.
            DocFixture.row(slc[1], "LINE_NUM", 1, "PROD_ID", 992401, "QTY", 5, "UNIT_PRICE", 10, "FNL_PRICE", 10, "VAL", 50,
                    "TAX", 0, "MKV", 50);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // add fills key, and every later query reads element 1 of that array as the SLC
            // number.
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(slc), key, null, m));
            // Confirm after suspend must fail and succeeds only after resume, so the suspension
            // alone is what blocks it.
            DocFixture.ok(m, contracts.suspend(key.value, null, m));
            assertFalse(contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.resume(key.value, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            // Joins the contract to its PSC row by PSC_NUM under unit 1 to read progress, effect
            // and totals.
            RecordSet psc = Sql.load(null, "SELECT B.PROGRESS, B.EFFECTIVE, B.TTL_QTY, B.TTL_VAL FROM SLC A INNER JOIN PSC B "
                    + "ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = 1 AND A.SLC_NUM = :N", "N", ((Object[]) key.value)[1]);
            assertEquals("CK", psc.getRecord(0).getField("PROGRESS").getString());
            assertEquals("T", psc.getRecord(0).getField("EFFECTIVE").getString());
            assertEquals(5, psc.getRecord(0).getField("TTL_QTY").getNumber().intValue());
            assertEquals(50, psc.getRecord(0).getField("TTL_VAL").getNumber().intValue());
            // The delivery task is found by document type SLC and the contract number, and its
            // TTL_QTY must equal the line's 5.
            assertEquals(5, Sql.number("SELECT TTL_QTY FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM = :N",
                    "N", ((Object[]) key.value)[1]).intValue());
            // Once checked, confirm returns false; uncheck then succeeds and Sql.value returns
            // null for the task lookup by this number.
            assertFalse(contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.uncheck(key.value, null, m));
            assertEquals(null, Sql.value("SELECT TTL_QTY FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM = :N",
                    "N", ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * A checked contract registers its lines as SLC demand (with the company's SD policy defining
     * SLC demand), which the purchase contract generate screen lists in its demand mode; uncheck
     * takes it back.
     */
    @Test
    public void checkRegistersDemand() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Policy T992411 has a DMD_DEF row for SLC and a SUP_DEF row for PUC, and company 1 is
            // pointed at it, so checking an SLC under unit 1 has a policy to register demand
            // under.
            DocFixture.sql("INSERT INTO SLC_TYPE (SLC_TYPE, PSC_TYPE, SL_BRDG_MODE, AF_REQD, ACTIVE) VALUES ('T992411', 'N', 'D', 'F', 'T')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992411, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992411, 1), (992412, 992411)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992411, 'T992411')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992411, 'T992411', 992411)",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (992411, 'SELL', 'F')",
                    "INSERT INTO SD_PLCY (SD_PLCY_ID, SD_PLCY_NAME) VALUES ('T992411', 'T992411')",
                    "INSERT INTO DMD_DEF (SD_PLCY_ID, DOC_TYPE, DFLT_SUP_MODE) VALUES ('T992411', 'SLC', 'B')",
                    "INSERT INTO SUP_DEF (SD_PLCY_ID, DOC_TYPE, DFLT_DMD_MODE) VALUES ('T992411', 'PUC', 'B')",
                    "UPDATE COMPANY SET SD_PLCY_ID = 'T992411' WHERE COMPANY_ID = 1");
            SalesContractHome contracts = WaiterFactory.getWaiter(SalesContractHome.class);
            RecordSet[] slc = DocFixture.structure(contracts, 4);
            DocFixture.row(slc[0], "SLC_TYPE", "T992411", "VENDEE_ID", 992411, "VDR_WAREH_ID", 992411, "VDE_WAREH_ID", 992412);
            DocFixture.row(slc[1], "LINE_NUM", 1, "PROD_ID", 992411, "QTY", 5, "UNIT_PRICE", 10, "FNL_PRICE", 10, "VAL", 50,
                    "TAX", 0, "MKV", 50);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(slc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            // Asks the generate waiter for requirements with DOC_TYPE SLC and BXI_ENABLED 'F',
            // then scans the rows for this contract's number.
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("DOC_TYPE", "SLC");
            criteria.put("BXI_ENABLED", "F");
            VariantHolder<Object> list = new VariantHolder<Object>(new RecordSet());
            DocFixture.ok(m, WaiterFactory.getWaiter(PurchaseContractGenerateHome.class).listRequirement(criteria, null, list, m));
            RecordSet rs = (RecordSet) list.value;
            int found = 0;
            for (int i = 0; i < rs.recordCount(); i++) {
                // Only this contract's rows count because other SLC demand may be listed; exactly
                // one must match, with product 992411 and quantity 5.
                if (rs.getRecord(i).getField("DMD_DOC_NUM").getString().equals(((Object[]) key.value)[1])) {
                    assertEquals(992411, rs.getRecord(i).getField("PROD_ID").getNumber().intValue());
                    assertEquals(5, rs.getRecord(i).getField("DMD_QTY").getNumber().intValue());
                    found++;
                }
            }
            assertEquals(1, found);
            DocFixture.ok(m, contracts.uncheck(key.value, null, m));
            // After uncheck, the DMD table itself is counted rather than the list, so any leftover
            // row fails the test, not only rows the list would show.
            assertEquals(0, Sql.number("SELECT COUNT(*) FROM DMD WHERE UNIT_ID = 1 AND DMD_DOC_TYPE = 'SLC' AND DMD_DOC_NUM = :N",
                    "N", ((Object[]) key.value)[1]).intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * A domain vender's contract made by the vendee's purchase contract: its demand goes when the
     * vendee unchecks and comes back once (not twice) when the vendee checks again.
     */
    @Test
    public void vendeeRecheckRegistersDemandOnce() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Unit 992421 is an active domain with its own company pointed at policy T992421,
            // which has a DMD_DEF row for SLC. Warehouse 992422 of owner 1 receives by PURC, and
            // warehouse 992423 of that unit delivers by SELL.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992421, 'T992421', 'A')",
                    "INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_STATUS, SA_ID) VALUES (992421, 'A', 1)",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992422, 1), (992423, 992421)",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992422, 'PURC', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (992423, 'SELL', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992421, 'T992421')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992421, 'T992421', 992421)",
                    "INSERT INTO SD_PLCY (SD_PLCY_ID, SD_PLCY_NAME) VALUES ('T992421', 'T992421')",
                    "INSERT INTO DMD_DEF (SD_PLCY_ID, DOC_TYPE, DFLT_SUP_MODE) VALUES ('T992421', 'SLC', 'B')",
                    "INSERT INTO COMPANY (COMPANY_ID, SD_PLCY_ID) VALUES (992421, 'T992421')");
            PurchaseContractHome purchase = WaiterFactory.getWaiter(PurchaseContractHome.class);
            RecordSet[] puc = DocFixture.structure(purchase, 4);
            // With SLC_AUTO_GEN 'T' the test expects checking the purchase contract to leave a
            // sales contract under the same PSC, which it looks up next by that PSC number.
            DocFixture.row(puc[0], "VENDER_ID", 992421, "VDE_WAREH_ID", 992422, "VDR_WAREH_ID", 992423, "SLC_AUTO_GEN", "T");
            DocFixture.row(puc[1], "LINE_NUM", 1, "PROD_ID", 992421, "QTY", 5, "UNIT_PRICE", 10, "FNL_PRICE", 10, "VAL", 50,
                    "TAX", 0, "MKV", 50);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, purchase.add(null, DocFixture.deltas(puc), key, null, m));
            DocFixture.ok(m, purchase.confirm(key.value, null, m));
            DocFixture.ok(m, purchase.check(key.value, null, m));
            String psc = Sql.string("SELECT PSC_NUM FROM PUC WHERE UNIT_ID = 1 AND PUC_NUM = :N", "N", ((Object[]) key.value)[1]);
            // OWNER_ID in the session context is switched to 992421 for the sales contract lookup
            // and check, then switched back to the HQ before the purchase contract is touched
            // again.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", new BigDecimal(992421));
            Object slc = WaiterFactory.getWaiter(SalesContractHome.class).getKeyByInnerId(psc);
            DocFixture.ok(m, WaiterFactory.getWaiter(SalesContractHome.class).check(slc, null, m));
            // SUM over no matching rows gives null rather than 0, which is why the assertion after
            // uncheck expects null.
            String demand = "SELECT SUM(DMD_QTY) FROM DMD WHERE UNIT_ID = 992421 AND DMD_DOC_TYPE = 'SLC' AND DMD_DOC_NUM = :N";
            assertEquals(5, Sql.number(demand, "N", ((Object[]) slc)[1]).intValue());
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", Global.HQ_ID);
            DocFixture.ok(m, purchase.uncheck(key.value, null, m));
            assertEquals(null, Sql.number(demand, "N", ((Object[]) slc)[1]));
            // After the purchase contract is checked again, the PSC must be back at CK and the sum
            // must be 5, not 10, so the demand is counted once.
            DocFixture.ok(m, purchase.check(key.value, null, m));
            assertEquals("CK", Sql.string("SELECT PROGRESS FROM PSC WHERE PSC_NUM = :P", "P", psc));
            assertEquals(5, Sql.number(demand, "N", ((Object[]) slc)[1]).intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * A user holding SALES_CONTRACT_MODIFY for one vendee only cannot modify a contract of another
     * vendee, not even by naming their own vendee in it.
     */
    @Test
    public void modifyNeedsRightsOnStoredVendee() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // User 992439 holds SALES_CONTRACT_MODIFY under owner 1 with UNLIMITED 'F' and a
            // detail row for vendee 992432 only, while the contract is made for vendee 992431.
            DocFixture.sql("INSERT INTO SLC_TYPE (SLC_TYPE, PSC_TYPE, SL_BRDG_MODE, AF_REQD, ACTIVE) VALUES ('T992431', 'N', 'D', 'F', 'T')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992431, 1, 'A'), (992432, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992431, 1), (992433, 992431)",
                    "INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (992439, 1, 'SALES_CONTRACT_MODIFY', 'F')",
                    "INSERT INTO SYS_USER_PRIV_DTL (USER_ID, OWNER_ID, PRIV_ID, UNIT_ID) VALUES (992439, 1, 'SALES_CONTRACT_MODIFY', 992432)");
            SalesContractHome contracts = WaiterFactory.getWaiter(SalesContractHome.class);
            RecordSet[] slc = DocFixture.structure(contracts, 4);
            DocFixture.row(slc[0], "SLC_TYPE", "T992431", "VENDEE_ID", 992431, "VDR_WAREH_ID", 992431, "VDE_WAREH_ID", 992433);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(slc), key, null, m));
            // get loads the stored contract into fresh structure sets, and the first header record
            // becomes the old side of the delta.
            VariantHolder<Object> sets = new VariantHolder<Object>(DocFixture.structure(contracts, 4));
            DocFixture.ok(m, contracts.get(key.value, sets, m));
            Record old = ((RecordSet[]) sets.value)[0].getRecord(0);
            Record changed = (Record) old.clone();
            // The clone names the user's own vendee 992432, so the refusal has to come from the
            // stored vendee 992431.
            changed.getField("VENDEE_ID").setNumber(new BigDecimal(992432));
            DeltaRecordSet head = new DeltaRecordSet(old.getFormat());
            head.append(0, 2, changed, old);
            // The user is switched only after add and get have run as the first user, so only
            // modify meets the limited right.
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", new BigDecimal(992439));
            assertFalse(contracts.modify(key.value, new DeltaRecordSet[] {head}, new VariantHolder<Object>(), null, m));
            assertTrue(m.value, m.value.contains("SALES_CONTRACT_MODIFY"));
            TxUnit.setRollback();
            return null;
        });
    }

    /** Modifying a contract so that all its application fees go clears AF_BND. */
    @Test
    public void modifyDroppingAllFeesClearsFeeFlag() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SLC_TYPE (SLC_TYPE, PSC_TYPE, SL_BRDG_MODE, AF_REQD, ACTIVE) VALUES ('T992441', 'N', 'D', 'F', 'T')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992441, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992441, 1), (992442, 992441)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992441, 'T992441')");
            SalesContractHome contracts = WaiterFactory.getWaiter(SalesContractHome.class);
            RecordSet[] slc = DocFixture.structure(contracts, 4);
            DocFixture.row(slc[0], "SLC_TYPE", "T992441", "VENDEE_ID", 992441, "VDR_WAREH_ID", 992441, "VDE_WAREH_ID", 992442);
            // One fee row of 7 for class 992441 in set 3 is why AF_BND is expected to be 'T' right
            // after add.
            DocFixture.row(slc[3], "PROD_CLS_ID", 992441, "APP_FEE", 7);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(slc), key, null, m));
            String flag = "SELECT AF_BND FROM SLC WHERE UNIT_ID = 1 AND SLC_NUM = :N";
            assertEquals("T", Sql.string(flag, "N", ((Object[]) key.value)[1]));
            VariantHolder<Object> sets = new VariantHolder<Object>(DocFixture.structure(contracts, 4));
            DocFixture.ok(m, contracts.get(key.value, sets, m));
            RecordSet[] loaded = (RecordSet[]) sets.value;
            Record old = loaded[0].getRecord(0);
            // The head delta pairs an unchanged clone with the original, and the fee delta pairs
            // null with the only loaded fee row, so no fee is left after modify.
            DeltaRecordSet head = new DeltaRecordSet(old.getFormat()), fees = new DeltaRecordSet(loaded[3].getFormat());
            head.append(0, 2, (Record) old.clone(), old);
            fees.append(0, 3, null, loaded[3].getRecord(0));
            // Only sets 0 and 3 carry deltas; the other two are passed as null.
            DocFixture.ok(m, contracts.modify(key.value, new DeltaRecordSet[] {head, null, null, fees}, new VariantHolder<Object>(),
                    null, m));
            assertEquals("F", Sql.string(flag, "N", ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * User 992499 has no privilege rows seeded, so add must fail with a message naming
     * SALES_CONTRACT_ADD; the header holds only vendee and warehouse ids, none of them seeded in
     * this session.
     */
    @Test
    public void userWithoutPrivilegeCannotAdd() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", new BigDecimal(992499), "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            SalesContractHome contracts = WaiterFactory.getWaiter(SalesContractHome.class);
            RecordSet[] slc = DocFixture.structure(contracts, 4);
            DocFixture.row(slc[0], "VENDEE_ID", 992401, "VDR_WAREH_ID", 992401);
            VariantHolder<String> m = new VariantHolder<String>();
            assertFalse(contracts.add(null, DocFixture.deltas(slc), new VariantHolder<Object>(), null, m));
            assertTrue(m.value, m.value.contains("SALES_CONTRACT_ADD"));
            TxUnit.setRollback();
            return null;
        });
    }
}
