/*
 * Checks that the shop cashier screen's cash drawer action writes the expected bytes to the port
 * file named in a temporary settings file. It logs in and opens the desktop only if needed, sets
 * workbench.settings to a file mapping device TSTDRW to a temp port file, sets
 * COUNTER_CASH_DRAWER_DEVICE to TSTDRW, and seeds shop 991573 on this machine's register. It then
 * clicks the menu item whose MODULE is this frame's class, waits until the frame shows T991573,
 * fires the ^CD action and compares the port file's bytes. finally disposes dialogs, closes the
 * frame, and removes the seeded rows, the property and both files.
 */
package com.jalratro.crosslink.retail.counter.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The shop cashier screen, opened from the desktop's menu, finds its shop through the cash register
 * of this machine and gets the cash drawer that COUNTER_CASH_DRAWER_DEVICE names from
 * CashDrawerFactory (port from the client settings); its "open cash drawer" action kicks that drawer.
 */
public class ShopCashierFrameTest {

    @Test
    public void openCashDrawerKicksTheDrawerTheSettingsName() throws Exception {
        ServerFixture.start();
        // The desktop may already be open from an earlier test in the same run; login and
        // openDesktop happen only when it is not.
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        File port = File.createTempFile("drawer", ".bin"), settings = File.createTempFile("workbench", ".properties");
        // The drawer's port is the temp file, so its output can be read back afterwards.
        Files.writeString(settings.toPath(), "device.TSTDRW.port=" + port.getPath() + "\n");
        // The property is set before the screen opens from the menu below.
        System.setProperty("workbench.settings", settings.getPath());
        String machine = (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
        cleanUp(machine);
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'TSTDRW' WHERE PARM_ID = 'COUNTER_CASH_DRAWER_DEVICE'");
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (991573, 'T991573', 'T991573', 'A')");
        sql("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (991573, 1, 'T991573', 'F')");
        sql("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (991573, 1, 'SH')");
        sql("INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, FSCL_DATE) VALUES (991573, 1, 'A', ?)", LocalDate.now().toString());
        // Binding the machine id ties this register, and so the screen, to shop 991573.
        sql("INSERT INTO CASH_REG (CASH_REG_ID, SHOP_ID, ACTIVE) VALUES (?, 991573, 'T')", machine);
        ShopCashierFrame[] frame = new ShopCashierFrame[1];
        try {
            EventQueue.invokeAndWait(() -> item(Workbench.desktopFrame.getJMenuBar()).doClick());
            // Polls up to 200 × 50 ms. loaded also stores the frame it finds in frame[0].
            for (int i = 0; i < 200 && !loaded(frame); i++) {
                Thread.sleep(50);
            }
            // ^CD is looked up in the content pane's action map and fired with a null event on the
            // EDT.
            EventQueue.invokeAndWait(() -> ((JComponent) frame[0].getContentPane()).getActionMap().get("^CD").actionPerformed(null));
            // The port file must hold exactly these five bytes and nothing more.
            assertArrayEquals(new byte[] {27, 'p', 0, 25, (byte) 250}, Files.readAllBytes(port.toPath()));
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                if (frame[0] != null) {
                    // doDefaultCloseAction closes the internal frame through its normal close
                    // path.
                    frame[0].doDefaultCloseAction();
                }
            });
            cleanUp(machine);
            // Clearing the property keeps later tests from picking up the temporary settings file.
            System.clearProperty("workbench.settings");
            settings.delete();
            port.delete();
        }
    }

    /** Finds the open screen; true once it shows the shop it found. */
    private static boolean loaded(ShopCashierFrame[] frame) throws Exception {
        // The array lets the EDT lambda return a result. If several cashier frames are open, the
        // last one found wins.
        boolean[] shown = new boolean[1];
        EventQueue.invokeAndWait(() -> {
            for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                if (f instanceof ShopCashierFrame) {
                    frame[0] = (ShopCashierFrame) f;
                    shown[0] = shows(f);
                }
            }
        });
        return shown[0];
    }

    private static boolean shows(Container c) {
        // Depth-first search for any text component showing T991573, at any nesting level.
        for (Component child : c.getComponents()) {
            if (child instanceof JTextComponent && "T991573".equals(((JTextComponent) child).getText())
                    || child instanceof Container && shows((Container) child)) {
                return true;
            }
        }
        return false;
    }

    private static JMenuItem item(MenuElement menu) {
        // Depth-first over the menu tree. It returns the first item whose MODULE property is
        // ShopCashierFrame's class name, or null if there is none.
        for (MenuElement e : menu.getSubElements()) {
            JMenuItem found = e instanceof JMenuItem
                    && ShopCashierFrame.class.getName().equals(((JMenuItem) e).getClientProperty("MODULE")) ? (JMenuItem) e : item(e);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void cleanUp(String machine) throws Exception {
        // The parameter is reset before the rows are deleted. The unit rows come last, after the
        // register and the shop.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'COUNTER_CASH_DRAWER_DEVICE'");
        sql("DELETE FROM CASH_REG WHERE CASH_REG_ID = ?", machine);
        sql("DELETE FROM SHOP WHERE SHOP_ID = 991573");
        for (String table : new String[] {"SYS_UNIT_CLSF", "SYS_UNIT_OWNER", "SYS_UNIT"}) {
            sql("DELETE FROM " + table + " WHERE UNIT_ID = 991573");
        }
    }

    private static void sql(String statement, String... values) throws Exception {
        try (Connection c = ServerFixture.connect(); PreparedStatement s = c.prepareStatement(statement)) {
            // Each value is bound as a string, in order, to the 1-based parameters.
            for (int i = 0; i < values.length; i++) {
                s.setString(i + 1, values[i]);
            }
            s.executeUpdate();
        }
    }
}
