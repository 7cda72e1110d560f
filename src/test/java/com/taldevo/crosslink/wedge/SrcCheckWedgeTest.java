/*
 * Sets the wedge entry and connection parameters in the shared server settings. It then seeds
 * units, a partner, a vendee, warehouses, a receive mode and a product, and adds and confirms a
 * sales return contract. It calls check and verifies three things: the contract is suspended,
 * exactly one JCO call was recorded, and that call carries the contract number, the vendee's unit
 * code and the one line. The transaction is rolled back, and the wedge entry is removed in
 * finally.
 */
package com.taldevo.crosslink.wedge;

import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;
import com.sap.mw.jco.JCO;

import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * Checking a headquarters sales return contract with SrcCheckWedge entered at
 * SalesReturnContractWaiter.check (as econnect.properties enters it): the contract, which has no
 * purchase return contract, is suspended and sent to SAP through JCo (ZDRP_TO_SAP_JMYH with its
 * header and its line). Rolled back.
 */
public class SrcCheckWedgeTest {
    private static final String POINT = "wedge.com.jalratro.crosslink.sales.order.waiter.SalesReturnContractWaiter.check";

    @Test
    public void checkedReturnIsSuspendedAndSentToSap() throws Exception {
        Properties settings = ServerFixture.start().getParameters();
        settings.setProperty(POINT, SrcCheckWedge.class.getName());
        settings.setProperty("sap.client", "303");
        settings.setProperty("sap.user", "DRPUSER");
        settings.setProperty("sap.host", "localhost");
        settings.setProperty("sap.sysnr", "00");
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                    TxMode.COMMIT, () -> {
                // Id 992433 serves as a unit, a partner and a vendee. Id 992431 serves as a unit,
                // a warehouse with an SLRT receive mode, a product class and a product. Warehouse
                // 992432 belongs to owner 992433.
                DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992433, 'T992433', 'A'), "
                        + "(992431, 'T992431', 'A')",
                        "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992433, 1, 'T992433'), (992431, 1, 'T992431')",
                        "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992433, 1, 'A')",
                        "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992433, 1, 'A')",
                        "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992431, 1, 'A'), (992432, 992433, 'A')",
                        "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (992431, 'SLRT', 'F')",
                        "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992431, 'T992431')",
                        "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992431, 'T992431', 992431)");
                SalesReturnContractHome returns = WaiterFactory.getWaiter(SalesReturnContractHome.class);
                RecordSet[] src = DocFixture.structure(returns, 4);
                // VDR_WAREH_ID and VDE_WAREH_ID point at the two seeded warehouses. MULTI_IMPL is
                // F.
                DocFixture.row(src[0], "VENDEE_ID", 992433, "VDR_WAREH_ID", 992431, "VDE_WAREH_ID", 992432, "MULTI_IMPL", "F");
                // QTY 2 at FNL_PRICE 5 gives VAL 10, which matches MKV 10 with TAX 0.
                DocFixture.row(src[1], "LINE_NUM", 1, "PROD_ID", 992431, "QTY", 2, "FNL_PRICE", 5, "VAL", 10, "TAX", 0, "MKV", 10);
                VariantHolder<Object> key = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, returns.add(null, DocFixture.deltas(src), key, new VariantHolder<Object>(), m));
                DocFixture.ok(m, returns.confirm(key.value, null, m));
                // The list size is read before check, so the call that check adds is found at that
                // index whatever earlier tests left in the list.
                int calls = JCO.getCalls().size();
                DocFixture.ok(m, returns.check(key.value, null, m));
                Object num = ((Object[]) key.value)[1];
                // The contract is read at unit 1, by the number that add put into element 1 of the
                // key.
                assertEquals("T", Sql.value("SELECT SUSPENDED FROM SRC WHERE UNIT_ID = 1 AND SRC_NUM = :N", "N", num));
                assertEquals(calls + 1, JCO.getCalls().size());
                JCO.Function sent = JCO.getCalls().get(calls);
                assertEquals("ZDRP_TO_SAP_JMYH", sent.getName());
                // YHNO in the header must equal the contract number, and KUNNR the vendee's unit
                // code T992433.
                assertEquals(num, sent.getImportParameterList().getStructure("CS_JMYH_HEADER").getString("YHNO"));
                assertEquals("T992433", sent.getImportParameterList().getStructure("CS_JMYH_HEADER").getString("KUNNR"));
                JCO.Table items = sent.getTableParameterList().getTable("IT_JMYH_ITEM");
                assertEquals(1, items.getNumRows());
                // firstRow moves the table to its only row before its fields are read.
                items.firstRow();
                assertEquals("T992431", items.getString("MATNR"));
                // QTY 2 is the quantity of the contract line.
                assertEquals(2, items.getInt("QTY"));
                TxUnit.setRollback();
                return null;
            });
        } finally {
            // The wedge entry is removed even when the call fails, so later tests do not run this
            // wedge.
            settings.remove(POINT);
        }
    }
}
