/*
 * Exercises the Sys Code function end to end as SA. The menu item opens a pick dialog, SEASON is
 * filtered and confirmed, and the test waits for the SEASON code frame to appear and go idle. A
 * new code T17D is added and saved through the frame's own actions, and `SysCodeHelper` must then
 * return it with its description. `cleanUp` runs both before the server starts and after the
 * class, so a row left by an earlier run cannot break the opening check.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.econnect.ScreenFixture.component;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.menuItem;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The code maintenance function (General > System > Config > Sys Code) as SA uses it: the code type is
 * chosen among those SYS_CODE lists, a code is added and saved, and the screens' code lists offer it.
 */
public class SysCodeSingleFrameTest {
    @BeforeClass
    public static void startDesktop() throws Exception {
        // Runs first so a T17D row left by an earlier failed run does not make the "not yet
        // present" assertion fail.
        cleanUp();
        ServerFixture.start();
        assertNull(Workbench.login("SA", "Sa-12345"));
        onEdt(() -> {
            Workbench.openDesktop("MAIN");
            return null;
        });
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        sql("DELETE FROM SYS_CODE_DTL WHERE CODE_TYPE = 'SEASON' AND CODE = 'T17D'");
    }

    @Test
    public void codeSavedThroughTheFunctionIsOffered() throws Exception {
        // `locate` returns -1 when there is no match, so the code must be absent before the test
        // adds it.
        assertEquals(-1, SysCodeHelper.getRecordSet("SEASON").locate(0, "CODE", "T17D", 0));
        final JMenuItem item = onEdt(() -> menuItem(Workbench.desktopFrame.getJMenuBar(), SysCodeSingleFrame.class));
        assertNotNull("the menu offers the function", item);
        // `invokeLater` keeps this thread free while the click shows the pick dialog, which the
        // test then has to find and drive.
        EventQueue.invokeLater(item::doClick);
        JDialog pick = null;
        // Polls every 50 ms for up to about 10 seconds, checking the window list on the EDT, for a
        // `PickDialog` that is actually showing.
        for (int i = 0; i < 200 && pick == null; i++) {
            Thread.sleep(50);
            pick = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof PickDialog && w.isShowing()) {
                        return (JDialog) w;
                    }
                }
                return null;
            });
        }
        assertNotNull("the code types are offered", pick);
        final JDialog types = pick;
        onEdt(() -> {
            // Typing SEASON is expected to filter the table so that its first row is SEASON;
            // selecting that row and clicking the default button confirms the choice.
            component(types, JTextField.class).setText("SEASON");
            JTable table = component(types, JTable.class);
            assertEquals("SEASON", table.getValueAt(0, 0));
            table.setRowSelectionInterval(0, 0);
            types.getRootPane().getDefaultButton().doClick();
            return null;
        });
        SysCodeSingleFrame frame = null;
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(50);
            frame = onEdt(() -> {
                for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                    // A code frame counts only once `idle` reports it finished loading, so the
                    // rows read below are the loaded ones.
                    if (f instanceof SysCodeSingleFrame && idle((EntityFrame) f)) {
                        return (SysCodeSingleFrame) f;
                    }
                }
                return null;
            });
        }
        assertNotNull("the codes of SEASON are listed", frame);
        // The title is expected to be "Season", not the code SEASON that was picked.
        assertEquals("the window names the code type", "Season", frame.getTitle());
        final SysCodeSingleFrame codes = frame;
        waitIdle(codes);
        // `dataSet` is declared on `SingleDataSetFrame` and the actions on `EntityFrame`, so each
        // field is looked up on its declaring class.
        final DataSet rows = (DataSet) field(codes, SingleDataSetFrame.class, "dataSet");
        onEdt(() -> {
            ((Action) field(codes, EntityFrame.class, "newAction")).actionPerformed(null);
            rows.setString("CODE", "T17D");
            rows.setString("DESCRIPTION", "Test season");
            ((Action) field(codes, EntityFrame.class, "saveAction")).actionPerformed(null);
            return null;
        });
        // Saving runs on the frame's worker, so the test waits for idle before reading the code
        // list back.
        waitIdle(codes);
        RecordSet seasons = SysCodeHelper.getRecordSet("SEASON");
        int index = seasons.locate(0, "CODE", "T17D", 0);
        // A -1 index from `locate` would make `getRecord` fail here, so a missing code fails the
        // test as well as a wrong description.
        assertEquals("Test season", seasons.getRecord(index).getField("DESCRIPTION").getString());
        onEdt(() -> {
            codes.setClosed(true);
            return null;
        });
    }
}
