package com.jalratro.crosslink.internalbusiness.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import javax.swing.Action;
import javax.swing.JDialog;

import org.junit.Test;

/**
 * The internal order screen as SA: a checked contract of two lines is imported and saved without
 * touching a line; the order keeps both lines, numbered 1 and 2, and is then confirmed and checked.
 */
public class InternalOrderFrameTest {

    @Test
    public void importedTwoLineContractSavesAndChecks() throws Exception {
        desktop();
        sql("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, ACTIVE) "
                + "VALUES ('T994201', 'T', 'T', 'F', 0, 'F', 'T')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (994201, 1, 'A'), (994202, 1, 'A')",
                "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (994201, 'ITOD', 'F')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994201, 'T994201', 'T994201', 'A'), "
                + "(994202, 'T994202', 'T994202', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994201, 1, 'T994201', 'F'), "
                + "(994202, 1, 'T994202', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994201, 1, 'WH'), (994202, 1, 'WH')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (994201, 'T994201', 'T994201', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) "
                + "VALUES (994201, 'T994201', 994201, 'F'), (994202, 'T994202', 994201, 'F')");
        String[] number = new String[1];
        InternalOrderFrame[] frame = new InternalOrderFrame[1];
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
                RecordSet[] ibc = DocFixture.structure(contracts, 4);
                DocFixture.row(ibc[0], "IBC_TYPE", "T994201", "DELIV_WAREH_ID", 994201, "RCV_WAREH_ID", 994202);
                for (int line = 1; line <= 2; line++) {
                    DocFixture.row(ibc[1], "LINE_NUM", line, "PROD_ID", 994200 + line, "QTY", 10 * line, "UNIT_PRICE", 5,
                            "DISC_RATE", 1, "FNL_PRICE", 5, "TAX_RATE", 0, "VAL", 50 * line);
                }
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
            act(frame[0], "importIbcAction", 300);
            waitIdle(frame[0]);
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(shownMessage());
            assertEquals("1:994201:10,2:994202:20", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ':', PROD_ID, ':', "
                    + "CAST(QTY AS SIGNED)) ORDER BY LINE_NUM) FROM IBO_DTL WHERE PROD_ID IN (994201, 994202)"));
            for (String action : new String[] {"confirmAction", "checkAction"}) {
                EventQueue.invokeLater(() -> ((Action) field(frame[0], action)).actionPerformed(null));
                Thread.sleep(500);
                waitIdle(frame[0]);
                assertNull(shownMessage());
            }
            assertNotNull(value("SELECT CHK_TIME FROM IBO WHERE IBC_NUM = '" + number[0] + "'"));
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
            sql("DELETE FROM WAREH_DELIV_TASK WHERE WAREH_ID = 994201", "DELETE FROM IBO_DTL WHERE PROD_ID IN (994201, 994202)",
                    "DELETE FROM IBO WHERE IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994201')",
                    "DELETE FROM IBC_DTL WHERE PROD_ID IN (994201, 994202)", "DELETE FROM IBC WHERE IBC_TYPE = 'T994201'",
                    "DELETE FROM PRODUCT WHERE PROD_ID IN (994201, 994202)", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994201",
                    "DELETE FROM WAREH_DMODE WHERE WAREH_ID = 994201", "DELETE FROM WAREH WHERE WAREH_ID IN (994201, 994202)",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994201, 994202)",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994201, 994202)",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994201, 994202)", "DELETE FROM IBC_TYPE WHERE IBC_TYPE = 'T994201'");
        }
    }
}
