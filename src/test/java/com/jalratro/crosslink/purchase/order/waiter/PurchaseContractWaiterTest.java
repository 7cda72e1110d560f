package com.jalratro.crosslink.purchase.order.waiter;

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
            DocFixture.sql("INSERT INTO PUC_TYPE (PUC_TYPE, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) VALUES ('T992201', 'N', 'D', 'F', 'T')",
                    "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (992201, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992201, 1), (992202, 992201)",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992201, 'PURC', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992201, 'T992201')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992201, 'T992201', 992201)");
            PurchaseContractHome contracts = WaiterFactory.getWaiter(PurchaseContractHome.class);
            RecordSet[] puc = DocFixture.structure(contracts, 4);
            DocFixture.row(puc[0], "PUC_TYPE", "T992201", "VENDER_ID", 992201, "VDE_WAREH_ID", 992201, "VDR_WAREH_ID", 992202);
            DocFixture.row(puc[1], "LINE_NUM", 1, "PROD_ID", 992201, "QTY", 3, "UNIT_PRICE", 7, "FNL_PRICE", 7, "VAL", 21,
                    "TAX", 0, "MKV", 21);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(puc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            assertFalse(contracts.remove(key.value, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            Object num = ((Object[]) key.value)[1];
            assertEquals("CK", Sql.string("SELECT B.PROGRESS FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
                    + "WHERE A.UNIT_ID = 1 AND A.PUC_NUM = :N", "N", num));
            assertEquals(3, Sql.number("SELECT TTL_QTY FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM = :N",
                    "N", num).intValue());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void domainVenderChecksItsSalesContract() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992203, 'T992203', 'A')",
                    "INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_STATUS, SA_ID) VALUES (992203, 'A', 1)",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992204, 1), (992205, 992203)",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992204, 'PURC', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (992205, 'SELL', 'F')");
            PurchaseContractHome contracts = WaiterFactory.getWaiter(PurchaseContractHome.class);
            RecordSet[] puc = DocFixture.structure(contracts, 4);
            DocFixture.row(puc[0], "VENDER_ID", 992203, "VDE_WAREH_ID", 992204, "VDR_WAREH_ID", 992205, "SLC_AUTO_GEN", "T");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(puc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            String psc = Sql.string("SELECT PSC_NUM FROM PUC WHERE UNIT_ID = 1 AND PUC_NUM = :N", "N", ((Object[]) key.value)[1]);
            assertEquals("F", Sql.string("SELECT EFFECTIVE FROM PSC WHERE PSC_NUM = :P", "P", psc));
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", new BigDecimal(992203));
            Object slc = WaiterFactory.getWaiter(SalesContractHome.class).getKeyByInnerId(psc);
            DocFixture.ok(m, WaiterFactory.getWaiter(SalesContractHome.class).check(slc, null, m));
            assertEquals("CKT", Sql.string("SELECT CONCAT(PROGRESS, EFFECTIVE) FROM PSC WHERE PSC_NUM = :P", "P", psc));
            assertEquals(1, Sql.number("SELECT COUNT(*) FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM = :N",
                    "N", ((Object[]) slc)[1]).intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
