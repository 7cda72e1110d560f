package com.jalratro.workbench.config.client;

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
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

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
        cleanUp();
        try (Connection c = ServerFixture.connect(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE, DESCRIPTION) VALUES ('T16E_ALLOWED', 'F', 'Test')");
        }
        ServerFixture.start();
        assertNull(Workbench.login("SA", "Sa-12345"));
        onEdt(() -> {
            Workbench.openDesktop("MAIN");
            return null;
        });
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        try (Connection c = ServerFixture.connect(); Statement s = c.createStatement()) {
            s.execute("DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'T16E_ALLOWED'");
        }
    }

    @Test
    public void valueSavedThroughTheFunctionIsReadByTheServer() throws Exception {
        final JMenuItem item = onEdt(() -> menuItem(Workbench.desktopFrame.getJMenuBar()));
        assertNotNull("the menu offers the function", item);
        EventQueue.invokeLater(item::doClick);
        SysParameterSingleFrame frame = null;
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
            boolean found = rows.first();
            while (found && !rows.getString("PARM_ID").equals("T16E_ALLOWED")) {
                found = rows.next();
            }
            assertEquals("T16E_ALLOWED", rows.getString("PARM_ID"));
            rows.setString("PARM_VALUE", "T");
            ((Action) field(parameters, EntityFrame.class, "saveAction")).actionPerformed(null);
            return null;
        });
        waitIdle(parameters);
        assertEquals("T", ServerFixture.call(ServerFixture.login("SA", "Sa-12345"), TxMode.READ,
            () -> WaiterFactory.getWaiter(SysParameterHome.class).getValueByEnv("T16E_ALLOWED", null)));
        onEdt(() -> {
            parameters.setClosed(true);
            return null;
        });
    }

    /** Whether the screen has opened and its worker is done. */
    private static boolean idle(EntityFrame frame) throws Exception {
        java.lang.reflect.Method opened = EntityFrame.class.getDeclaredMethod("isOpened");
        opened.setAccessible(true);
        Object worker = field(frame, EntityFrame.class, "worker");
        return (Boolean) opened.invoke(frame) && (Boolean) worker.getClass().getMethod("isIdle").invoke(worker);
    }

    /** Waits until the screen's worker is done and the event queue has caught up. */
    private static void waitIdle(EntityFrame frame) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (onEdt(() -> idle(frame))) {
                onEdt(() -> null);
                if (onEdt(() -> idle(frame))) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the worker of " + frame.getTitle() + " did not finish");
    }

    private static JMenuItem menuItem(MenuElement menu) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenuItem && !(e instanceof JMenu)
                    && SysParameterSingleFrame.class.getName().equals(((JMenuItem) e).getClientProperty("MODULE"))) {
                return (JMenuItem) e;
            }
            JMenuItem found = menuItem(e);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Object field(Object object, Class<?> declarer, String name) throws Exception {
        java.lang.reflect.Field field = declarer.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static <T> T onEdt(Callable<T> work) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
