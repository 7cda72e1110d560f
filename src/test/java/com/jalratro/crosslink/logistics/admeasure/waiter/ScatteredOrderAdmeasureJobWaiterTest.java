/*
 * Runs the scattered order admeasure job in-process inside one server session and transaction,
 * after inserting its own circle T9924, a unit 991241 acting as both shop and warehouse with 5 in
 * stock, and a customer order of 2 with AUTO_ADM 'T'. The job gets its parameters as a map, as its
 * task passes them; the test then reads the order's progress and the delivery order quantity
 * inside the same transaction before marking it for rollback, so nothing stays in the database.
 */
package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.ScatteredOrderAdmeasureJobHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The scattered order admeasure job (as its task calls it, warehouse scope DEFAULT) allocates a
 * submitted customer order of a retail circle to its shop, which holds the goods. Rolled back.
 */
public class ScatteredOrderAdmeasureJobWaiterTest {

    @Test
    public void jobAllocatesCustomerOrderToItsShop() throws Exception {
        // The session carries the system administrator as user and the head office as owner;
        // TxMode.COMMIT is given, but setRollback at the end of the body undoes every insert and
        // every change the job made.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Differs from the client test's data only in ids and in AUTO_ADM, which is 'T' here.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (991241, 'T991241', 'T991241', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (991241, 1, 'T991241', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (991241, 1, 'WH'), (991241, 1, 'SP')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED, NEG_STK) VALUES (991241, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (991241, 1, 'A', 'A')",
                    "INSERT INTO RCC (RCC_ID, RCC_NAME, OWNER_ID) VALUES ('T9924', 'T9924', 1)",
                    "INSERT INTO RCC_SHOP (RCC_ID, SHOP_ID) VALUES ('T9924', 991241)",
                    "INSERT INTO RCC_WAREH (RCC_ID, WAREH_ID, STK_PUBL_RATE) VALUES ('T9924', 991241, 1)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT) VALUES "
                    + "(991241, 'T991241', 'T991241', 'T', 0)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(991241, 'T991241', 991241, 0, 0, 'E1', 'F')",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(991241, 991241, 5, 0, 0, 0, 0)",
                    "INSERT INTO CUO (CUO_NUM, DOC_DATE, UNIT_ID, SHOP_ID, RCC_ID, ALLOC_INVD, DELIV_WAY, TTL_QTY, TTL_VAL, "
                    + "TTL_DELIV_QTY, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED, CLOSED, AUTO_ADM) VALUES ('T9924', CURRENT_DATE, 1, "
                    + "991241, 'T9924', 'F', 'E', 2, 10, 0, 'SB', 'T', 'F', 'F', 'F', 'T')",
                    "INSERT INTO CUO_DTL (CUO_NUM, PROD_ID, LINE_NUM, UNIT_PRICE, DISC_RATE, FNL_PRICE, QTY, VAL, DELIV_QTY, RPL_QTY) "
                    + "VALUES ('T9924', 991241, 1, 5, 1, 5, 2, 10, 0, 0)");
            // MAX_ROWS is 0 and both meeting flags are false, so these run under the job's own
            // defaults for those parameters.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("RCC_ID", "T9924");
            params.put("USER", "SA");
            params.put("MAX_ROWS", 0);
            params.put("WAREH_SCP", "DEFAULT");
            params.put("MEET_BY_SGL_WAREH", Boolean.FALSE);
            params.put("MEET_ALL", Boolean.FALSE);
            VariantHolder<String> m = new VariantHolder<String>();
            // DocFixture.ok checks the job's result together with the message it left in m.
            DocFixture.ok(m, WaiterFactory.getWaiter(ScatteredOrderAdmeasureJobHome.class).execute(params, m));
            // The order's PROGRESS must have changed from the inserted 'SB' to 'AD'.
            assertEquals("AD", Sql.string("SELECT PROGRESS FROM CUO WHERE CUO_NUM = 'T9924'"));
            // All 2 of the order line must sit on delivery orders from warehouse 991241.
            assertEquals(2, Sql.number("SELECT SUM(B.QTY) FROM CDO A INNER JOIN CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM) "
                    + "WHERE A.CUO_NUM = 'T9924' AND A.DELIV_WAREH_ID = 991241").intValue());
            // Must be the last step of the body, because the queries above read the job's
            // uncommitted rows in the same transaction.
            TxUnit.setRollback();
            return null;
        });
    }
}
