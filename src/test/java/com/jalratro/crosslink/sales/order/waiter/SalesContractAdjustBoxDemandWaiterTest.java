/*
 * Builds two box sales contracts in one server call that ends in rollback: the first for 5 boxes,
 * and the second for -2 boxes naming the first's PSC number as BASE_PSC_NUM. Each is added,
 * confirmed and checked in turn. The box demand recorded for the first is then read back, before
 * and after the second is unchecked.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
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
 * A box sales contract (5 boxes, its demand kept as boxes) adjusted by a contract made on it (BASE_PSC_NUM, as the batch
 * adjust makes it) of -2 boxes: checked, the adjustment lowers the box demand of the contract it
 * adjusts to 3; unchecked, it gives it back (5). Rolled back.
 */
public class SalesContractAdjustBoxDemandWaiterTest {

    @Test
    public void boxDecreaseLowersTheDemandOfItsBase() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // The UPDATE sets PROD_FORM_RULE 'KP' on the STD policy's SLC row for this test only;
            // it is undone with the rest of the call.
            DocFixture.sql("INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (994111, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (994111, 1), (994112, 994111)",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (994111, 'SELL', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, QTY_DIGIT) VALUES (994111, 'T994111', 0)",
                    "UPDATE DMD_DEF SET PROD_FORM_RULE = 'KP' WHERE SD_PLCY_ID = 'STD' AND DOC_TYPE = 'SLC'");
            SalesContractHome contracts = WaiterFactory.getWaiter(SalesContractHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            String base = null;
            Object adjustment = null;
            // Iteration order matters: base is null on the first pass, so only the second contract
            // names a base.
            for (int box : new int[] {5, -2}) {
                RecordSet[] slc = DocFixture.structure(contracts, 4);
                DocFixture.row(slc[0], "SLC_TYPE", "STD", "VENDEE_ID", 994111, "VDR_WAREH_ID", 994111, "VDE_WAREH_ID", 994112,
                        "BXI_ENABLED", "T", "BASE_PSC_NUM", base);
                // The line goes into set 2, with BOX taken from the loop value.
                DocFixture.row(slc[2], "LINE_NUM", 1, "PROD_CLS_ID", 994111, "COLOR_ID", 1, "EDITION", "-", "EGN_STR", "994111=1",
                        "UNIT_QTY", 1, "BOX", box);
                VariantHolder<Object> key = new VariantHolder<Object>();
                DocFixture.ok(m, contracts.add(null, DocFixture.deltas(slc), key, null, m));
                DocFixture.ok(m, contracts.confirm(key.value, null, m));
                DocFixture.ok(m, contracts.check(key.value, null, m));
                // Set only once, from the first contract's SLC number (element 1 of its key), so
                // it keeps the base's PSC number.
                base = base == null ? Sql.string("SELECT PSC_NUM FROM SLC WHERE UNIT_ID = 1 AND SLC_NUM = :N", "N",
                        ((Object[]) key.value)[1]) : base;
                // Ends as the key of the last contract, the -2 adjustment.
                adjustment = key.value;
            }
            // Demand is found through the SLC whose PSC is the base, so it reads the first
            // contract's boxes: 5 + (-2) = 3 while the adjustment is checked.
            String demand = "SELECT DMD_BOX FROM DMD_BXI WHERE UNIT_ID = 1 AND DMD_DOC_TYPE = 'SLC' AND PROD_CLS_ID = 994111 "
                    + "AND DMD_DOC_NUM = (SELECT SLC_NUM FROM SLC WHERE PSC_NUM = :P)";
            assertEquals(3, Sql.number(demand, "P", base).intValue());
            // Unchecking only the adjustment must give back its 2 boxes: 3 + 2 = 5.
            DocFixture.ok(m, contracts.uncheck(adjustment, null, m));
            assertEquals(5, Sql.number(demand, "P", base).intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
