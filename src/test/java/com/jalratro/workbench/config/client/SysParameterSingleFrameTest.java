/*
 * Exercises the Sys Parameter function as SA and checks that the change reaches the server. A test
 * parameter T16E_ALLOWED is inserted with value F before the server starts. The test opens the
 * function from the menu, finds that row in the frame's data set, sets it to T and saves. It then
 * reads the value on the server side through `SysParameterHome` under a fresh login. `cleanUp`
 * runs both before the insert and after the class.
 */
package com.jalratro.workbench.config.client;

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
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import java.awt.EventQueue;

import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parameter function (General > System > Config > Sys Parameter) as SA uses it: a parameter's value
 * changed and saved in the list is the value the server's SysParameterHome reads.
 */
public class SysParameterSingleFrameTest {
    @BeforeClass
    public static void startDesktop() throws Exception {
        // Deleting first means the INSERT below never meets a T16E_ALLOWED row left over from an
        // earlier run.
        cleanUp();
        // The starting value F differs from the T written later, so reading back T proves the save
        // went through.
        sql("INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE, DESCRIPTION) VALUES ('T16E_ALLOWED', 'F', 'Test')");
        ServerFixture.start();
        assertNull(Workbench.login("SA", "Sa-12345"));
        onEdt(() -> {
            Workbench.openDesktop("MAIN");
            return null;
        });
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        sql("DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'T16E_ALLOWED'");
    }

    @Test
    public void valueSavedThroughTheFunctionIsReadByTheServer() throws Exception {
        final JMenuItem item = onEdt(() -> menuItem(Workbench.desktopFrame.getJMenuBar(), SysParameterSingleFrame.class));
        assertNotNull("the menu offers the function", item);
        // `invokeLater` keeps this thread free to poll for the frame that the click opens.
        EventQueue.invokeLater(item::doClick);
        SysParameterSingleFrame frame = null;
        // Polls every 50 ms for up to about 10 seconds, accepting a parameter frame only once
        // `idle` says it has loaded.
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(50);
            frame = onEdt(() -> {
                for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                    if (f instanceof SysParameterSingleFrame && idle((EntityFrame) f)) {
                        return (SysParameterSingleFrame) f;
                    }
                }
                return null;
            });
        }
        assertNotNull("the parameters are listed", frame);
        final SysParameterSingleFrame parameters = frame;
        waitIdle(parameters);
        final DataSet rows = (DataSet) field(parameters, SingleDataSetFrame.class, "dataSet");
        onEdt(() -> {
            // Steps from the first row until PARM_ID matches; if the parameter is missing, the
            // loop stops on the last row and the assertion below reports that row's id.
            boolean found = rows.first();
            while (found && !rows.getString("PARM_ID").equals("T16E_ALLOWED")) {
                found = rows.next();
            }
            assertEquals("T16E_ALLOWED", rows.getString("PARM_ID"));
            // The edit and the save run in the same EDT task, so the save always sees the changed
            // value.
            rows.setString("PARM_VALUE", "T");
            ((Action) field(parameters, EntityFrame.class, "saveAction")).actionPerformed(null);
            return null;
        });
        // The save runs on the frame's worker, so the test waits for idle before checking the
        // server.
        waitIdle(parameters);
        // Reads the value inside the server under a new SA login and a READ transaction, through
        // the server's waiter rather than the client's data set.
        assertEquals("T", ServerFixture.call(ServerFixture.login("SA", "Sa-12345"), TxMode.READ,
            () -> WaiterFactory.getWaiter(SysParameterHome.class).getValueByEnv("T16E_ALLOWED", null)));
        onEdt(() -> {
            parameters.setClosed(true);
            return null;
        });
    }
}
