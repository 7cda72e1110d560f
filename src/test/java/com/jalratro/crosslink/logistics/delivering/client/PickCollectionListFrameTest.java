/*
 * Checks that the pick collection list screen refuses a delivery note that needs no picking, and
 * that typing the same number a second time gets the same refusal. The code seeds a warehouse
 * unit, a delivery note with PICK_REQD 'F' and its STB row. It then launches the frame, sets the
 * warehouse on the master data set and types the note number twice through refusal. A finally
 * block deletes the seeded rows in the reverse of their insertion order, even when an assertion
 * fails.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;

import org.junit.Test;

/**
 * In the pick collection list screen a warehouse is chosen and the number of a delivery note that
 * needs no picking is typed twice: it is refused both times.
 */
public class PickCollectionListFrameTest {

    @Test
    public void noteWithoutPickingIsRefusedAgain() throws Exception {
        desktop();
        // Every seeded row shares the key 992371 or T992371, which the assertion and the cleanup
        // also look for. PICK_REQD 'F' on the GDN row makes the note one that needs no picking,
        // and the STB row carries the same number against warehouse 992371.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992371, 'T992371', 'T992371', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992371, 1, 'T992371', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992371, 1, 'WH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED) VALUES "
                + "(992371, 1, 1, 'A', 'T', 'F')",
                "INSERT INTO GDN (UNIT_ID, GDN_NUM, DELIV_MODE, PICK_REQD, PROGRESS) VALUES (1, 'T992371', 'OTHR', 'F', 'FI')",
                "INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID, DOC_DATE, BXI_ENABLED, LOC_ADOPTED, SUSPENDED, CANCELLED) "
                + "VALUES (1, 'T992371', 992371, CURRENT_DATE, 'F', 'F', 'F', 'F')");
        // The try opens only after seeding, so a failure from here on still reaches the cleanup;
        // if an insert throws, nothing is deleted.
        try {
            PickCollectionListFrame frame = launch(PickCollectionListFrame.class);
            idle(frame, "wireWorker");
            DataSet master = (DataSet) field(frame, "masterDataSet");
            // The warehouse is set on the event thread before any note number is typed, since the
            // number is entered against the chosen warehouse.
            onEdt(() -> {
                master.setString("WAREH_NUM", "T992371");
                return null;
            });
            // Both calls type the same number, so the second refusal shows that the first attempt
            // left nothing behind that lets the number through.
            String first = onEdt(() -> refusal(master));
            String second = onEdt(() -> refusal(master));
            // first doubles as the failure message; "taken" lacks T992371, so an accepted number
            // fails here.
            assertTrue(first, first.contains("T992371"));
            assertEquals(first, second);
            close(frame);
        } finally {
            sql("DELETE FROM STB WHERE UNIT_ID = 1 AND STB_NUM = 'T992371'",
                    "DELETE FROM GDN WHERE UNIT_ID = 1 AND GDN_NUM = 'T992371'",
                    "DELETE FROM WAREH WHERE WAREH_ID = 992371", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992371",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992371", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992371");
        }
    }

    /** Types the note number and returns the message it is refused with ("taken" when it is not). */
    private static String refusal(DataSet master) {
        // A refusal arrives as a RuntimeException from setString; String.valueOf turns a null
        // message into "null" so the assertions never get a null reference.
        try {
            master.setString("GDN_NUM", "T992371");
            return "taken";
        } catch (RuntimeException e) {
            return String.valueOf(e.getMessage());
        }
    }
}
