/*
 * Seeds three notes into a note table, dated today, 29 days ago and 30 days ago. It then opens the
 * matching list screen, sets its warehouse filter text and fires its refresh action on the event
 * thread, and reads back which seeded numbers the master data set holds. The helper listed does
 * all of this for both the delivery and the receipt screen, so each test differs only in the
 * table, number column and warehouse code it passes. Seeded rows are deleted before and after, so
 * leftovers from an earlier run cannot change the list.
 */
package com.jalratro.crosslink.victor.api.in.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import javax.swing.Action;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Ext Gdn and Ext Grn as SA: the list first shows the notes of the last DEFAULT_DAYS_IN_DOC_FILTER days (seeded 30),
 * today included.
 */
public class ExtGdnFrameTest {
    @Test
    public void listCoversTheDefaultDays() throws Exception {
        // An empty filter keeps both the HQ and the W99263 notes, but the note dated 30 days ago
        // falls outside the window, so only A and B appear, each followed by a space, A first.
        assertEquals("T99263A T99263B ", listed(ExtGdnFrame.class, "EXT_GDN", "GDN_NUM", ""));
        assertEquals("T99263A T99263B ", listed(ExtGrnFrame.class, "EXT_GRN", "GRN_NUM", ""));
    }

    /** A warehouse code in the filter (as its lookup fills it) lists that warehouse's notes only. */
    @Test
    public void warehouseFilterListsItsNotes() throws Exception {
        assertEquals("T99263B ", listed(ExtGdnFrame.class, "EXT_GDN", "GDN_NUM", "W99263"));
        assertEquals("T99263B ", listed(ExtGrnFrame.class, "EXT_GRN", "GRN_NUM", "W99263"));
    }

    /** The notes T99263A..C (dated today, 29 and 30 days ago) that the screen lists on its first refresh. */
    private static String listed(Class<? extends MasterDetailFrame> type, String table, String num, String wareh)
            throws Exception {
        // Passed to sql ahead of the insert so rows with these numbers are gone first, and run
        // again in finally so the test leaves none behind.
        String clean = "DELETE FROM " + table + " WHERE " + num + " LIKE 'T99263%'";
        sql(clean, "INSERT INTO " + table + " (EXT_SYS_ID, " + num + ", DOC_DATE, WAREH_CODE, UNIT_CODE) VALUES "
                + "('X', 'T99263A', CURDATE(), 'HQ', 'HQ'), ('X', 'T99263B', CURDATE() - INTERVAL 29 DAY, 'W99263', 'HQ'), "
                + "('X', 'T99263C', CURDATE() - INTERVAL 30 DAY, 'HQ', 'HQ')");
        ScreenFixture.desktop();
        MasterDetailFrame frame = ScreenFixture.launch(type);
        try {
            // The screen's first load must finish before the filter is set, so the refresh below
            // starts from an idle screen.
            waitIdle(frame);
            onEdt(() -> {
                ((JTextField) field(frame, type, "warehNumFilterField")).setText(wareh);
                ((Action) field(frame, EntityFrame.class, "refreshAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            // masterDataSet is looked up on MasterDetailFrame, the class the field is read from,
            // not on the concrete screen class.
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            return onEdt(() -> {
                StringBuilder b = new StringBuilder();
                for (master.first(); master.inBounds(); master.next()) {
                    // Rows that were not seeded here add nothing, so other notes already in the
                    // table do not change the result.
                    b.append(master.getString(num).startsWith("T99263") ? master.getString(num) + " " : "");
                }
                return b.toString();
            });
        } finally {
            ScreenFixture.close(frame);
            sql(clean);
        }
    }
}
