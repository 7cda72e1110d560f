/*
 * Runs the purchase contract generate service inside one server session and checks what it leaves
 * in the database. Each test first seeds master rows with raw SQL. It then builds an options map
 * and a one-row allocation from a literal SELECT and calls generate. Because generate hands back
 * no contract key here, the result is read back through the PUC and PSC tables joined on PSC_NUM.
 * Each test also uses its own ID values (992331/992332 and 992335), so the two tests never share
 * seed rows.
 */
package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractGenerateHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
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
 * A purchase contract generated from a purchase demand (PurchaseContractGenerateWaiter.generate as
 * the generate screen sends its allocation): the contract is confirmed and checked, its receiving
 * warehouse gets the receiving task, and the demand is bound to the supply the check registered; an uncheck takes the supply and the binding back. Rolled back.
 */
public class PurchaseContractGenerateWaiterTest {

    /**
     * Seeds a demand of 5 for sales document T992331 with EXPD_BND_QTY 5 and BND_QTY 0. It
     * generates a contract that covers all 5 and asserts that checking binds the full 5 on both
     * the supply side and the demand side. It then unchecks the contract and asserts that the
     * supply row is gone while the demand's expected binding stays at 5.
     */
    @Test
    public void demandMakesACheckedContract() throws Exception {
        // The session pairs give the user and owner. Work done in the lambda runs under COMMIT
        // mode until setRollback is called at its end.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The allocation below has no price column, so PURCHASE_PRICE_ABSENTABLE is switched
            // to T first. SUP_DEF with BND_DMD_ENABLED T is hooked to company 1 through
            // SD_PLCY_ID. Without that hook the company uses another policy, and the binding
            // asserts below would not reflect this setup.
            DocFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992331, 'T992331', 'A'), "
                    + "(992332, 'T992332', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992331, 1, 'T992331'), (992332, 1, 'T992332')",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992331, 1, 'A')",
                    "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (992331, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992332, 1, 'A')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992332, 'PURC', 'F')",
                    "INSERT INTO PSC_TYPE (PSC_TYPE, IS_PU_ITMD, IS_SL_ITMD, MULTI_IMPL, IMPL_BY_INS, IS_SPOT, IS_CMS, SPL_ENABLED) "
                    + "VALUES ('T992331', 'F', 'F', 'F', 'F', 'T', 'F', 'F')",
                    "INSERT INTO PUC_TYPE (PUC_TYPE, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) VALUES ('T992331', 'T992331', 'D', 'F', 'T')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED) VALUES (992331, 'T992331', 'T992331', 'A', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992331, 'T992331', 992331)",
                    "INSERT INTO SD_PLCY (SD_PLCY_ID, SD_PLCY_NAME) VALUES ('T992331', 'T992331')",
                    "INSERT INTO SUP_DEF (SD_PLCY_ID, DOC_TYPE, DFLT_DMD_MODE, BND_DMD_ENABLED) VALUES ('T992331', 'PUC', 'B', 'T')",
                    "UPDATE COMPANY SET SD_PLCY_ID = 'T992331' WHERE COMPANY_ID = 1",
                    "INSERT INTO DMD (UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_ID, DMD_QTY, EXPD_BND_QTY, BND_QTY) "
                    + "VALUES (1, 'SLC', 'T992331', 992331, 5, 5, 0)");
            // SOURCE is DMD here and DOC in the other test, which is the only switch between the
            // two modes. The other keys are set with the same names in both tests, so generate
            // receives a full set of options.
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("SOURCE", "DMD");
            options.put("FINISH_PURCHASE", "F");
            options.put("PUC_TYPE", "T992331");
            options.put("BXI_ENABLED", "F");
            options.put("PROGRESS", "");
            // The allocation's DMD_DOC_TYPE and DMD_DOC_NUM (SLC, T992331) and PROD_ID 992331
            // match the seeded DMD row. QTY 5.0 equals DMD_QTY 5, so the whole demand is
            // allocated. VDE_WAREH_ID 992332 is the warehouse given a PURC receiving mode, which
            // is why a receiving task is expected for it.
            Object allocation = Sql.load(null, "SELECT 992331 AS VENDER_ID, 'T992331' AS VENDER_NUM, NULL AS VDR_WAREH_ID, "
                    + "'' AS VDR_WAREH_NUM, 992332 AS VDE_WAREH_ID, 'T992332' AS VDE_WAREH_NUM, 'SLC' AS DMD_DOC_TYPE, "
                    + "'T992331' AS DMD_DOC_NUM, '' AS SUP_DOC_TYPE, '' AS SUP_DOC_NUM, 992331 AS PROD_ID, 'T992331' AS PROD_CODE, "
                    + "992331 AS PROD_CLS_ID, 'T992331' AS PROD_CLS_CODE, NULL AS COLOR_ID, NULL AS SPEC_ID, '#' AS EDITION, "
                    + "5.0 AS QTY");
            VariantHolder<String> m = new VariantHolder<String>();
            // generate's result and the message holder m both go to DocFixture.ok. The same m is
            // reused for the uncheck call later.
            DocFixture.ok(m, WaiterFactory.getWaiter(PurchaseContractGenerateHome.class).generate(options, allocation, m));
            // The contract number is found through the vender on PSC. This relies on vender 992331
            // being inserted by this test, so only the generated contract can match.
            String puc = Sql.string("SELECT A.PUC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
                    + "WHERE A.UNIT_ID = 1 AND B.VENDER_ID = 992331");
            assertEquals("CK", Sql.string("SELECT B.PROGRESS FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
                    + "WHERE A.UNIT_ID = 1 AND A.PUC_NUM = :N", "N", puc));
            // TTL_QTY 5 is the allocated QTY, carried from the allocation through to the
            // warehouse's receiving task.
            assertEquals(5, Sql.number("SELECT TTL_QTY FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM = :N",
                    "N", puc).intValue());
            // Both BND_QTY values must read 5. The supply row's binding is 5, and the demand's
            // binding has risen from the 0 it was seeded with.
            assertEquals(5, Sql.number("SELECT BND_QTY FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM = :N",
                    "N", puc).intValue());
            assertEquals(5, Sql.number("SELECT BND_QTY FROM DMD WHERE UNIT_ID = 1 AND DMD_DOC_NUM = 'T992331'").intValue());
            // The uncheck key is an Object[] of owner ID and contract number, the same shape as
            // the key holders in the contract waiter tests.
            DocFixture.ok(m, WaiterFactory.getWaiter(PurchaseContractHome.class).uncheck(new Object[] {Global.HQ_ID, puc}, null, m));
            // A count of 0 means the supply row is deleted, not just set to zero quantity.
            assertEquals(0, Sql.number("SELECT COUNT(*) FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM = :N",
                    "N", puc).intValue());
            // EXPD_BND_QTY is still the seeded 5, so undoing the supply leaves the demand's
            // expectation unchanged.
            assertEquals(5, Sql.number("SELECT EXPD_BND_QTY FROM DMD WHERE UNIT_ID = 1 AND DMD_DOC_NUM = 'T992331'").intValue());
            // The rollback is marked before the lambda returns, so the seeded and generated rows
            // are discarded even though the mode is COMMIT.
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * From documents (the generate screen's document mode): the contract keeps each line's source
     * document in PSC_DTL_SRC, record set 4 of the contract, so the sales contract is not offered
     * for that quantity again.
     */
    @Test
    public void documentsMakeAContractWithTheirSources() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // This seed has no warehouse, no demand row and no supply policy. The test therefore
            // depends only on vender, type and product rows.
            DocFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992335, 'T992335', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992335, 1, 'T992335')",
                    "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (992335, 1, 'A')",
                    "INSERT INTO PSC_TYPE (PSC_TYPE, IS_PU_ITMD, IS_SL_ITMD, MULTI_IMPL, IMPL_BY_INS, IS_SPOT, IS_CMS, SPL_ENABLED) "
                    + "VALUES ('T992335', 'F', 'F', 'F', 'F', 'T', 'F', 'F')",
                    "INSERT INTO PUC_TYPE (PUC_TYPE, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) VALUES ('T992335', 'T992335', 'D', 'F', 'T')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED) VALUES (992335, 'T992335', 'T992335', 'A', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992335, 'T992335', 992335)");
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("SOURCE", "DOC");
            options.put("FINISH_PURCHASE", "F");
            options.put("PUC_TYPE", "T992335");
            options.put("BXI_ENABLED", "F");
            // PROGRESS PG is passed in and the lookup below filters on B.PROGRESS = 'PG'. The
            // contract is found only if generate carries this option onto the PSC row.
            options.put("PROGRESS", "PG");
            // Unlike the demand test, the allocation has no receiving warehouse, with VDE_WAREH_ID
            // NULL. It also has no SUP_DOC columns. QTY 4.0 is the quantity expected back in
            // PSC_DTL_SRC.
            Object allocation = Sql.load(null, "SELECT 992335 AS VENDER_ID, 'T992335' AS VENDER_NUM, NULL AS VDR_WAREH_ID, "
                    + "'' AS VDR_WAREH_NUM, NULL AS VDE_WAREH_ID, '' AS VDE_WAREH_NUM, 'SLC' AS DMD_DOC_TYPE, "
                    + "'T992335' AS DMD_DOC_NUM, 992335 AS PROD_ID, 'T992335' AS PROD_CODE, 992335 AS PROD_CLS_ID, "
                    + "'T992335' AS PROD_CLS_CODE, NULL AS COLOR_ID, NULL AS SPEC_ID, '#' AS EDITION, 4.0 AS QTY");
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(PurchaseContractGenerateHome.class).generate(options, allocation, m));
            String psc = Sql.string("SELECT A.PSC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
                    + "WHERE A.UNIT_ID = 1 AND B.VENDER_ID = 992335 AND B.PROGRESS = 'PG'");
            // SRC_DOC_UNIT_ID 1 is the allocation's unit as recorded, matched together with SLC,
            // T992335 and product 992335. QTY must come back as the allocated 4.
            assertEquals(4, Sql.number("SELECT QTY FROM PSC_DTL_SRC WHERE PSC_NUM = :P AND SRC_DOC_UNIT_ID = 1 "
                    + "AND SRC_DOC_TYPE = 'SLC' AND SRC_DOC_NUM = 'T992335' AND PROD_ID = 992335", "P", psc).intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
