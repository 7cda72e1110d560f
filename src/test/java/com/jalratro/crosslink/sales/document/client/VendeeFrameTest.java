/*
 * Checks that typing a commission warehouse number on the vendee screen fills in that warehouse's
 * id and name. The test seeds a unit, its owner row, a CW classification and a warehouse, all
 * under one id. It then launches the frame, fires its newAction, sets CMS_WAREH_NUM on the master
 * data set and reads back CMS_WAREH_ID and CMS_WAREH_NAME. The finally block removes the seeded
 * rows, children before the SYS_UNIT row, whether or not the asserts pass.
 */
package com.jalratro.crosslink.sales.document.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.StorageDataSet;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.junit.Test;

/**
 * The vendee screen, opened from the desktop: a commission warehouse number typed on a vendee
 * names that warehouse (its id and name), as commission settle needs.
 */
public class VendeeFrameTest {

    @Test
    public void typedCommissionWarehouseIsNamed() throws Exception {
        desktop();
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992665, 'T992665', 'T992665 stock', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992665, 1, 'T992665', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992665, 1, 'CW')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992665, 1, 'A')");
        // A one-element array, so the lambdas run on the event queue can assign and read the
        // frame.
        VendeeFrame[] frame = new VendeeFrame[1];
        try {
            frame[0] = launch(VendeeFrame.class);
            Thread.sleep(1500);
            EventQueue.invokeAndWait(() -> ((Action) field(frame[0], "newAction")).actionPerformed(new ActionEvent(frame[0], 0, "")));
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            // The id and name are read right after the set with no wait, so the lookup must finish
            // inside this one event task.
            EventQueue.invokeAndWait(() -> master.setString("CMS_WAREH_NUM", "T992665"));
            assertEquals(992665, master.getBigDecimal("CMS_WAREH_ID").intValue());
            assertEquals("T992665 stock", master.getString("CMS_WAREH_NAME"));
        } finally {
            // frame[0] is still null if launch threw.
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            sql("DELETE FROM WAREH WHERE WAREH_ID = 992665", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992665",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992665", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992665");
        }
    }
}
