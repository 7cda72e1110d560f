/*
 * Drives the desktop client from tests: starts the server and logs in once, launches functions and
 * finds their frames, reads private fields and fires private actions through reflection, and waits
 * for wire workers and the event queue by polling. Anything touching Swing runs on the event
 * thread through onEdt or invokeAndWait, and the waits poll every 50 ms up to a fixed limit.
 * Actions that may open a modal dialog are queued with invokeLater so the test thread can go on to
 * answer or read the dialog. Rows are seeded and read on separate JDBC connections, and a few
 * helpers drive specific screens step by step.
 */
package com.jalratro.econnect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.EntityFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.UIManager;

/**
 * Test support for desktop screens: the desktop logged in as SA, a function launched and its frame,
 * a screen's private fields and actions, its workers waited for, the message it shows, and rows
 * seeded or read straight in the test database.
 */
public final class ScreenFixture {
    private ScreenFixture() {
    }

    /** Starts the server, logs in as SA and opens the desktop once. */
    public static void desktop() throws Exception {
        // The server must be running before login.
        ServerFixture.start();
        // login answers null when it succeeds; otherwise the assertion shows its message.
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        // The desktop frame is opened only once, so later calls reuse it.
        if (Workbench.desktopFrame == null) {
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
    }

    /** Launches the function of that frame class and waits for its frame. */
    public static <T extends JInternalFrame> T launch(Class<T> type) throws Exception {
        // Launches on the event thread, then polls for the frame, which can appear later.
        EventQueue.invokeAndWait(() -> Workbench.launchFunction(type.getName(), null, null));
        return frame(type);
    }

    /** Waits (up to 10 s) for a frame of that class on the desktop. */
    public static <T extends JInternalFrame> T frame(Class<T> type) throws Exception {
        // 200 tries of 50 ms, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            T f = onEdt(() -> {
                for (JInternalFrame x : Workbench.workArea.getAllFrames()) {
                    if (type.isInstance(x)) {
                        return type.cast(x);
                    }
                }
                return null;
            });
            if (f != null) {
                return f;
            }
            Thread.sleep(50);
        }
        // Always fails here, naming the frame class that did not open.
        assertNotNull(type.getName() + " opened", null);
        return null;
    }

    /** The named field, declared on the owner's class or one it extends. */
    public static Object field(Object owner, String name) {
        // Walks up from the runtime class, so a field declared in a subclass hides one of the same
        // name further up.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return field(owner, c, name);
            } catch (NoSuchFieldException e) {
                continue;
            }
        }
        // No class in the chain declares the name.
        throw new IllegalStateException(name);
    }

    /** The named field as that class declares it. */
    public static Object field(Object owner, Class<?> declarer, String name) throws NoSuchFieldException {
        try {
            Field f = declarer.getDeclaredField(name);
            // Opens private fields to reflection.
            f.setAccessible(true);
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fires the frame's Action field on the event thread, then waits that long and for the queue. */
    public static void act(JInternalFrame frame, String name, long millis) throws Exception {
        // Looks the Action up by field name and fires it with event id 0 and the field name as
        // command.
        EventQueue.invokeAndWait(() -> ((Action) field(frame, name)).actionPerformed(new ActionEvent(frame, 0, name)));
        // The sleep lets the action's background work start; the empty invokeAndWait then waits
        // for the events posted so far.
        Thread.sleep(millis);
        EventQueue.invokeAndWait(() -> { });
    }

    /** Runs the work on the event thread and returns its result (or throws its exception). */
    public static <T> T onEdt(Callable<T> work) throws Exception {
        // One-slot arrays carry the result and the exception out of the lambda run on the event
        // thread.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        // A checked exception thrown by the work is rethrown on the calling thread.
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Waits (up to 20 s) until the wire worker in that field of a frame or dialog is idle, then for the queue. */
    public static void idle(Object frame, String worker) throws Exception {
        // 400 tries of 50 ms, about 20 seconds; after that it returns without failing.
        for (int i = 0; i < 400 && !onEdt(() -> ((VisibleWireWorker) field(frame, worker)).isIdle()); i++) {
            Thread.sleep(50);
        }
        // Flushes events the worker posted when it finished.
        onEdt(() -> null);
    }

    /** Whether the screen has opened and its worker is done. */
    public static boolean idle(EntityFrame frame) throws Exception {
        // isOpened and the worker field are private to EntityFrame, so both are reached through
        // reflection.
        Method opened = EntityFrame.class.getDeclaredMethod("isOpened");
        opened.setAccessible(true);
        Object worker = field(frame, EntityFrame.class, "worker");
        return (Boolean) opened.invoke(frame) && (Boolean) worker.getClass().getMethod("isIdle").invoke(worker);
    }

    /** Waits until the screen's worker is done and the event queue has caught up. */
    public static void waitIdle(EntityFrame frame) throws Exception {
        // The frame must be idle, then the queue flushed, then idle again, because events run in
        // the flush can start the worker again.
        for (int i = 0; i < 400; i++) {
            if (onEdt(() -> idle(frame))) {
                onEdt(() -> null);
                if (onEdt(() -> idle(frame))) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        // Gives up after 400 tries of 50 ms and names the frame.
        throw new AssertionError("the worker of " + frame.getTitle() + " did not finish");
    }

    /** The menu item (not a menu) below that menu that opens the given module. */
    public static JMenuItem menuItem(MenuElement menu, Class<?> module) {
        for (MenuElement e : menu.getSubElements()) {
            // Only leaf items count; a JMenu is searched through below but never returned. The
            // MODULE client property holds the module's class name.
            if (e instanceof JMenuItem && !(e instanceof JMenu)
                    && module.getName().equals(((JMenuItem) e).getClientProperty("MODULE"))) {
                return (JMenuItem) e;
            }
            JMenuItem found = menuItem(e, module);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first component of that type inside the container, searched depth first. */
    public static <T extends Component> T component(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            // Searches depth first, so a match nested in an earlier child wins over a later
            // sibling.
            T found = child instanceof Container ? component((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs an action that asks a yes/no question and answers yes in its option pane. */
    public static void answerYes(Runnable action) throws Exception {
        // Queued, not waited for, because the question's modal dialog would block this thread.
        EventQueue.invokeLater(action);
        // The yes text comes from the look and feel, so matching follows its language.
        String yes = UIManager.getString("OptionPane.yesButtonText");
        for (int i = 0; i < 200; i++) {
            JButton button = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        JButton b = button((Container) w, yes);
                        // The dialog must hold both a button with that text and an option pane, so
                        // another dialog with a similar button is not clicked.
                        if (b != null && button((Container) w, null) != null) {
                            return b;
                        }
                    }
                }
                return null;
            });
            if (button != null) {
                onEdt(() -> {
                    button.doClick();
                    return null;
                });
                return;
            }
            // Polls 200 times, about 10 seconds, before failing.
            Thread.sleep(50);
        }
        throw new AssertionError("no question was asked");
    }

    /** The button with that text under the container (null text: any option pane). */
    private static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (text == null && child instanceof JOptionPane) {
                // A placeholder button only marks that an option pane was found; it is never
                // clicked.
                return new JButton();
            }
            if (text != null && child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            if (child instanceof Container) {
                JButton b = button((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** The message of the option pane a showing dialog holds, or null. */
    public static String shownMessage() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                for (Component c : ((JDialog) w).getContentPane().getComponents()) {
                    if (c instanceof JOptionPane) {
                        // String.valueOf gives the text of a non-String message, or "null".
                        return String.valueOf(((JOptionPane) c).getMessage());
                    }
                }
            }
        }
        return null;
    }

    /** Runs each statement on a connection of its own to the test database. */
    public static void sql(String... statements) throws Exception {
        // One connection for all statements, closed when they are done.
        try (Connection c = ServerFixture.connect(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** The first column of the query's first row, or null. */
    public static String value(String query) throws Exception {
        try (Connection c = ServerFixture.connect(); ResultSet r = c.createStatement().executeQuery(query)) {
            // Only the first row's first column is read; an empty result gives null.
            return r.next() ? r.getString(1) : null;
        }
    }

    /** Disposes the message dialogs still showing, then the frame. */
    public static void close(JInternalFrame frame) throws Exception {
        onEdt(() -> {
            // Dialogs go before the frame, so a message left open is not left behind.
            disposeDialogs();
            frame.dispose();
            return null;
        });
    }

    /** Disposes the message dialogs showing (on the event thread). */
    public static void disposeDialogs() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                w.dispose();
            }
        }
    }

    /** The box grid's column of that size (QTY$ and the size's place among the spec values). */
    public static String sizeCell(String spec) {
        // The column of a size is QTY$ plus its place among the spec values; the third value gives
        // "QTY$2".
        java.util.List<com.borland.dx.dataset.Variant> specs = com.jalratro.crosslink.product.config.client.SpecHelper.getSpecValues();
        for (int i = 0; i < specs.size(); i++) {
            if (specs.get(i).getString().equals(spec)) {
                return "QTY$" + i;
            }
        }
        throw new IllegalStateException(spec);
    }

    /** A box grid's lines as "EGN_STR boxes pieces-a-box", in grid order. */
    public static String boxLines(com.borland.dx.dataset.DataSet box) throws Exception {
        return onEdt(() -> {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < box.getRowCount(); i++) {
                box.goToRow(i);
                // Each line is written as EGN_STR, whole boxes and the QTY$SUM total, e.g. "A 3
                // 12", joined with ", ".
                b.append(i == 0 ? "" : ", ").append(box.getString("EGN_STR")).append(' ')
                        .append(box.getBigDecimal("BOX").intValue()).append(' ').append(box.getBigDecimal("QTY$SUM").intValue());
            }
            return b.toString();
        });
    }

    /**
     * Enters a box line on a screen's assisted box input (shown): the class typed (its colour and edition taken when it has
     * one), the size assortment and the boxes picked, Submit.
     */
    public static void inputBoxLine(com.jalratro.crosslink.assistant.client.ProductBxiInputPanel panel, String prodClsCode,
            String satNum, int boxes) throws Exception {
        onEdt(() -> {
            javax.swing.JTextField code = (javax.swing.JTextField) field(panel, "singleLineProdClsCodeField");
            // Left empty, then typed and left: an empty field drops the lists the last Submit emptied.
            for (String text : new String[] {"", prodClsCode}) {
                code.setText(text);
                for (java.awt.event.FocusListener l : code.getFocusListeners()) {
                    l.focusLost(new java.awt.event.FocusEvent(code, java.awt.event.FocusEvent.FOCUS_LOST));
                }
            }
            ((javax.swing.JComboBox<?>) field(panel, "satNumCombo")).setSelectedItem(satNum);
            // The box count is set on the panel, not typed.
            panel.setBox(new java.math.BigDecimal(boxes));
            return null;
        });
        // Submit is queued so a dialog it opens does not block; 300 ms later the queue is flushed.
        EventQueue.invokeLater(() -> ((JButton) field(panel, "submitButton")).doClick());
        Thread.sleep(300);
        onEdt(() -> null);
    }

    /** In the box item select dialog being opened: the class code's box items listed, all marked and selected. */
    public static void selectBoxItems(String prodClsCode) throws Exception {
        com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog dialog = null;
        // Polls up to about 10 seconds for the dialog to show.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            dialog = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog && w.isShowing()) {
                        return (com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog) w;
                    }
                }
                return null;
            });
        }
        assertNotNull(dialog);
        Object d = dialog;
        // The dialog loads when it opens; waiting for its worker first keeps the filter and
        // refresh from racing that load.
        idle(d, "worker");
        com.borland.dx.dataset.DataSet list = (com.borland.dx.dataset.DataSet) field(d, "listDataSet");
        onEdt(() -> {
            com.borland.dx.dataset.DataSet filter = ((com.jalratro.workbench.panelbase.DataSetFilterPanel) field(d,
                    "simpleFilterPanel")).getFilterDataSet();
            // The filter row gets the class code and is posted before Refresh reads it.
            filter.setString("PROD_CLS_CODE", prodClsCode);
            filter.post();
            ((Action) field(d, "refreshAction")).actionPerformed(null);
            return null;
        });
        // Waits for the refreshed list before marking.
        idle(d, "worker");
        // Mark all and select are queued together so they run in that order.
        EventQueue.invokeLater(() -> {
            ((Action) field(d, "markAllAction")).actionPerformed(null);
            ((Action) field(d, "selectAction")).actionPerformed(null);
        });
        Thread.sleep(300);
        onEdt(() -> null);
    }

    /** The title of the showing dialog that holds an option pane, or null. */
    public static String shownTitle() {
        for (Window w : Window.getWindows()) {
            // Only dialogs holding an option pane count, searched at any depth of the content
            // pane.
            if (w instanceof JDialog && w.isShowing() && component(((JDialog) w).getContentPane(), JOptionPane.class) != null) {
                return ((JDialog) w).getTitle();
            }
        }
        return null;
    }

    /**
     * On a pricing note screen launched: New, its REMARKS set and a line typed for each class code, Save; the first line
     * deleted and the last line's final price set, Save; Refresh and the note found by its number column again. Answers
     * its lines as "PROD_CLS_CODE FNL_PRICE, ...", none shown if a message was.
     */
    public static String savedLinesDeletedAndChanged(com.jalratro.workbench.framebase.MasterDetailFrame frame,
            String numColumn, String remarks, String[] codes, java.math.BigDecimal price) throws Exception {
        // The frame must be idle before New, or its earlier load could overwrite the new note.
        waitIdle(frame);
        com.borland.dx.dataset.DataSet master = (com.borland.dx.dataset.DataSet) field(frame,
                com.jalratro.workbench.framebase.MasterDetailFrame.class, "masterDataSet");
        // masterDataSet is looked up on MasterDetailFrame itself, detailDataSet along the class
        // chain.
        com.borland.dx.dataset.DataSet lines = (com.borland.dx.dataset.DataSet) field(frame, "detailDataSet");
        onEdt(() -> {
            ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
            master.setString("REMARKS", remarks);
            for (String code : codes) {
                // One line per class code, each inserted and posted before the next.
                lines.insertRow(false);
                lines.setString("PROD_CLS_CODE", code);
                lines.post();
            }
            ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
            return null;
        });
        waitIdle(frame);
        // No message after the save means it succeeded; a shown message fails here.
        assertNull(shownMessage());
        onEdt(() -> {
            // Deletes the first line, then gives the last line the new final price.
            lines.first();
            ((Action) field(frame, com.jalratro.workbench.framebase.MasterDetailFrame.class, "detailDeleteAction"))
                    .actionPerformed(null);
            lines.last();
            lines.setBigDecimal("FNL_PRICE", price);
            lines.post();
            ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
            return null;
        });
        waitIdle(frame);
        assertNull(shownMessage());
        // The number is read after the saves, when the note has one.
        String num = onEdt(() -> master.getString(numColumn));
        onEdt(() -> {
            ((Action) field(frame, EntityFrame.class, "refreshAction")).actionPerformed(null);
            return null;
        });
        waitIdle(frame);
        assertTrue(onEdt(() -> {
            // Finds the saved note among the refreshed rows by its number; the assertion fails if
            // it is gone.
            com.borland.dx.dataset.DataRow row = new com.borland.dx.dataset.DataRow(master, numColumn);
            row.setString(numColumn, num);
            return master.locate(row, com.borland.dx.dataset.Locate.FIRST);
        }));
        waitIdle(frame);
        return onEdt(() -> {
            StringBuilder b = new StringBuilder();
            for (lines.first(); lines.inBounds(); lines.next()) {
                // Prices lose trailing zeros, so 12.50 is written "12.5" and 10.00 is written
                // "10".
                b.append(b.length() == 0 ? "" : ", ").append(lines.getString("PROD_CLS_CODE")).append(' ')
                        .append(lines.getBigDecimal("FNL_PRICE").stripTrailingZeros().toPlainString());
            }
            return b.toString();
        });
    }
}
