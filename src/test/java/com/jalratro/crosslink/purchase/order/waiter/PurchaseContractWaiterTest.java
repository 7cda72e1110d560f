/*
 * Drives PurchaseContractHome through add, confirm and check, with a second document waiter
 * joining in some tests. Each contract is built with DocFixture.structure into four record sets,
 * filling only the header in [0] and the lines in [1]. The sets are passed as deltas to add, which
 * fills the key holder. Later calls take key.value, whose element 1 is the contract number used in
 * every SQL check. Tests with a domain vender switch the session's OWNER_ID topic to the vender
 * unit before using SalesContractHome. Every test marks a rollback before returning.
 */
package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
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

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A purchase contract goes add -> confirm -> check (PurchaseContractWaiter as PurchaseContractFrame
 * calls it): once confirmed it can no longer be deleted, and when it takes effect the receiving
 * warehouse gets a goods receiving task for what the contract orders. With a vender keeping its own
 * books, confirming makes the vender's sales contract, and the contract takes effect only when the
 * vender has checked that too (its warehouse then gets the delivery task). Rolled back.
 */
public class PurchaseContractWaiterTest {

    @Test
    public void checkedContractAwaitsReceipt() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Two warehouses are created: 992201 owned by unit 1 and 992202 owned by vender
            // 992201. Only 992201 gets a PURC receiving mode, and it is the VDE_WAREH_ID in the
            // header, so the receiving task lands there.
            DocFixture.sql("INSERT INTO PUC_TYPE (PUC_TYPE, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) VALUES ('T992201', 'N', 'D', 'F', 'T')",
                    "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (992201, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992201, 1), (992202, 992201)",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992201, 'PURC', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992201, 'T992201')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992201, 'T992201', 992201)");
            PurchaseContractHome contracts = WaiterFactory.getWaiter(PurchaseContractHome.class);
            RecordSet[] puc = DocFixture.structure(contracts, 4);
            DocFixture.row(puc[0], "PUC_TYPE", "T992201", "VENDER_ID", 992201, "VDE_WAREH_ID", 992201, "VDR_WAREH_ID", 992202);
            // VAL 21 is QTY 3 times FNL_PRICE 7. With TAX 0, MKV is also 21, so the line's money
            // fields agree with each other.
            DocFixture.row(puc[1], "LINE_NUM", 1, "PROD_ID", 992201, "QTY", 3, "UNIT_PRICE", 7, "FNL_PRICE", 7, "VAL", 21,
                    "TAX", 0, "MKV", 21);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // add fills key with the new contract's key. Its null arguments are left unset in
            // every test here.
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(puc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            // remove returns a boolean instead of going through DocFixture.ok. A false result
            // after confirm is the expected outcome.
            assertFalse(contracts.remove(key.value, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            Object num = ((Object[]) key.value)[1];
            assertEquals("CK", Sql.string("SELECT B.PROGRESS FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
                    + "WHERE A.UNIT_ID = 1 AND A.PUC_NUM = :N", "N", num));
            // TTL_QTY 3 equals the contract line's QTY, so the whole ordered quantity awaits
            // receipt.
            assertEquals(3, Sql.number("SELECT TTL_QTY FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM = :N",
                    "N", num).intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void domainVenderChecksItsSalesContract() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Vender 992203 is a SYS_DOMAIN unit rather than a VENDER row. Warehouse 992205, owned
            // by that unit, gets the SELL delivery mode, so the vender side's delivery task can be
            // checked.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992203, 'T992203', 'A')",
                    "INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_STATUS, SA_ID) VALUES (992203, 'A', 1)",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992204, 1), (992205, 992203)",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992204, 'PURC', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (992205, 'SELL', 'F')");
            PurchaseContractHome contracts = WaiterFactory.getWaiter(PurchaseContractHome.class);
            RecordSet[] puc = DocFixture.structure(contracts, 4);
            // The header has SLC_AUTO_GEN T and no lines, so the test looks only at document
            // states and tasks, not quantities.
            DocFixture.row(puc[0], "VENDER_ID", 992203, "VDE_WAREH_ID", 992204, "VDR_WAREH_ID", 992205, "SLC_AUTO_GEN", "T");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(puc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            String psc = Sql.string("SELECT PSC_NUM FROM PUC WHERE UNIT_ID = 1 AND PUC_NUM = :N", "N", ((Object[]) key.value)[1]);
            // After the buyer's own check, EFFECTIVE is still F, because the contract waits for
            // the vender.
            assertEquals("F", Sql.string("SELECT EFFECTIVE FROM PSC WHERE PSC_NUM = :P", "P", psc));
            // Registering OWNER_ID as the vender unit makes the following sales contract calls act
            // for the vender. This must happen before getKeyByInnerId.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", new BigDecimal(992203));
            // The sales contract is found through the PSC number it shares with the purchase
            // contract.
            Object slc = WaiterFactory.getWaiter(SalesContractHome.class).getKeyByInnerId(psc);
            DocFixture.ok(m, WaiterFactory.getWaiter(SalesContractHome.class).check(slc, null, m));
            // CONCAT turns PROGRESS CK plus EFFECTIVE T into "CKT", so both states are checked in
            // one read.
            assertEquals("CKT", Sql.string("SELECT CONCAT(PROGRESS, EFFECTIVE) FROM PSC WHERE PSC_NUM = :P", "P", psc));
            assertEquals(1, Sql.number("SELECT COUNT(*) FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM = :N",
                    "N", ((Object[]) slc)[1]).intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * A contract's supply follows its receipt (a receipt note against the contract, as the note's
     * frame sends it): a short receipt leaves the supply at what came, reversing it restores the
     * contracted quantity.
     */
    @Test
    public void receiptLeavesReceivedSupply() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // This warehouse is active, has FSCL_UNIT_ID 1 and adopts stock, and the product class
            // adopts stock as well. That is the setup the receipt note is run against. SUP_DEF for
            // PUC under the company policy is what makes the check register a supply row.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992211, 'T992211', 'A')",
                    "INSERT INTO PUC_TYPE (PUC_TYPE, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) VALUES ('T992211', 'N', 'D', 'F', 'T')",
                    "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (992211, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (992211, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992211, 'PURC', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (992211, 'T992211', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992211, 'T992211', 992211)",
                    "INSERT INTO SD_PLCY (SD_PLCY_ID, SD_PLCY_NAME) VALUES ('T992211', 'T992211')",
                    "INSERT INTO SUP_DEF (SD_PLCY_ID, DOC_TYPE, DFLT_DMD_MODE) VALUES ('T992211', 'PUC', 'B')",
                    "UPDATE COMPANY SET SD_PLCY_ID = 'T992211' WHERE COMPANY_ID = 1");
            PurchaseContractHome contracts = WaiterFactory.getWaiter(PurchaseContractHome.class);
            RecordSet[] puc = DocFixture.structure(contracts, 4);
            DocFixture.row(puc[0], "PUC_TYPE", "T992211", "VENDER_ID", 992211, "VDE_WAREH_ID", 992211);
            DocFixture.row(puc[1], "LINE_NUM", 1, "PROD_ID", 992211, "QTY", 5, "UNIT_PRICE", 7, "FNL_PRICE", 7, "VAL", 35,
                    "TAX", 0, "MKV", 35);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(puc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            Object num = ((Object[]) key.value)[1];
            // The supply query is kept in one string and reused after check, after receive and
            // after reverse.
            String supply = "SELECT SUP_QTY FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM = :N";
            assertEquals(5, Sql.number(supply, "N", num).intValue());
            GoodsReceiptNoteHome notes = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            // A goods receipt note is built with five record sets, filling the header in [0] and
            // one line in [1].
            RecordSet[] grn = DocFixture.structure(notes, 5);
            // The SRC_DOC fields tie the note to the contract: type PUC, unit 1 and the contract
            // number. DELIV_UNIT_ID is the seeded unit 992211.
            DocFixture.row(grn[0], "WAREH_ID", 992211, "RCV_MODE", "PURC", "DELIV_UNIT_ID", 992211, "SRC_DOC_TYPE", "PUC",
                    "SRC_DOC_UNIT_ID", 1, "SRC_DOC_NUM", num);
            // Only 3 of the 5 contracted units are received. VAL 21 is 3 times FNL_PRICE 7.
            DocFixture.row(grn[1], "LINE_NUM", 1, "PROD_ID", 992211, "QTY", 3, "FNL_PRICE", 7, "VAL", 21, "TAX", 0);
            VariantHolder<Object> note = new VariantHolder<Object>();
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(grn), note, null, m));
            DocFixture.ok(m, notes.confirm(note.value, null, m));
            DocFixture.ok(m, notes.receive(note.value, null, m));
            assertEquals("RD", Sql.string("SELECT B.PROGRESS FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
                    + "WHERE A.UNIT_ID = 1 AND A.PUC_NUM = :N", "N", num));
            // The supply reads 3, the received quantity. It is neither the contracted 5 nor the
            // outstanding 5 − 3 = 2.
            assertEquals(3, Sql.number(supply, "N", num).intValue());
            DocFixture.ok(m, notes.reverseReceive(note.value, null, m));
            // Reversing the receipt puts the supply back to the contracted 5.
            assertEquals(5, Sql.number(supply, "N", num).intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * With a domain vender, the contract's supply goes when the vender unchecks its sales contract
     * and comes back once (not twice) when the vender checks it again.
     */
    @Test
    public void venderRecheckRegistersSupplyOnce() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // The setup matches the domain-vender test, plus a product for the contract line and a
            // PUC supply policy hooked to company 1.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992221, 'T992221', 'A')",
                    "INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_STATUS, SA_ID) VALUES (992221, 'A', 1)",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992222, 1), (992223, 992221)",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992222, 'PURC', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (992223, 'SELL', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992221, 'T992221')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992221, 'T992221', 992221)",
                    "INSERT INTO SD_PLCY (SD_PLCY_ID, SD_PLCY_NAME) VALUES ('T992221', 'T992221')",
                    "INSERT INTO SUP_DEF (SD_PLCY_ID, DOC_TYPE, DFLT_DMD_MODE) VALUES ('T992221', 'PUC', 'B')",
                    "UPDATE COMPANY SET SD_PLCY_ID = 'T992221' WHERE COMPANY_ID = 1");
            PurchaseContractHome contracts = WaiterFactory.getWaiter(PurchaseContractHome.class);
            RecordSet[] puc = DocFixture.structure(contracts, 4);
            DocFixture.row(puc[0], "VENDER_ID", 992221, "VDE_WAREH_ID", 992222, "VDR_WAREH_ID", 992223, "SLC_AUTO_GEN", "T");
            DocFixture.row(puc[1], "LINE_NUM", 1, "PROD_ID", 992221, "QTY", 5, "UNIT_PRICE", 10, "FNL_PRICE", 10, "VAL", 50,
                    "TAX", 0, "MKV", 50);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(puc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            String psc = Sql.string("SELECT PSC_NUM FROM PUC WHERE UNIT_ID = 1 AND PUC_NUM = :N", "N", ((Object[]) key.value)[1]);
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", new BigDecimal(992221));
            SalesContractHome sales = WaiterFactory.getWaiter(SalesContractHome.class);
            Object slc = sales.getKeyByInnerId(psc);
            DocFixture.ok(m, sales.check(slc, null, m));
            // SUM is used instead of a plain read, so a second supply row would show as 10 instead
            // of 5. Over no rows, SUM gives NULL, which is why the assert after uncheck expects
            // null.
            String supply = "SELECT SUM(SUP_QTY) FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM = :N";
            assertEquals(5, Sql.number(supply, "N", ((Object[]) key.value)[1]).intValue());
            DocFixture.ok(m, sales.uncheck(slc, null, m));
            // Null here means no supply row remains for the contract after the vender's uncheck.
            assertEquals(null, Sql.number(supply, "N", ((Object[]) key.value)[1]));
            DocFixture.ok(m, sales.check(slc, null, m));
            assertEquals("CK", Sql.string("SELECT PROGRESS FROM PSC WHERE PSC_NUM = :P", "P", psc));
            // After the vender checks again, the sum must be 5, not 10, so the supply is
            // registered only once.
            assertEquals(5, Sql.number(supply, "N", ((Object[]) key.value)[1]).intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
