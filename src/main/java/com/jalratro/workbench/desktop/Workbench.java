/*
 * Runs the desktop client. main reads the settings, connects, logs in on the Swing thread and
 * opens the desktop. login fills the session context and the client env, which the title and the
 * screens read. buildMenuBar turns the server's tree-ordered menu nodes into menus and drops items
 * the user may not use. launchFunction creates screens by reflection into the shared workArea, and
 * exit closes them before ending. launchFunction and exit still work when the static desktop
 * fields are null.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.config.intf.SysMenu;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The desktop client. main() reads the settings file (system property workbench.settings, default
 * workbench.properties in the working folder: server.host, server.port, machine.id, single.task,
 * menu.id, look.and.feel), connects to the server, asks the user to log in and shows the desktop:
 * a frame whose menu bar is built from the menu's nodes (SysMenu) and whose work area holds the
 * screens the functions open (launchFunction).
 */
public class Workbench {
    /** The desktop window; null until the desktop is shown. */
    public static JFrame desktopFrame;
    /** Where the screens open. */
    public static JDesktopPane workArea;
    /**
     * Single-task mode: a function already open is brought to the front instead of opened again,
     * and a screen opened from another one is shown over it as a modal dialog.
     */
    public static boolean singleTask;

    private Workbench() {
    }

    public static void main(String[] args) throws Exception {
        // The settings are read before anything else; with no file, every default below applies.
        final Properties settings = loadSettings();
        // The look and feel is set before any Swing component exists, so every window uses it. An
        // empty value keeps the default.
        String lookAndFeel = settings.getProperty("look.and.feel", "").trim();
        if (lookAndFeel.length() > 0) {
            UIManager.setLookAndFeel(lookAndFeel);
        }
        // The defaults are localhost and port 1099. A port that is not a number throws
        // NumberFormatException and ends main.
        Consumer.connect(settings.getProperty("server.host", "localhost").trim(),
                Integer.parseInt(settings.getProperty("server.port", "1099").trim()));
        // Only "T", in any case, turns single-task mode on; any other value leaves it off.
        singleTask = "T".equalsIgnoreCase(settings.getProperty("single.task", "F").trim());
        String machine = settings.getProperty("machine.id", "").trim();
        // MACHINE_ID is registered before login, so login's own fallback is skipped. With no
        // machine.id setting the host name is used.
        Consumer.getDefaultConsumer().registerEnv("MACHINE_ID",
                machine.length() > 0 ? machine : java.net.InetAddress.getLocalHost().getHostName());
        // invokeAndWait runs the login dialog and desktop creation on the event thread and blocks
        // main until they finish. A cancelled login ends the program with status 0.
        SwingUtilities.invokeAndWait(() -> {
            if (askLogin()) {
                openDesktop(settings.getProperty("menu.id", "MAIN").trim());
            } else {
                System.exit(0);
            }
        });
    }

    /** The settings: the file the system property workbench.settings names, or workbench.properties. */
    static Properties loadSettings() throws java.io.IOException {
        Properties settings = new Properties();
        String file = System.getProperty("workbench.settings", "workbench.properties");
        // A missing file is not an error; the Properties object simply stays empty.
        if (new java.io.File(file).exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /**
     * Logs the user in with the server (SysUser.login). On success the values the server returned
     * (USER_ID, USER_CODE, USER_NAME, USER_NUMBER, OWNER_ID, OWNER_CODE, OWNER_NAME) and MACHINE_ID
     * become topics of the session's context and env values of the client (the password too, for
     * the screens that ask the user to approve with it); returns null. On failure returns the reason.
     */
    @SuppressWarnings("unchecked")
    public static String login(String userCode, String password) {
        Consumer consumer = Consumer.getDefaultConsumer();
        VariantHolder<Object> values = new VariantHolder<Object>();
        VariantHolder<String> message = new VariantHolder<String>();
        try {
            SysUser user = new RMIProxy(consumer.getSession()).newStub(SysUser.class);
            // On a refusal the server's message is returned, or the MSG_LOGIN_FAILED sentence when
            // the server gave none.
            if (!user.login(userCode, password, values, message)) {
                return message.value == null ? DataModel.getDefault().getSentence("MSG_LOGIN_FAILED") : message.value;
            }
        } catch (RuntimeException e) {
            // A runtime failure of the remote call is returned as its formatted text, just like a
            // refusal.
            return ExceptionFormat.format(e);
        }
        Context context = consumer.getSession().getContext();
        // When login is called without main having registered a machine id, the host name is used,
        // or "localhost" if the host name cannot be resolved.
        if (consumer.getEnv("MACHINE_ID") == null) {
            try {
                consumer.registerEnv("MACHINE_ID", java.net.InetAddress.getLocalHost().getHostName());
            } catch (java.net.UnknownHostException e) {
                consumer.registerEnv("MACHINE_ID", "localhost");
            }
        }
        // Each value the server returned goes to both the session context and the client env. The
        // window title and screens read these env values.
        for (Map.Entry<String, Object> e : ((Map<String, Object>) values.value).entrySet()) {
            context.registerTopic(e.getKey(), e.getValue());
            consumer.registerEnv(e.getKey(), e.getValue());
        }
        // The machine id comes from the client's env, so it reaches the context even though it is
        // not among the server's values.
        context.registerTopic("MACHINE_ID", consumer.getEnv("MACHINE_ID"));
        consumer.registerEnv("USER_PASSWORD", password);
        return null;
    }

    /** The login dialog: asks until the server accepts the user (true) or the user gives up (false). */
    static boolean askLogin() {
        JTextField codeField = new JTextField(15);
        JPasswordField passwordField = new JPasswordField(15);
        JPanel form = new JPanel(new GridBagLayout());
        Insets gap = new Insets(3, 3, 3, 3);
        form.add(new JLabel(DataModel.getDefault().getLabel("USER_CODE")), new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, gap, 0, 0));
        form.add(codeField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, gap, 0, 0));
        form.add(new JLabel(DataModel.getDefault().getLabel("USER_PSWD")), new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, gap, 0, 0));
        form.add(passwordField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, gap, 0, 0));
        String title = DataModel.getDefault().getCaption("LOGIN");
        // The loop repeats while the user presses OK. Cancel or closing the dialog returns a
        // non-OK value and ends it with false.
        while (javax.swing.JOptionPane.showConfirmDialog(null, form, title, javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE) == javax.swing.JOptionPane.OK_OPTION) {
            String error = login(codeField.getText().trim(), new String(passwordField.getPassword()));
            if (error == null) {
                return true;
            }
            javax.swing.JOptionPane.showMessageDialog(null, error, title, javax.swing.JOptionPane.ERROR_MESSAGE);
            // After a failed attempt only the password is cleared; the user code stays for the
            // next try.
            passwordField.setText("");
        }
        return false;
    }

    /** Shows the desktop with the menu of that id (the user is logged in). */
    public static void openDesktop(String menuId) {
        desktopFrame = new JFrame();
        workArea = new JDesktopPane();
        // The title uses the OWNER_NAME and USER_NAME env values that login registered.
        desktopFrame.setTitle(Consumer.getDefaultConsumer().getEnv("OWNER_NAME") + " - "
                + Consumer.getDefaultConsumer().getEnv("USER_NAME"));
        desktopFrame.getContentPane().add(workArea, BorderLayout.CENTER);
        // Closing the window does nothing by itself and goes through exit(), which can stop the
        // program from ending when a screen stays open.
        desktopFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        desktopFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        JMenuBar bar;
        try {
            // If the menu cannot be read, an error is shown and the desktop opens with an empty
            // bar, so the System menu and Exit still work.
            bar = buildMenuBar(menuId);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, ExceptionFormat.format(e), desktopFrame.getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            bar = new JMenuBar();
        }
        JMenu system = new JMenu(DataModel.getDefault().getCaption("SYSTEM"));
        JMenuItem exit = new JMenuItem(DataModel.getDefault().getCaption("EXIT"));
        exit.addActionListener(e -> exit());
        system.add(exit);
        // Index 0 puts the System menu first, ahead of the menus built from the server's nodes.
        bar.add(system, 0);
        desktopFrame.setJMenuBar(bar);
        desktopFrame.setSize(new Dimension(1024, 768));
        desktopFrame.setLocationRelativeTo(null);
        desktopFrame.setVisible(true);
        // What a screen's action throws (its own check: "X is required") is shown over the screen, as
        // a worker's failure nobody corrects is (WireWorker.failed hands it to this handler).
        EventQueue.invokeLater(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> {
            error.printStackTrace();
            DataSetExceptionAdapter.show(workArea.getSelectedFrame() != null ? workArea.getSelectedFrame() : desktopFrame,
                    null, error);
        }));
    }

    /**
     * The menu bar of a menu (SysMenu.get): its nodes come in tree order, a folder node (IS_PATH 'T')
     * is a menu and the others open their function. A node whose privilege (PRIV_ID) the function
     * does not check itself (PRIV_SELF_CHK not 'T') is left out for a user without it.
     */
    public static JMenuBar buildMenuBar(String menuId) throws Exception {
        // The first slot is null because only the nodes are wanted, not the menu row. The second
        // slot is the set the server fills with nodes.
        VariantHolder<Object> sets = new VariantHolder<Object>(new RecordSet[] { null, new TransientRecordSet() });
        VariantHolder<String> message = new VariantHolder<String>();
        SysMenu menu = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMenu.class);
        if (!menu.get(menuId, sets, message)) {
            throw new Exception(message.value);
        }
        RecordSet nodes = ((RecordSet[]) sets.value)[1];
        JMenuBar bar = new JMenuBar();
        HashMap<String, JMenu> folders = new HashMap<String, JMenu>();
        HashMap<String, Boolean> allowed = new HashMap<String, Boolean>();
        // The loop depends on tree order: a folder is always seen before its children, so its
        // JMenu already exists when they arrive.
        for (int i = 0; i < nodes.recordCount(); i++) {
            Record node = nodes.getRecord(i);
            String id = node.getField("NODE_ID").getString();
            // An empty parent string marks a top node, which goes straight onto the bar.
            String parent = node.getField("PARN_NODE_ID").getString();
            JMenu owner = folders.get(parent);
            // A child is skipped when its parent has no JMenu, which is also the case when the
            // parent is a plain item rather than a folder.
            if (parent.length() > 0 && owner == null) {
                continue; // under a folder that was left out
            }
            String name = node.getField("NODE_NAME").getString();
            // Folders are created without a privilege check; folders left empty are hidden at the
            // end.
            if ("T".equalsIgnoreCase(node.getField("IS_PATH").getString())) {
                JMenu folder = new JMenu(name);
                folders.put(id, folder);
                if (owner == null) {
                    bar.add(folder);
                } else {
                    owner.add(folder);
                }
                continue;
            }
            String privilege = node.getField("PRIV_ID").getString();
            if (privilege.length() > 0 && !"T".equalsIgnoreCase(node.getField("PRIV_SELF_CHK").getString())) {
                // Each privilege is checked once per build. For example, ten items sharing a
                // privilege cost one validate call, and later items reuse the cached answer.
                Boolean ok = allowed.get(privilege);
                if (ok == null) {
                    VariantHolder<String> reason = new VariantHolder<String>();
                    ok = SysUserPaHelper.validate(null, privilege, Global.UNKNOWN_ID, reason);
                    allowed.put(privilege, ok);
                }
                if (!ok) {
                    continue;
                }
            }
            final String module = node.getField("MODULE").getString();
            final String method = node.getField("METHOD").getString();
            final String parm = node.getField("PARM_STR").getString();
            JMenuItem item = new JMenuItem(name);
            // The node id and MODULE are kept on the item, so other code can find the item by node
            // or by screen class.
            item.setName(id);
            item.putClientProperty("MODULE", module);
            // The lambda captures this node's module, method and parm, so each item launches its
            // own function.
            item.addActionListener(e -> launchFunction(module, method, parm));
            if (owner == null) {
                bar.add(item);
            } else {
                owner.add(item);
            }
        }
        // Folders left empty by the privileges are not shown.
        for (JMenu folder : folders.values()) {
            // getMenuComponentCount counts every child, including subfolders hidden by this loop.
            // As a result, only a folder with no children at all is hidden.
            folder.setVisible(folder.getMenuComponentCount() > 0);
        }
        return bar;
    }

    /**
     * Opens a function: module names the screen class (a JInternalFrame), method (optional) the
     * public method of the screen that takes parm (a String) or, with no such method and an empty
     * parm, no argument; the screen is put in the work area first, and a method that does not show
     * it leaves it shown as it is. In single-task mode a screen of that class already open is
     * brought to the front instead, when no method is asked for.
     */
    public static void launchFunction(String module, String method, String parm) {
        try {
            Class<?> type = Class.forName(module);
            // A null or blank method means the screen is simply shown.
            boolean plain = method == null || method.trim().length() == 0;
            // Reuse of an open screen applies only to plain launches, so a launch with a method
            // always creates a new screen.
            if (singleTask && plain && workArea != null) {
                for (JInternalFrame open : workArea.getAllFrames()) {
                    // The class must match exactly, so a subclass's screen is not reused. The
                    // screen must also be visible and not closed.
                    if (open.getClass() == type && open.isVisible() && !open.isClosed()) {
                        // The screen is restored from an icon, selected and raised. A vetoed
                        // change throws, and the catch below reports it.
                        open.setIcon(false);
                        open.setSelected(true);
                        open.toFront();
                        return;
                    }
                }
            }
            // The screen needs a public no-argument constructor. A class that is not a
            // JInternalFrame fails the cast, and the failure is shown as an error.
            JInternalFrame frame = (JInternalFrame) type.getDeclaredConstructor().newInstance();
            // Without a desktop the screen is not added anywhere, and the method decides how it is
            // shown.
            if (workArea != null) {
                workArea.add(frame);
            }
            if (plain) {
                frame.setVisible(true);
            } else {
                Method m = method(type, method.trim(), parm);
                try {
                    // A one-argument method takes parm; the lookup below allows a no-argument
                    // method only for an empty parm.
                    if (m.getParameterCount() == 1) {
                        m.invoke(frame, parm);
                    } else {
                        m.invoke(frame);
                    }
                } catch (InvocationTargetException e) {
                    // A screen the method never showed is disposed so it does not stay hidden in
                    // the work area. The exception is then reported with its cause.
                    if (!frame.isVisible()) {
                        frame.dispose();
                    }
                    throw e;
                }
            }
            // Only a screen that is shown and still open is selected; a method may have closed it
            // already.
            if (frame.isVisible() && !frame.isClosed()) {
                frame.setSelected(true);
            }
        } catch (InvocationTargetException e) {
            // The cause is shown rather than the reflection wrapper, so the user sees the screen's
            // own message.
            JOptionPane.showMessageDialog(desktopFrame, ExceptionFormat.format(e.getCause()), module,
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(desktopFrame, ExceptionFormat.format(e), module, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Prefers the String overload. For example, with method "open" and parm "A", open(String) is
     * required; with parm "" and only open(), open() is used.
     */
    private static Method method(Class<?> type, String name, String parm) throws NoSuchMethodException {
        try {
            return type.getMethod(name, String.class);
        } catch (NoSuchMethodException e) {
            if (parm == null || parm.length() == 0) {
                return type.getMethod(name);
            }
            throw e;
        }
    }

    /** Closes every screen (each may ask to save first) and ends the program when all closed. */
    static void exit() {
        if (workArea != null) {
            for (JInternalFrame frame : workArea.getAllFrames()) {
                // Each screen runs its own close action, which may ask to save. If a screen stays
                // open, exit stops there; the screens before it are already closed and those after
                // it are left untouched.
                frame.doDefaultCloseAction();
                if (!frame.isClosed()) {
                    return;
                }
            }
        }
        // The program ends only after every screen has closed, or straight away when there is no
        // desktop.
        System.exit(0);
    }
}
