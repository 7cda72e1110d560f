package com.jalratro.crosslink.internalbusiness.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.JDialog;

import org.junit.Test;

/**
 * The internal order screen, opened from the desktop: "Import internal contract" of a checked
 * contract brings its lines with the quantity still to deliver (all of it, nothing delivered yet).
 */
public class InternalOrderFrameTest {

    @Test
    public void checkedContractIsImported() throws Exception {
        desktop();
        sql("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, ACTIVE) "
                + "VALUES ('T992438', 'T', 'T', 'F', 0, 'F', 'T')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992438, 1, 'A'), (992439, 1, 'A')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (992438, 'T992438', 'T992438', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (992438, 'T992438', 992438, 'F')");
        String[] number = new String[1];
        InternalOrderFrame[] frame = new InternalOrderFrame[1];
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
                RecordSet[] ibc = DocFixture.structure(contracts, 4);
                DocFixture.row(ibc[0], "IBC_TYPE", "T992438", "DELIV_WAREH_ID", 992438, "RCV_WAREH_ID", 992439);
                DocFixture.row(ibc[1], "LINE_NUM", 1, "PROD_ID", 992438, "QTY", 10, "UNIT_PRICE", 5, "DISC_RATE", 1,
                        "FNL_PRICE", 5, "TAX_RATE", 0, "VAL", 50);
                VariantHolder<Object> key = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, contracts.add(null, DocFixture.deltas(ibc), key, null, m) && contracts.confirm(key.value, null, m)
                        && contracts.check(key.value, null, m));
                number[0] = (String) ((Object[]) key.value)[1];
                return null;
            });
            frame[0] = launch(InternalOrderFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "newAction", 300);
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            EventQueue.invokeAndWait(() -> master.setString("IBC_NUM", number[0]));
            EventQueue.invokeLater(() -> ((javax.swing.Action) field(frame[0], "importIbcAction")).actionPerformed(null));
            Thread.sleep(1500);
            assertNull(shownMessage());
            waitIdle(frame[0]);
            StorageDataSet lines = (StorageDataSet) field(frame[0], "detailDataSet");
            assertEquals("1 T992438 10", onEdt(() -> lines.getRowCount() + " " + lines.getString("PROD_CODE") + " "
                    + lines.getBigDecimal("QTY").intValue()));
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            sql("DELETE FROM IBC_DTL WHERE PROD_ID = 992438", "DELETE FROM IBC WHERE IBC_TYPE = 'T992438'",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 992438", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992438",
                    "DELETE FROM WAREH WHERE WAREH_ID IN (992438, 992439)", "DELETE FROM IBC_TYPE WHERE IBC_TYPE = 'T992438'");
        }
    }
}
