/*
 * Seeds two notes that share unit code and number and differ only in external system. It refreshes
 * the list screen, moves the cursor to the second note and checks that it opens with no message
 * shown and displays its own ATTR_1. The check passes only if all three key columns select the
 * row: unit and number alone match both notes, which hold 'x1' and 'y1'.
 */
package com.jalratro.crosslink.victor.api.in.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import javax.swing.Action;
import javax.swing.JTextField;

import org.junit.Test;

/** Ext Tpn as SA: a note of the list opens by its key (unit code, number, external system). */
public class ExtTpnFrameTest {
    @Test
    public void noteOfTheListOpens() throws Exception {
        // Delete, then insert in one call, so rows left by an earlier run are removed before the
        // two notes are added.
        sql("DELETE FROM EXT_TPN WHERE TPN_NUM = 'T99261'",
                "INSERT INTO EXT_TPN (EXT_SYS_ID, UNIT_CODE, TPN_NUM, DOC_DATE, ATTR_1) VALUES "
                        + "('X', 'HQ', 'T99261', CURDATE(), 'x1'), ('Y', 'HQ', 'T99261', CURDATE(), 'y1')");
        ScreenFixture.desktop();
        ExtTpnFrame frame = ScreenFixture.launch(ExtTpnFrame.class);
        try {
            waitIdle(frame);
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "refreshAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            com.borland.dx.dataset.DataSet master = (com.borland.dx.dataset.DataSet) field(frame, MasterDetailFrame.class,
                    "masterDataSet");
            onEdt(() -> {
                // Number and system are joined, so 'T99261Y' matches only the row whose EXT_SYS_ID
                // is Y, not its X twin.
                for (master.first(); !(master.getString("TPN_NUM") + master.getString("EXT_SYS_ID")).equals("T99261Y");) {
                    master.next();
                }
                return null;
            });
            waitIdle(frame);
            // Opening the note must not have shown any message, in addition to showing the right
            // field value below.
            assertNull(ScreenFixture.shownMessage());
            assertEquals("y1", onEdt(() -> ((JTextField) field(frame, "attr1Field")).getText()));
        } finally {
            ScreenFixture.close(frame);
            sql("DELETE FROM EXT_TPN WHERE TPN_NUM = 'T99261'");
        }
    }
}
