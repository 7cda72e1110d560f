package com.jalratro.crosslink.sales.intent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.sql.Connection;

import javax.swing.Action;
import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The sales intent screen, opened from the desktop with PSI_PRICE_SOURCE "TP": a product code
 * typed on a line prices it at the product's list price.
 */
public class SalesIntentFrameTest {

    @Test
    public void typedProductTakesItsListPrice() throws Exception {
        ServerFixture.start();
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        if (Workbench.desktopFrame == null) {
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992441, 'T992441', 'T992441', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992441, 1, 'T992441', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992441, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992441, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992441, 1, 'A')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, LST_PRICE, PROD_STATUS, SHARED) "
                + "VALUES (992441, 'T992441', 'T992441', 0, 12, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (992441, 'T992441', 992441, 'F')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'TP' WHERE PARM_ID = 'PSI_PRICE_SOURCE'");
        SalesIntentFrame[] frame = new SalesIntentFrame[1];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(SalesIntentFrame.class.getName(), null, null));
            for (int i = 0; i < 200 && frame[0] == null; i++) {
                Thread.sleep(50);
                EventQueue.invokeAndWait(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof SalesIntentFrame) {
                            frame[0] = (SalesIntentFrame) f;
                        }
                    }
                });
            }
            Thread.sleep(1500);
            act(frame[0], "newAction");
            EventQueue.invokeAndWait(() -> ((StorageDataSet) field(frame[0], "masterDataSet")).setString("VENDEE_NUM", "T992441"));
            act(frame[0], "detailNewAction");
            StorageDataSet detail = (StorageDataSet) field(frame[0], "detailDataSet");
            EventQueue.invokeAndWait(() -> detail.setString("PROD_CODE", "T992441"));
            assertEquals(12, detail.getBigDecimal("UNIT_PRICE").intValue());
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'PSI_PRICE_SOURCE'",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 992441", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992441",
                    "DELETE FROM VENDEE WHERE VENDEE_ID = 992441",
                    "DELETE FROM PARTNER WHERE PTNR_ID = 992441", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992441",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992441", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992441");
        }
    }

    private static void act(JInternalFrame frame, String name) throws Exception {
        EventQueue.invokeAndWait(() -> ((Action) field(frame, name)).actionPerformed(new ActionEvent(frame, 0, name)));
        Thread.sleep(500);
        EventQueue.invokeAndWait(() -> { });
    }

    private static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(name);
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = ServerFixture.connect()) {
            for (String s : statements) {
                c.createStatement().executeUpdate(s);
            }
        }
    }
}
