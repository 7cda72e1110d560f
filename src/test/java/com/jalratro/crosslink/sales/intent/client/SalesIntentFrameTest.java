/*
 * Two screen tests of the sales intent frame, each launched from the desktop. The first seeds a
 * full vendee and a product whose class has list price 12, and sets PSI_PRICE_SOURCE to TP. It
 * enters the vendee on a new master and the product code on a new detail line, and expects a unit
 * price of 12; afterwards it sets the parameter to an empty string and deletes its rows. The
 * second inserts a row into the box data set of a new document, clears the assortment and bulk
 * spec numbers, and expects both ids to be null. The data sets are private fields read through the
 * fixture.
 */
package com.jalratro.crosslink.sales.intent.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.EventQueue;

import org.junit.Test;

/**
 * The sales intent screen, opened from the desktop with PSI_PRICE_SOURCE "TP": a product code
 * typed on a line prices it at the product's list price.
 */
public class SalesIntentFrameTest {

    @Test
    public void typedProductTakesItsListPrice() throws Exception {
        desktop();
        // The product class has QTY_DIGIT 0 and LST_PRICE 12, and the product links to it by
        // PROD_CLS_ID; the last statement changes a shared system parameter row.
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
            frame[0] = launch(SalesIntentFrame.class);
            Thread.sleep(1500);
            act(frame[0], "newAction", 500);
            // The vendee number goes on the master before any detail line is added.
            EventQueue.invokeAndWait(() -> ((StorageDataSet) field(frame[0], "masterDataSet")).setString("VENDEE_NUM", "T992441"));
            act(frame[0], "detailNewAction", 500);
            StorageDataSet detail = (StorageDataSet) field(frame[0], "detailDataSet");
            EventQueue.invokeAndWait(() -> detail.setString("PROD_CODE", "T992441"));
            // 12 is the LST_PRICE seeded on PROD_CLS, and with price source TP the line's unit
            // price is expected to equal it; the value is read off the event thread after the set
            // has returned.
            assertEquals(12, detail.getBigDecimal("UNIT_PRICE").intValue());
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            // The parameter is set to an empty string, whatever it held before the test.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'PSI_PRICE_SOURCE'",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 992441", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992441",
                    "DELETE FROM VENDEE WHERE VENDEE_ID = 992441",
                    "DELETE FROM PARTNER WHERE PTNR_ID = 992441", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992441",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992441", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992441");
        }
    }

    /** On a new box line, clearing the assortment number and then the bulk spec number leaves a free box line. */
    @Test
    public void clearedSpecLeavesFreeBoxLine() throws Exception {
        desktop();
        SalesIntentFrame[] frame = new SalesIntentFrame[1];
        try {
            frame[0] = launch(SalesIntentFrame.class);
            Thread.sleep(1500);
            act(frame[0], "newAction", 500);
            StorageDataSet box = (StorageDataSet) field(frame[0], "bxiTdDataSet");
            EventQueue.invokeAndWait(() -> {
                // The row is inserted directly on the box data set rather than through a frame
                // action.
                box.insertRow(false);
                // Each empty number is expected to clear its id; SAT_NUM is cleared before
                // BLK_SPEC_NUM, as the method's description requires.
                box.setString("SAT_NUM", "");
                box.setString("BLK_SPEC_NUM", "");
            });
            // Both ids must be null for the line to count as free.
            assertTrue(box.isNull("SAT_ID") && box.isNull("BLK_SPEC_ID"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            // SysParameterHelper.clear runs whether or not the assert passed; this test seeds no
            // rows, so it has none to delete.
            SysParameterHelper.clear();
        }
    }
}
