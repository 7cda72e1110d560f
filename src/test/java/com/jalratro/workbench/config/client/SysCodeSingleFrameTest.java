package com.jalratro.workbench.config.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;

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
        try (Connection c = ServerFixture.connect(); Statement s = c.createStatement()) {
            s.execute("DELETE FROM SYS_CODE_DTL WHERE CODE_TYPE = 'SEASON' AND CODE = 'T17D'");
        }
    }

    @Test
    public void codeSavedThroughTheFunctionIsOffered() throws Exception {
        assertEquals(-1, SysCodeHelper.getRecordSet("SEASON").locate(0, "CODE", "T17D", 0));
        final JMenuItem item = onEdt(() -> menuItem(Workbench.desktopFrame.getJMenuBar()));
        assertNotNull("the menu offers the function", item);
        EventQueue.invokeLater(item::doClick);
        JDialog pick = null;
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
                    if (f instanceof SysCodeSingleFrame && idle((EntityFrame) f)) {
                        return (SysCodeSingleFrame) f;
                    }
                }
                return null;
            });
        }
        assertNotNull("the codes of SEASON are listed", frame);
        final SysCodeSingleFrame codes = frame;
        waitIdle(codes);
        final DataSet rows = (DataSet) field(codes, SingleDataSetFrame.class, "dataSet");
        onEdt(() -> {
            ((Action) field(codes, EntityFrame.class, "newAction")).actionPerformed(null);
            rows.setString("CODE", "T17D");
            rows.setString("DESCRIPTION", "Test season");
            ((Action) field(codes, EntityFrame.class, "saveAction")).actionPerformed(null);
            return null;
        });
        waitIdle(codes);
        RecordSet seasons = SysCodeHelper.getRecordSet("SEASON");
        int index = seasons.locate(0, "CODE", "T17D", 0);
        assertEquals("Test season", seasons.getRecord(index).getField("DESCRIPTION").getString());
        onEdt(() -> {
            codes.setClosed(true);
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
                    && SysCodeSingleFrame.class.getName().equals(((JMenuItem) e).getClientProperty("MODULE"))) {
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

    private static <T extends Component> T component(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? component((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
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
