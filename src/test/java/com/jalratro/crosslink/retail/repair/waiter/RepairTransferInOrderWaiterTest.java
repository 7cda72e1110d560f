/*
 * Checks that executing a repair transfer-in order whose only line is an internal repair order
 * creates no stock receipt. Repair stock management is turned on for owner 1, and warehouse 995740
 * is set as the company's DFLT_RHD_WAREH_ID. The transfer-in is an amend (AM) at progress CK, and
 * its one detail line names repair order T995740, which sits at RG on step 1. After execute the
 * test reads the order's progress together with the count of STB rows whose source is this
 * transfer-in, then rolls back.
 */
package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairTransferInOrderHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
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
 * Repair transfer-in orders executed at a unit keeping its repair stock apart: an amend whose repair
 * orders are internal ones moves no stock, so it leaves no receipt note. Rolled back.
 */
public class RepairTransferInOrderWaiterTest {

    @Test
    public void anAmendOfInternalRepairOrdersAddsNoReceiptNote() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // LOC_ADOPTED 'F' on the warehouse, and REP_KIND 'I' on the repair order, marking it
            // internal, are set here.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (995740, 'T995740', 'T995740', 'A', 1)",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (995740, 1, 'T995740', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (995740, 1, 'WH')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, LOC_ADOPTED) VALUES (995740, 1, 1, 'A', 'F')",
                    "INSERT INTO SYS_PARAMETER_DTL (PARM_ID, OWNER_ID, PARM_VALUE) VALUES ('REPAIR_STOCK_MANAGEMENT', 1, 'T')",
                    "UPDATE COMPANY SET DFLT_RHD_WAREH_ID = 995740 WHERE COMPANY_ID = 1",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID) VALUES (995740)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CLS_ID) VALUES (995740, 995740)",
                    "INSERT INTO RPO (RPO_NUM, UNIT_ID, DOC_DATE, REP_KIND, REG_WAREH_ID, REP_PROD_ID, PROGRESS, EFFECTIVE, SUSPENDED, "
                    + "CANCELLED, LAST_STEP_NUM) VALUES ('T995740', 1, CURDATE(), 'I', 995740, 995740, 'RG', 'T', 'F', 'F', 1)",
                    "INSERT INTO RPO_OP (RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, RPO_OP, IS_REV) VALUES ('T995740', 1, 1, 995740, 'RG', 'F')",
                    "INSERT INTO RTI (UNIT_ID, RTI_NUM, DOC_DATE, WAREH_ID, FROM_UNIT_ID, FROM_WAREH_ID, RTI_OP, IS_REV, PROGRESS, "
                    + "SUSPENDED, CANCELLED) VALUES (1, 'T995740', CURDATE(), 995740, 1, 995740, 'AM', 'F', 'CK', 'F', 'F')",
                    "INSERT INTO RTI_DTL (UNIT_ID, RTI_NUM, RPO_NUM) VALUES (1, 'T995740', 'T995740')");
            VariantHolder<String> m = new VariantHolder<String>();
            // The transfer-in is addressed by an owner id and number pair, passed as an Object
            // array.
            DocFixture.ok(m, WaiterFactory.getWaiter(RepairTransferInOrderHome.class)
                    .execute(new Object[] {Global.HQ_ID, "T995740"}, null, m));
            // "AM 0" means the repair order's progress moved to AM and no STB row was written with
            // SRC_DOC_TYPE 'RTI' for T995740.
            assertEquals("AM 0", Sql.string("SELECT CONCAT(PROGRESS, ' ', (SELECT COUNT(*) FROM STB WHERE SRC_DOC_TYPE = 'RTI' "
                    + "AND SRC_DOC_NUM = 'T995740')) FROM RPO WHERE RPO_NUM = 'T995740'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
