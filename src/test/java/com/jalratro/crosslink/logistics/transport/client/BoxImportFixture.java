/*
 * Drives one transport screen's box import from start to finish for a given tag. It writes a
 * two-line data file, a format file and a settings file under target, then points the
 * workbench.settings property and two SYS_PARAMETER rows at them and seeds two effective BOX rows.
 * It then launches the screen, starts a new document, sets the source column to BOX, queues the
 * import action and polls until two box rows appear or a message shows. The finally block undoes
 * the property, the parameters and the rows whatever the outcome, and the shown callers pass
 * distinct tags so their files and rows stay apart.
 */
package com.jalratro.crosslink.logistics.transport.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.Action;

/**
 * Test support for the transport screens' box import: the data collector (the stand-in, its file
 * named in the client settings) leaves two box codes TAG01 and TAG02 (effective boxes, as a typed
 * code needs) in the DOC_BOX format; a new document of source BOX imports them.
 */
final class BoxImportFixture {
    private BoxImportFixture() {
    }

    /** Imports into a new document of the screen; returns the listed box codes, comma separated. */
    static String importBoxes(Class<? extends MasterDetailFrame> type, String srcColumn, String tag) throws Exception {
        desktop();
        Path data = Paths.get("target", tag + ".txt");
        // Each data line holds a code and a count; for tag T992CSB the lines are "T992CSB01,1" and
        // "T992CSB02,1", matching the two BOX rows inserted below and the two fields of the format
        // file in order.
        Files.write(data, (tag + "01,1\n" + tag + "02,1\n").getBytes("UTF-8"));
        Files.write(Paths.get("target", tag + ".format"), "fields=BOX_CODE:STRING:60,BOX:NUMBER:20:4\n".getBytes("UTF-8"));
        Path settings = Paths.get("target", tag + ".properties");
        // The settings file maps device T992DC to the data file's absolute path, so the device
        // named in DATA_COLLECTOR_DEVICE reads this file.
        Files.write(settings, ("device.T992DC.port=" + data.toAbsolutePath()).getBytes("UTF-8"));
        // The previous value is kept so the finally block can restore it, or clear the property if
        // none was set.
        String oldSettings = System.getProperty("workbench.settings");
        System.setProperty("workbench.settings", settings.toString());
        // DOC_BOX points at target/<tag>, the base name of the format file written above.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'DOC_DTL=T992DC' WHERE PARM_ID = 'DATA_COLLECTOR_DEVICE'",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'DOC_BOX=target/" + tag + "' WHERE PARM_ID = 'DATA_COLLECTOR_FORMAT_FILE'");
        // Cleared after each parameter change, here and in finally, so nothing held from before
        // the change is used.
        SysParameterHelper.clear();
        sql("INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, COLOR_ID, EDITION, TTL_QTY, BXI_ENABLED, EFFECTIVE) VALUES "
                + "('" + tag + "01', 992991, 992991, 'E1', 1, 'F', 'T'), ('" + tag + "02', 992991, 992991, 'E1', 1, 'F', 'T')");
        MasterDetailFrame frame = null;
        try {
            frame = launch(type);
            waitIdle(frame);
            act(frame, "newAction", 300);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            DataSet box = (DataSet) field(frame, "boxDataSet");
            Action importAction = (Action) field(frame, "boxImportFromDcAction");
            onEdt(() -> {
                master.setString(srcColumn, "BOX");
                return null;
            });
            // Checked before firing, so a disabled import fails here instead of in the wait below.
            assertTrue(onEdt(() -> importAction.isEnabled()));
            // Queued rather than run through onEdt, so a dialog the action opens cannot hold up
            // this thread while it polls.
            EventQueue.invokeLater(() -> importAction.actionPerformed(null));
            // Polls every 50 ms for up to 200 rounds, about 10 s, and stops early once box holds
            // two rows or a message shows; each check runs on the event thread.
            for (int i = 0; i < 200 && onEdt(() -> box.getRowCount() < 2 && shownMessage() == null); i++) {
                Thread.sleep(50);
            }
            // A message shown means the import reported a problem instead of listing the boxes.
            assertNull(onEdt(() -> shownMessage()));
            // Walks box row by row on the event thread and joins BOX_CODE with commas, e.g.
            // "T992CSB01,T992CSB02".
            return onEdt(() -> {
                StringBuilder codes = new StringBuilder();
                for (int i = 0; i < box.getRowCount(); i++) {
                    box.goToRow(i);
                    codes.append(i > 0 ? "," : "").append(box.getString("BOX_CODE"));
                }
                return codes.toString();
            });
        } finally {
            if (frame != null) {
                close(frame);
            }
            if (oldSettings == null) {
                System.clearProperty("workbench.settings");
            } else {
                System.setProperty("workbench.settings", oldSettings);
            }
            // Empties both parameters rather than restoring their earlier values, and deletes the
            // two boxes by code.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID IN ('DATA_COLLECTOR_DEVICE', 'DATA_COLLECTOR_FORMAT_FILE')",
                    "DELETE FROM BOX WHERE BOX_CODE IN ('" + tag + "01', '" + tag + "02')");
            SysParameterHelper.clear();
        }
    }
}
