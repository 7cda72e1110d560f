/*
 * Drives the sales fair screen and then its participant tree from the desktop. Three vendees,
 * 992671 to 992673, are seeded with unit, owner, VE class, partner, vendee and DEFAULT hierarchy
 * rows. A new fair named T992671 over DEFAULT is saved, the list is refreshed and the saved row is
 * located by name. The participant tree action then opens a second frame, where selecting every
 * row of the selectable table, joining and saving must leave exactly three VE participants for
 * those ids. Both frames sit in one array, so the finally block disposes whichever of them opened.
 */
package com.jalratro.crosslink.sales.fair.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.frame;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;

import java.awt.EventQueue;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * A sales fair saved on the fair screen over the default unit hierarchy is listed again by its
 * refresh (the fair number filter starts empty) and opens its participant tree: the vendees of the
 * hierarchy, all three joined from the selectable list at once, are saved as participants.
 */
public class SalesFairParticipantTreeFrameTest {

    @Test
    public void selectableVendeesJoinTheFair() throws Exception {
        desktop();
        // Each id gets the same six rows; these loop bounds must match the BETWEEN ranges in the
        // check and the clean-up.
        for (int id = 992671; id <= 992673; id++) {
            sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (" + id + ", 'T" + id + "', 'T" + id + "', 'A', 1)",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (" + id + ", 1, 'T" + id + "', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (" + id + ", 1, 'VE')",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (" + id + ", 1, 'A')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (" + id + ", 1, 'A')",
                    "INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES ('DEFAULT', " + id + ", 1, '1|')");
        }
        JInternalFrame[] frames = new JInternalFrame[2];
        try {
            frames[0] = launch(SalesFairFrame.class);
            Thread.sleep(1500);
            // newAction gives the master data set a new row for the name and hierarchy set below.
            act(frames[0], "newAction", 1500);
            StorageDataSet fair = (StorageDataSet) field(frames[0], "masterDataSet");
            EventQueue.invokeAndWait(() -> {
                fair.setString("TFR_NAME", "T992671");
                fair.setString("UNIT_HIER_ID", "DEFAULT");
            });
            // The fair is saved and then listed again by refresh, so finding it afterwards shows
            // that it was stored and that the list returns it.
            act(frames[0], "saveAction", 1500);
            act(frames[0], "refreshAction", 1500);
            // The test never sets a fair number, so the fair is found by its name alone.
            DataRow key = new DataRow(fair, "TFR_NAME");
            key.setString("TFR_NAME", "T992671");
            // locate moves the master to the first row with that name, which is the row the
            // participant tree action opens; the assert stops the test if the row is absent.
            assertTrue(onEdt(() -> fair.locate(key, Locate.FIRST)));
            act(frames[0], "participantTreeAction", 1500);
            frames[1] = frame(SalesFairParticipantTreeFrame.class);
            // A longer fixed pause before the tree frame's table is used.
            Thread.sleep(3000);
            // selectAll selects every selectable row, so all three vendees are joined by one
            // joinAction.
            EventQueue.invokeAndWait(() -> ((JdbTable) field(frames[1], "selectableTable")).selectAll());
            act(frames[1], "joinAction", 1500);
            act(frames[1], "saveAction", 1500);
            Thread.sleep(1000);
            // Only VE participants with the three seeded ids on this fair are counted, and the
            // count is compared as the string "3".
            assertEquals("3", value("SELECT COUNT(*) FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM) "
                    + "WHERE A.TFR_NAME = 'T992671' AND B.PTP_TYPE = 'VE' AND B.PTP_ID BETWEEN 992671 AND 992673"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (JInternalFrame f : frames) {
                    if (f != null) {
                        f.dispose();
                    }
                }
            });
            // Participants are found through the fair name because the number is unknown; they are
            // deleted before the fair, and each vendee's child rows before its SYS_UNIT row.
            sql("DELETE FROM TFR_PTP WHERE TFR_NUM IN (SELECT TFR_NUM FROM TFR WHERE TFR_NAME = 'T992671')",
                    "DELETE FROM TFR WHERE TFR_NAME = 'T992671'",
                    "DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM VENDEE WHERE VENDEE_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM PARTNER WHERE PTNR_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID BETWEEN 992671 AND 992673");
        }
    }
}
