/*
 * Seeds an order type and one order with one line in PROGRESS PG, then opens the order screen from
 * the desktop. It refreshes the list, moves to the seeded order and checks the required-date
 * picker is enabled. Confirm must set PROGRESS to CN and lock both the picker and the external
 * order number field. Redo must unlock the picker, and a new required date posted and saved must
 * reach the database without moving to another order first. The seeded rows are deleted before and
 * after.
 */
package com.jalratro.crosslink.manufacture.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * A manufacture order in progress, Confirm: its header (its Basic info tab too) turns read-only at once; Redo: the
 * header opens again, and a value typed there is saved without another order picked first.
 */
public class ManufactureOrderFrameTest {

    /**
     * The DELETE statements run lines first, then the order, then its type, so no order row is
     * left pointing at a removed type.
     */
    private static final String[] CLEAN = {"DELETE FROM MFO_DTL WHERE UNIT_ID = 1 AND MFO_NUM = 'T998001'",
        "DELETE FROM MFO WHERE UNIT_ID = 1 AND MFO_NUM = 'T998001'", "DELETE FROM MFO_TYPE WHERE MFO_TYPE = 'T998'"};

    @Test
    public void confirmShutsTheHeaderAndRedoOpensItForASave() throws Exception {
        // Cleaning first clears any rows left when an earlier run stopped before its finally
        // block, so the INSERT statements below do not hit existing keys.
        sql(CLEAN);
        sql("INSERT INTO MFO_TYPE (MFO_TYPE, DESCRIPTION, RCV_WAREH_REQD, WS_REQD, DMD_UNIT_REQD, DMD_WAREH_REQD, "
                + "MULTI_IMPL, MULTI_IMPL_ALT, MF_ENABLED, MF_ENABLED_ALT, ACTIVE) VALUES "
                + "('T998', 'T998', 'F', 'F', 'F', 'F', 'F', 'T', 'F', 'T', 'T')",
                "INSERT INTO MFO (UNIT_ID, MFO_NUM, DOC_DATE, MFO_TYPE, PROGRESS, SUSPENDED, CANCELLED, EFFECTIVE, MF_ENABLED, "
                + "MULTI_IMPL, TTL_QTY, TTL_VAL) VALUES (1, 'T998001', '2026-12-01', 'T998', 'PG', 'F', 'F', 'F', 'F', 'F', 1, 10)",
                "INSERT INTO MFO_DTL (UNIT_ID, MFO_NUM, LINE_NUM, PROD_ID, UNIT_PRICE, QTY, VAL) VALUES "
                + "(1, 'T998001', 1, 0, 10, 1, 10)");
        desktop();
        ManufactureOrderFrame frame = launch(ManufactureOrderFrame.class);
        try {
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            JComponent reqdDate = (JComponent) field(frame, "reqdDatePicker");
            act(frame, "refreshAction", 0);
            waitIdle(frame);
            // The master data set is positioned on the seeded order by locating a row with its
            // MFO_NUM. locate returns false when the refresh did not load that order.
            assertTrue(onEdt(() -> {
                DataRow row = new DataRow(master, "MFO_NUM");
                row.setString("MFO_NUM", "T998001");
                return master.locate(row, Locate.FIRST);
            }));
            waitIdle(frame);
            assertTrue(onEdt(() -> reqdDate.isEnabled()));
            // Action 0 is fired by name through the fixture, and waitIdle lets the confirm finish
            // before the database and the widgets are checked.
            act(frame, "confirmAction", 0);
            waitIdle(frame);
            assertEquals("CN", value("SELECT PROGRESS FROM MFO WHERE UNIT_ID = 1 AND MFO_NUM = 'T998001'"));
            // After confirm, neither the picker nor the external order number field may accept
            // input.
            assertFalse(onEdt(() -> reqdDate.isEnabled() || ((JTextComponent) field(frame, "exMfoNumField")).isEditable()));
            act(frame, "redoAction", 0);
            waitIdle(frame);
            assertTrue(onEdt(() -> reqdDate.isEnabled()));
            // The date is posted to the master row before saveAction fires, so the save sees the
            // edited row and not a pending edit.
            onEdt(() -> {
                master.setDate("REQD_DATE", java.sql.Date.valueOf("2026-12-31"));
                master.post();
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            // The message the screen showed, if any, is the assertion's failure text, so a refused
            // save explains itself.
            assertEquals(shownMessage(), "2026-12-31", value("SELECT REQD_DATE FROM MFO WHERE UNIT_ID = 1 AND MFO_NUM = 'T998001'"));
        } finally {
            close(frame);
            // Cleanup runs even when an assertion fails, after the screen is closed.
            sql(CLEAN);
        }
    }
}
