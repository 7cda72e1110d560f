/*
 * Writes a screen setting whose PROGRESS entry is blank and whose AUTO_ADM entry is F, then opens
 * the box delivery screen. It checks that PROGRESS kept CN while the check box took the F, and it
 * writes the setting back afterwards.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.config.client.SysParameterHelper;

import javax.swing.JCheckBox;

import org.junit.Test;

/**
 * The box delivery screen opens with its screen setting (UI_BOX_DELIVER) holding an entry left
 * blank: that entry keeps its default, the others apply.
 */
public class BoxDeliverFrameTest {

    @Test
    public void blankSettingEntryKeepsItsDefault() throws Exception {
        desktop();
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'PROGRESS=;AUTO_ADM=F' WHERE PARM_ID = 'UI_BOX_DELIVER'");
        // Cleared right after the write, and again after the reset, so nothing SysParameterHelper
        // held before the change is used.
        SysParameterHelper.clear();
        try {
            BoxDeliverFrame frame = launch(BoxDeliverFrame.class);
            idle(frame, "wireWorker");
            // The blank entry raised no message on opening.
            assertNull(onEdt(() -> shownMessage()));
            // CN is the value that the blank PROGRESS entry leaves in place.
            assertEquals("CN", onEdt(() -> ((DataSet) field(frame, "warehDataSet")).getString("PROGRESS")));
            // The AUTO_ADM=F entry is applied, so the check box is unselected.
            assertFalse(onEdt(() -> ((JCheckBox) field(frame, "autoAdmCheck")).isSelected()));
            close(frame);
        } finally {
            // Runs even when an assertion fails, so later tests see the setting reset.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'UI_BOX_DELIVER'");
            SysParameterHelper.clear();
        }
    }
}
