/*
 * Checks the sales fair participant screen without the fair screen. The test builds an in-memory
 * fair row that names the DEFAULT unit hierarchy and binds a new participant frame to it as its
 * parent. A VE participant typed as T992461 on a new row must resolve PTP_ID to the seeded unit
 * and CTRL_UNIT_CODE to the code of unit 1, its control unit. Seeding puts the unit in DEFAULT
 * with hierarchy path '1|' and type VE. dataSet reads the frame's rows by reflection, and
 * sqlString returns one value from a query.
 */
package com.jalratro.crosslink.sales.fair.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The participants of a sales fair that names a unit hierarchy: a vendee number typed on a new row
 * is found as a node of the hierarchy, with its control unit.
 */
public class SalesFairParticipantFrameTest {

    @Test
    public void typedVendeeIsFoundInTheFairsHierarchy() throws Exception {
        ServerFixture.start();
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        if (Workbench.desktopFrame == null) {
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) "
                + "VALUES (992461, 'T992461', 'T992461', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992461, 1, 'T992461', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992461, 1, 'VE')",
                "INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES ('DEFAULT', 992461, 1, '1|')");
        SalesFairParticipantFrame[] frame = new SalesFairParticipantFrame[1];
        try {
            EventQueue.invokeAndWait(() -> {
                // The fair row has only these six columns; PTS_CTRL, CHECKED and CLOSED are 'F',
                // and TFR_NAME stays null.
                StorageDataSet fair = new StorageDataSet();
                fair.setColumns(new Column[] {new Column("TFR_NUM", "TFR_NUM", Variant.STRING),
                        new Column("TFR_NAME", "TFR_NAME", Variant.STRING),
                        new Column("UNIT_HIER_ID", "UNIT_HIER_ID", Variant.STRING),
                        new Column("PTS_CTRL", "PTS_CTRL", Variant.STRING), new Column("CHECKED", "CHECKED", Variant.STRING),
                        new Column("CLOSED", "CLOSED", Variant.STRING)});
                fair.open();
                // The data set is empty after open, so a row has to be inserted before setString
                // can write to it.
                fair.insertRow(false);
                fair.setString("TFR_NUM", "T992461");
                fair.setString("UNIT_HIER_ID", "DEFAULT");
                fair.setString("PTS_CTRL", "F");
                fair.setString("CHECKED", "F");
                fair.setString("CLOSED", "F");
                frame[0] = new SalesFairParticipantFrame();
                // The frame gets an empty list of frames and the fair data set; it is built and
                // bound on the event thread and never shown on the desktop.
                frame[0].bindParent(new ArrayList<JInternalFrame>(), fair);
            });
            // The code is carried out of the event task because sqlString throws a checked
            // exception, which the Runnable given to invokeAndWait cannot throw.
            String[] ctrlUnitCode = new String[1];
            EventQueue.invokeAndWait(() -> {
                StorageDataSet rows = dataSet(frame[0]);
                rows.insertRow(false);
                rows.setString("PTP_TYPE", "VE");
                rows.setString("PTP_NUM", "T992461");
                // Both values are read in the same event task that set PTP_NUM, so the lookup must
                // have filled them synchronously.
                ctrlUnitCode[0] = rows.getString("CTRL_UNIT_CODE");
                assertEquals(992461, rows.getBigDecimal("PTP_ID").intValue());
            });
            assertEquals(sqlString("SELECT UNIT_CODE FROM SYS_UNIT WHERE UNIT_ID = 1"), ctrlUnitCode[0]);
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    // The unposted row inserted above is cancelled before the frame is closed.
                    dataSet(frame[0]).cancel();
                    frame[0].doDefaultCloseAction();
                }
            });
            // Hierarchy, classification and owner rows go before the SYS_UNIT row they refer to.
            sql("DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = 992461", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992461",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992461", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992461");
        }
    }

    private static StorageDataSet dataSet(SalesFairParticipantFrame frame) {
        try {
            // The dataSet field is declared on SingleDataSetFrame, so getDeclaredField is called
            // on that class; failures become an IllegalStateException.
            Field f = com.jalratro.workbench.framebase.SingleDataSetFrame.class.getDeclaredField("dataSet");
            f.setAccessible(true);
            return (StorageDataSet) f.get(frame);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first column of the first row, with no check that a row exists.
     */
    private static String sqlString(String query) throws Exception {
        try (Connection c = ServerFixture.connect()) {
            java.sql.ResultSet r = c.createStatement().executeQuery(query);
            r.next();
            return r.getString(1);
        }
    }

    /**
     * Runs each statement in order on one connection, which is closed at the end; the first
     * failure stops the rest.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = ServerFixture.connect()) {
            for (String s : statements) {
                c.createStatement().executeUpdate(s);
            }
        }
    }
}
