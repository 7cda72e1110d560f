/*
 * Opens the costing sheet screen from the desktop and starts a new sheet. Private fields such as
 * the combo and the master data set are reached by reflection through the class that declares each
 * one. The first test picks a material cost source by its shown description and reads the code
 * stored in the master row. The second seeds one order with PROGRESS CL and one with CK. It types
 * each number into the sheet and records the exception message of any refusal. Both tests cancel
 * the sheet and close the screen in finally, and the second also deletes its orders.
 */
package com.jalratro.crosslink.manufacture.costing.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ServerFixture;

import java.awt.EventQueue;

import javax.swing.Action;
import javax.swing.JComboBox;

import org.junit.Test;

/**
 * The manufacture costing sheet screen, opened from the desktop: choosing the material cost source
 * of a new sheet by its description puts its code into the sheet; the number of a closed
 * manufacture order (the only kind its picker offers) is taken when typed, one still open refused.
 */
public class ManufactureCostingSheetFrameTest {

    @Test(timeout = 60000)
    public void materialCostSourceIsChosenByItsDescription() throws Exception {
        ManufactureCostingSheetFrame[] frame = new ManufactureCostingSheetFrame[1];
        try {
            frame[0] = newSheet();
            // mtrlCostSrcCombo is declared on ManufactureCostingSheetFrame itself, so the lookup
            // names that class.
            JComboBox<?> combo = (JComboBox<?>) field(frame[0], ManufactureCostingSheetFrame.class, "mtrlCostSrcCombo");
            // The combo is searched by the text each item shows. The loop does not break, so if
            // the text appeared twice the last match would be selected.
            EventQueue.invokeAndWait(() -> {
                for (int i = 0; i < combo.getItemCount(); i++) {
                    if ("Material notes".equals(String.valueOf(combo.getItemAt(i)))) {
                        combo.setSelectedIndex(i);
                    }
                }
            });
            // masterDataSet is declared on MasterDetailFrame, so that class is loaded by name and
            // passed as the declaring class.
            StorageDataSet master = (StorageDataSet) field(frame[0], Class.forName("com.jalratro.workbench.framebase.MasterDetailFrame"),
                    "masterDataSet");
            String[] source = new String[1];
            EventQueue.invokeAndWait(() -> source[0] = master.getString("MTRL_COST_SRC"));
            // Picking the item described as "Material notes" must store the code M in
            // MTRL_COST_SRC.
            assertEquals("M", source[0]);
        } finally {
            close(frame[0]);
        }
    }

    @Test(timeout = 60000)
    public void typedOrderMustBeClosed() throws Exception {
        ServerFixture.start();
        sql("INSERT INTO MFO (UNIT_ID, MFO_NUM, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED) VALUES "
                + "(1, 'T992501', 'CL', 'T', 'F', 'F'), (1, 'T992502', 'CK', 'T', 'F', 'F')");
        ManufactureCostingSheetFrame[] frame = new ManufactureCostingSheetFrame[1];
        try {
            frame[0] = newSheet();
            StorageDataSet master = (StorageDataSet) field(frame[0], Class.forName("com.jalratro.workbench.framebase.MasterDetailFrame"),
                    "masterDataSet");
            String[] refusal = new String[2];
            // Each assignment has its own try, so the second number is still typed after the first
            // is refused. A null slot means the value was taken.
            EventQueue.invokeAndWait(() -> {
                for (int i = 0; i < 2; i++) {
                    try {
                        // With i as 0 and 1 this builds T992501 (the CL order) and T992502 (the CK
                        // order).
                        master.setString("MFO_NUM", "T99250" + (i + 1));
                    } catch (Exception e) {
                        refusal[i] = e.getMessage();
                    }
                }
            });
            assertNull(refusal[0]);
            // The CK order is refused with this exact message from the data set, while the CL
            // order is accepted.
            assertEquals("Manufacture costing sheet T992502 is not valid.", refusal[1]);
        } finally {
            close(frame[0]);
            sql("DELETE FROM MFO WHERE MFO_NUM IN ('T992501', 'T992502')");
        }
    }

    /** Opens the screen from the desktop as SA, waits for its reference data and starts a new sheet. */
    private static ManufactureCostingSheetFrame newSheet() throws Exception {
        desktop();
        // The one-element array lets the frame be read inside event-thread lambdas.
        ManufactureCostingSheetFrame[] frame = {launch(ManufactureCostingSheetFrame.class)};
        StorageDataSet sources = (StorageDataSet) field(frame[0], ManufactureCostingSheetFrame.class, "mtrlCostSrcDataSet");
        // Waits up to about five seconds (100 tries of 50 ms) for the material cost sources to
        // load, so the combo has items to choose from.
        for (int i = 0; i < 100 && sources.rowCount() == 0; i++) {
            Thread.sleep(50);
        }
        // The extra half second gives any remaining reference data time to arrive before a new
        // sheet is started.
        Thread.sleep(500);
        // newAction is declared on EntityFrame. It is fired on the event thread with a null event
        // to start a blank sheet.
        Action newAction = (Action) field(frame[0], Class.forName("com.jalratro.workbench.framebase.EntityFrame"), "newAction");
        EventQueue.invokeAndWait(() -> newAction.actionPerformed(null));
        return frame[0];
    }

    /** Cancels the sheet being entered and closes the screen. */
    private static void close(ManufactureCostingSheetFrame frame) throws Exception {
        EventQueue.invokeAndWait(() -> {
            // frame is null when newSheet failed before returning, and then there is nothing to
            // cancel or dispose.
            if (frame != null) {
                try {
                    ((Action) field(frame, Class.forName("com.jalratro.workbench.framebase.EntityFrame"), "cancelAction"))
                            .actionPerformed(null);
                } catch (ReflectiveOperationException e) {
                    // The event-thread Runnable cannot throw checked exceptions, so a failed
                    // reflective lookup is wrapped as IllegalStateException.
                    throw new IllegalStateException(e);
                }
                frame.dispose();
            }
        });
    }
}
