/*
 * Exercises the sales pricing note screen in four cases, each seeding its own rows by SQL,
 * launching the screen from the desktop and removing its rows in finally. One saves three lines,
 * then deletes one and changes another through a shared ScreenFixture helper. One checks the final
 * price that a new line takes from a class's list price. One loads a checked note and reads its
 * two scope combos. One selects two notes in the list as mouse clicks do and runs confirm, then
 * check, on both.
 */
package com.jalratro.crosslink.pricing.sales.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.savedLinesDeletedAndChanged;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.Test;

/**
 * A sales pricing note saved with three lines (numbered by the database) has at once a line deleted
 * and another changed: saved, it shows the same after Refresh. A checked note shows its scope combos off.
 */
public class SalesPricingNoteFrameTest {

    /**
     * SPN_SCP rows are found through the notes whose REMARKS is T996901, so they are deleted
     * before those notes; the classes go last.
     */
    private static final String[] CLEAN = {"DELETE FROM SPN_DTL WHERE PROD_CLS_ID IN (996901, 996902, 996903)",
        "DELETE FROM SPN_SCP WHERE SPN_NUM IN (SELECT SPN_NUM FROM SPN WHERE REMARKS = 'T996901')",
        "DELETE FROM SPN WHERE REMARKS = 'T996901'", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (996901, 996902, 996903)"};

    @Test
    public void savedLinesAreDeletedAndChangedAtOnce() throws Exception {
        sql(CLEAN);
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, LST_PRICE, PROD_STATUS, SHARED) VALUES "
                + "(996901, 'T996901', 'T996901', 10, 'A', 'T'), (996902, 'T996902', 'T996902', 20, 'A', 'T'), "
                + "(996903, 'T996903', 'T996903', 30, 'A', 'T')");
        desktop();
        SalesPricingNoteFrame frame = launch(SalesPricingNoteFrame.class);
        try {
            // The expected text has T996901 gone, T996902 still at its list price 20 and T996903
            // changed from 30 to 25.
            assertEquals("T996902 20, T996903 25", savedLinesDeletedAndChanged(frame, "SPN_NUM", "T996901",
                    new String[] {"T996901", "T996902", "T996903"}, new BigDecimal(25)));
        } finally {
            close(frame);
            sql(CLEAN);
        }
    }

    /** A class listed at 1.10 comes in on a new note's line at rate 1 and final price 1.10. */
    @Test
    public void classListedAtOneTenComesInAtItsPrice() throws Exception {
        String[] clean = {"DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 996921"};
        sql(clean);
        // A list price with a fraction: a price rounded to a whole number would read "1" and fail
        // the check below.
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, LST_PRICE, PROD_STATUS, SHARED) VALUES "
                + "(996921, 'T996921', 'T996921', 1.1, 'A', 'T')");
        desktop();
        SalesPricingNoteFrame frame = launch(SalesPricingNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 0);
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            // Typing the code alone must fill FNL_PRICE; stripTrailingZeros makes 1.10 and 1.1
            // read alike.
            assertEquals("1.1", onEdt(() -> {
                lines.insertRow(false);
                lines.setString("PROD_CLS_CODE", "T996921");
                return lines.getBigDecimal("FNL_PRICE").stripTrailingZeros().toPlainString();
            }));
        } finally {
            close(frame);
            sql(clean);
        }
    }

    @Test
    public void checkedNoteShowsItsScopeCombosOff() throws Exception {
        String[] clean = {"DELETE FROM SPN WHERE UNIT_ID = 1 AND SPN_NUM = 'T996911'"};
        sql(clean);
        // PROGRESS 'CK' is the state that checkAction reaches in the last test; PRC_SCP and
        // RSV_UNIT give the combos values to show.
        sql("INSERT INTO SPN (UNIT_ID, SPN_NUM, DOC_DATE, PRC_SCP, RSV_UNIT, PROGRESS, SUSPENDED, CANCELLED, EFFECTIVE) "
                + "VALUES (1, 'T996911', '2026-12-01', 'D', 'F', 'CK', 'F', 'F', 'F')");
        desktop();
        SalesPricingNoteFrame frame = launch(SalesPricingNoteFrame.class);
        try {
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            // Refresh loads the note inserted by SQL after the screen opened.
            act(frame, "refreshAction", 0);
            waitIdle(frame);
            assertTrue(onEdt(() -> {
                DataRow row = new DataRow(master, "SPN_NUM");
                row.setString("SPN_NUM", "T996911");
                // The combos are read only after the master has moved to this note and the screen
                // is idle again.
                return master.locate(row, Locate.FIRST);
            }));
            waitIdle(frame);
            assertFalse(onEdt(() -> ((JComponent) field(frame, "prcScpCombo")).isEnabled()));
            assertFalse(onEdt(() -> ((JComponent) field(frame, "rsvUnitCombo")).isEnabled()));
        } finally {
            close(frame);
            sql(clean);
        }
    }

    /** Two notes picked in the list as a mouse does (a click, a ctrl-click) are confirmed, then checked, together. */
    @Test
    public void notesPickedByMouseAreConfirmedAndCheckedTogether() throws Exception {
        String[] clean = {"DELETE FROM SPN_SCP WHERE UNIT_ID = 1 AND SPN_NUM IN ('T996931', 'T996932')",
            "DELETE FROM SPN WHERE UNIT_ID = 1 AND SPN_NUM IN ('T996931', 'T996932')"};
        sql(clean);
        // Both notes start at PROGRESS 'PG', so confirm then check must take each of them to 'CK'.
        sql("INSERT INTO SPN (UNIT_ID, SPN_NUM, DOC_DATE, PRC_SCP, RSV_UNIT, PROGRESS, SUSPENDED, CANCELLED, EFFECTIVE) VALUES "
                + "(1, 'T996931', '2026-12-01', 'D', 'F', 'PG', 'F', 'F', 'F'), (1, 'T996932', '2026-12-01', 'D', 'F', 'PG', 'F', 'F', 'F')");
        desktop();
        SalesPricingNoteFrame frame = launch(SalesPricingNoteFrame.class);
        try {
            waitIdle(frame);
            act(frame, "refreshAction", 0);
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            JTable list = (JTable) field(frame, "listTable");
            // Rows are found by scanning getDataRow rather than moving the master, so only the
            // table selection changes, as a click would.
            for (String num : new String[] {"T996931", "T996932"}) {
                onEdt(() -> {
                    DataRow row = new DataRow(master);
                    for (int i = 0; i < master.getRowCount(); i++) {
                        master.getDataRow(i, row);
                        if (row.getString("SPN_NUM").equals(num)) {
                            // Toggle is false for the first note, which replaces the selection
                            // like a click, and true for the second, which adds to it like a
                            // ctrl-click; extend stays false, so no range is selected.
                            list.changeSelection(i, 0, num.equals("T996932"), false);
                        }
                    }
                    return null;
                });
                waitIdle(frame);
            }
            for (String action : new String[] {"confirmAction", "checkAction"}) {
                // The action name is the assertion message, so a failure shows which action was
                // disabled with both notes picked.
                assertTrue(action, onEdt(() -> ((Action) field(frame, action)).isEnabled()));
                act(frame, action, 0);
                waitIdle(frame);
            }
            // Ordered by number, the result is "CK CK" only when both notes reached CK.
            assertEquals("CK CK", value("SELECT GROUP_CONCAT(PROGRESS ORDER BY SPN_NUM SEPARATOR ' ') FROM SPN "
                    + "WHERE UNIT_ID = 1 AND SPN_NUM IN ('T996931', 'T996932')"));
        } finally {
            close(frame);
            sql(clean);
        }
    }
}
