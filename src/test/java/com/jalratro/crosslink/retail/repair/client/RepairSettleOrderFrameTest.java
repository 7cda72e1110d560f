/*
 * Launches the repair settle order screen on the desktop and runs its new action on the event
 * thread. In the same call it sets UNIT_HIER_ID in the master data set and reads it back. Dialogs
 * and the frame are closed in finally even when the assertion fails.
 */
package com.jalratro.crosslink.retail.repair.client;

import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;

import javax.swing.Action;

import org.junit.Test;

/** A new repair settle order takes a unit hierarchy picked in its master form. */
public class RepairSettleOrderFrameTest {

    @Test
    public void hierarchyCanBeSetOnANewOrder() throws Exception {
        ScreenFixture.desktop();
        RepairSettleOrderFrame frame = ScreenFixture.launch(RepairSettleOrderFrame.class);
        try {
            ScreenFixture.waitIdle(frame);
            DataSet master = (DataSet) ScreenFixture.field(frame, "masterDataSet");
            String hier = ScreenFixture.onEdt(() -> {
                ((Action) ScreenFixture.field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                master.setString("UNIT_HIER_ID", "DEFAULT");
                return master.getString("UNIT_HIER_ID");
            });
            assertEquals("DEFAULT", hier);
        } finally {
            ScreenFixture.disposeDialogs();
            ScreenFixture.close(frame);
        }
    }
}
