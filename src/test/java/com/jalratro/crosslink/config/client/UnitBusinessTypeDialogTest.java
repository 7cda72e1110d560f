/*
 * Opens the unit business type dialog for unit 1 against two inserted requisition types: T38A is
 * already assigned and T38B is not. The test waits for the dialog's worker to load, checks the
 * unit fields and both lists, then moves T38B across and saves. It reads the dialog's private
 * fields through ScreenFixture.field and touches Swing state only on the event thread, via onEdt
 * or invokeAndWait. The saved rows are then counted in the database. The finally block disposes
 * the dialog and deletes every T38 row, whether or not the checks passed.
 */
package com.jalratro.crosslink.config.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The business types of a unit, opened by execute(parent, unitId) for the headquarters: the dialog
 * shows the unit, lists its assigned requisition type apart from the other one, and saves the other one
 * moved in.
 */
public class UnitBusinessTypeDialogTest {

    @Test(timeout = 60000)
    public void listsAndSavesTheUnitsTypes() throws Exception {
        desktop();
        // Two active types, and only T38A assigned to unit 1 for ARQ.
        sql("INSERT INTO ARQ_TYPE (ARQ_TYPE, DESCRIPTION, ACTIVE) VALUES ('T38A', 'T38A', 'T'), ('T38B', 'T38B', 'T')",
                "INSERT INTO UNIT_BIZ_TYPE (DOC_TYPE, BIZ_TYPE, UNIT_ID) VALUES ('ARQ', 'T38A', 1)");
        // One-element array, so the lambdas below can set and read the dialog.
        UnitBusinessTypeDialog[] dialog = new UnitBusinessTypeDialog[1];
        try {
            // invokeLater, so the test thread does not wait for execute; the dialog is found
            // afterwards among the open windows.
            EventQueue.invokeLater(() -> UnitBusinessTypeDialog.execute(Workbench.desktopFrame, BigDecimal.ONE));
            // Polls up to 200 × 50 ms, about 10 s, until the dialog is showing, its unitId is set
            // and its worker is idle, so both lists are loaded before they are read.
            for (int i = 0; i < 200 && (dialog[0] == null || onEdt(() -> field(dialog[0], "unitId")) == null
                    || !onEdt(() -> ((VisibleWireWorker) field(dialog[0], "worker")).isIdle())); i++) {
                Thread.sleep(50);
                for (Window w : Window.getWindows()) {
                    if (w instanceof UnitBusinessTypeDialog && w.isShowing()) {
                        dialog[0] = (UnitBusinessTypeDialog) w;
                    }
                }
            }
            StorageDataSet selected = (StorageDataSet) field(dialog[0], "selectedSet");
            StorageDataSet selectable = (StorageDataSet) field(dialog[0], "selectableSet");
            // A DataRow keyed on BIZ_TYPE; locating it tells whether T38B is among the selectable
            // types and makes that row current for moveLeftButton.
            DataRow other = new DataRow(selectable, "BIZ_TYPE");
            other.setString("BIZ_TYPE", "T38B");
            // Expected: code HQ, name Headquarters, one selected row T38A, and T38B found among
            // the selectable types.
            assertEquals("HQ Headquarters 1 T38A true", onEdt(() -> ((JTextField) field(dialog[0], "unitCodeField")).getText()
                    + " " + ((JTextField) field(dialog[0], "unitNameField")).getText() + " " + selected.getRowCount()
                    + " " + selected.getString("BIZ_TYPE") + " " + selectable.locate(other, Locate.FIRST)));
            EventQueue.invokeAndWait(() -> {
                ((JButton) field(dialog[0], "moveLeftButton")).doClick();
                ((JButton) field(dialog[0], "saveButton")).doClick();
            });
            // Waits again, up to 10 s, for the save to finish before the database is queried.
            for (int i = 0; i < 200 && !onEdt(() -> ((VisibleWireWorker) field(dialog[0], "worker")).isIdle()); i++) {
                Thread.sleep(50);
            }
            // T38_ matches only the two test types, so 2 means T38B was saved next to T38A.
            assertEquals("2", value("SELECT COUNT(*) FROM UNIT_BIZ_TYPE WHERE UNIT_ID = 1 AND BIZ_TYPE LIKE 'T38_'"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (dialog[0] != null) {
                    dialog[0].dispose();
                }
            });
            sql("DELETE FROM UNIT_BIZ_TYPE WHERE BIZ_TYPE LIKE 'T38_'", "DELETE FROM ARQ_TYPE WHERE ARQ_TYPE LIKE 'T38_'");
        }
    }
}
