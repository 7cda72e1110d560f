/*
 * Drives the real desktop through its menu against the in-JVM server, once per class. startDesktop
 * logs in and builds the MAIN desktop, and every test then opens screens with open(), which finds
 * a menu item by its MODULE property and waits for the frame. Screen actions run on the event
 * thread through onEdt, or are posted with invokeLater when a message dialog may appear. The
 * helpers idle() and dialog() then poll the screen's worker, and dialog() also closes any message
 * pane. Results are checked in the database with count(). Workbench's static desktop, the client
 * caches and Workbench.singleTask are shared by all tests, so each test closes its screens and
 * undoes what it changed.
 */
package com.jalratro.workbench.framebase;

import static com.jalratro.econnect.ScreenFixture.answerYes;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.jalratro.crosslink.product.barcode.client.BarcodeRecyclePoolFrame;
import com.jalratro.crosslink.humanresource.config.client.WorkTimetableFrame;
import com.jalratro.crosslink.internalbusiness.fair.client.InternalFairAssessFrame;
import com.jalratro.crosslink.internalbusiness.intent.client.InternalIntentFrame;
import com.jalratro.crosslink.logistics.delivering.client.PickCollectionListFrame;
import com.jalratro.crosslink.logistics.delivering.client.GoodsDeliveryNoteFrame;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceiptNoteFrame;
import com.jalratro.crosslink.logistics.stock.client.WarehouseStockHistoryFrame;
import com.jalratro.crosslink.logistics.transfer.client.TransferNoteFrame;
import com.jalratro.crosslink.pricing.retail.client.RetailPricingNoteFrame;
import com.jalratro.crosslink.retail.repair.client.RepairOrderBatchProcessFrame;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop against the in-JVM server: SA logs in, the menu of MAIN is built, and a
 * SingleDataSetFrame screen (BarcodeRecyclePoolFrame) and a MasterDetailFrame screen
 * (WorkTimetableFrame) open from it and list, add, save and delete rows through the server.
 */
public class DesktopTest {
    /** SA's password, as the README gives it. */
    private static final String SA_PASSWORD = System.getProperty("sa.password", "Sa-12345");

    @BeforeClass
    public static void startDesktop() throws Exception {
        // Clears rows that an earlier aborted run may have left behind, so the inserts with fixed
        // keys below do not collide.
        cleanUp();
        ServerFixture.start();
        // login gives null when it succeeds, so a non-null result is the failure reason.
        assertNull(Workbench.login("SA", SA_PASSWORD));
        // The desktop's Swing components are built on the event thread. onEdt takes a callable,
        // hence the return null.
        onEdt(() -> {
            Workbench.openDesktop("MAIN");
            return null;
        });
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        // The code lists the screens read stay cached on the client; later tests read them afresh.
        BufferPool.clear();
        // Child rows go before their parents: TPN_SCP and TPN_DTL before TPN, and WTT_SHF before
        // WTT. PROD_CLS goes after the TPN_DTL line that names class 991604.
        sql("DELETE FROM BC_RCY_POOL WHERE BC_TYPE = 'TST'");
        sql("DELETE FROM TPN_SCP WHERE TPN_NUM = 'T991604'");
        sql("DELETE FROM TPN_DTL WHERE TPN_NUM = 'T991604'");
        sql("DELETE FROM TPN WHERE TPN_NUM = 'T991604'");
        sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (991604, 991605)");
        sql("DELETE FROM WTT_SHF WHERE WTT_ID = 'TSTWTT'");
        sql("DELETE FROM WTT WHERE WTT_ID = 'TSTWTT'");
    }

    @Test
    public void singleDataSetScreenAddsListsAndDeletesRows() throws Exception {
        final BarcodeRecyclePoolFrame pool = open(BarcodeRecyclePoolFrame.class);
        // Waits for the worker after each action, since the screen may finish new or save off the
        // event thread.
        idle(pool);
        onEdt(() -> {
            pool.newAction.actionPerformed(null);
            return null;
        });
        idle(pool);
        onEdt(() -> {
            pool.dataSet.setString("BC_TYPE", "TST");
            pool.dataSet.setString("BC_PREF", "69");
            // The barcode goes into the list's cell as typed text, as the cell editor hands it on.
            pool.listTable.setValueAt("6900000000017", pool.dataSet.getRow(), barcodeColumn(pool));
            pool.saveAction.actionPerformed(null);
            return null;
        });
        idle(pool);
        // count reads through a connection of its own, not the screen's, so a matching row shows
        // that the save reached the database.
        assertEquals(1, count("SELECT COUNT(*) FROM BC_RCY_POOL WHERE BC_TYPE = 'TST' AND BARCODE = '6900000000017'"));
        assertTrue(!pool.isModified());

        onEdt(() -> {
            pool.refreshAction.actionPerformed(null);
            return null;
        });
        idle(pool);
        // locate makes the saved row current, so the delete below acts on it.
        assertTrue(onEdt(() -> locate(pool.dataSet, "BARCODE", "6900000000017")));
        // The list shows the stored barcode in its cell.
        assertEquals("6900000000017", onEdt(() -> String.valueOf(pool.listTable.getValueAt(pool.dataSet.getRow(),
                barcodeColumn(pool)))));

        // answerYes answers the delete's confirmation. The row goes only when the following save
        // sends the deletion.
        answerYes(() -> pool.deleteAction.actionPerformed(null));
        onEdt(() -> {
            pool.saveAction.actionPerformed(null);
            return null;
        });
        idle(pool);
        assertEquals(0, count("SELECT COUNT(*) FROM BC_RCY_POOL WHERE BC_TYPE = 'TST'"));
    }

    /** The list's view column that shows BARCODE (found by its caption). */
    private static int barcodeColumn(BarcodeRecyclePoolFrame pool) {
        // The column is matched by caption rather than position, because the list's view columns
        // need not follow the dataset's order.
        String caption = pool.dataSet.getColumn("BARCODE").getCaption();
        for (int i = 0; i < pool.listTable.getColumnCount(); i++) {
            if (caption.equals(pool.listTable.getColumnName(i))) {
                return i;
            }
        }
        throw new AssertionError("The list shows no " + caption + " column");
    }

    @Test
    public void masterDetailScreenAddsListsAndDeletesEntities() throws Exception {
        final WorkTimetableFrame timetable = open(WorkTimetableFrame.class);
        // Master and detail rows are entered in one event-thread call and saved together in a
        // single save.
        onEdt(() -> {
            timetable.newAction.actionPerformed(null);
            timetable.masterDataSet.setString("WTT_ID", "TSTWTT");
            timetable.masterDataSet.setString("WTT_NAME", "Test timetable");
            timetable.detailNewAction.actionPerformed(null);
            timetable.detailDataSet.setString("SHF_ID", "E");
            timetable.detailDataSet.setString("SHF_NAME", "Early");
            timetable.detailDataSet.setTime("FROM_TIME", java.sql.Time.valueOf("06:00:00"));
            timetable.detailDataSet.setTime("TO_TIME", java.sql.Time.valueOf("14:00:00"));
            timetable.saveAction.actionPerformed(null);
            return null;
        });
        idle(timetable);
        assertEquals(1, count("SELECT COUNT(*) FROM WTT WHERE WTT_ID = 'TSTWTT' AND WTT_NAME = 'Test timetable'"));
        // INV_DAYS is never set by the test, so the stored line must have received 0 on its way
        // in.
        assertEquals(1, count("SELECT COUNT(*) FROM WTT_SHF WHERE WTT_ID = 'TSTWTT' AND SHF_ID = 'E' "
                + "AND FROM_TIME = '06:00:00' AND INV_DAYS = 0"));
        assertTrue(!timetable.isModified());

        // Listed again, the entity is read back with its detail line when it becomes current.
        onEdt(() -> {
            timetable.refreshAction.actionPerformed(null);
            return null;
        });
        idle(timetable);
        assertTrue(onEdt(() -> locate(timetable.masterDataSet, "WTT_ID", "TSTWTT")));
        // Making the row current starts the read of its detail lines, so the test waits again
        // before reading them.
        idle(timetable);
        assertEquals(1, (int) onEdt(() -> timetable.detailDataSet.getRowCount()));
        assertEquals("Early", onEdt(() -> timetable.detailDataSet.getString("SHF_NAME")));

        // On this screen a delete reaches the database without a separate save, and it removes the
        // detail lines as well as the master.
        answerYes(() -> timetable.deleteAction.actionPerformed(null));
        idle(timetable);
        assertEquals(0, count("SELECT COUNT(*) FROM WTT WHERE WTT_ID = 'TSTWTT'"));
        assertEquals(0, count("SELECT COUNT(*) FROM WTT_SHF WHERE WTT_ID = 'TSTWTT'"));
        assertEquals(false, onEdt(() -> locate(timetable.masterDataSet, "WTT_ID", "TSTWTT")));
    }

    /**
     * After Confirm, a retail pricing note's Check is enabled and Confirm disabled at once: the
     * screen's showStatus() after its action reaches its showRowStatus().
     */
    @Test
    public void rowActionsFollowConfirm() throws Exception {
        // Builds a note directly in the tables, with its class, its line and its scope, so the
        // screen has a row whose PROGRESS is not yet 'CN'.
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991604, 'T991604')");
        sql("INSERT INTO TPN (UNIT_ID, TPN_NUM, DOC_DATE, TP_TYPE, PRC_SCP, RSV_UNIT, PROGRESS, EFFECTIVE, SUSPENDED, "
                + "CANCELLED, EFF_DATE) VALUES (1, 'T991604', CURRENT_DATE, 'RP', 'S', 'F', 'PG', 'F', 'F', 'F', CURRENT_DATE)");
        sql("INSERT INTO TPN_DTL (UNIT_ID, TPN_NUM, LINE_NUM, PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE) "
                + "VALUES (1, 'T991604', 1, 991604, 20, 1, 20)");
        sql("INSERT INTO TPN_SCP (UNIT_ID, TPN_NUM, RETAILER_ID, SHOP_ID) VALUES (1, 'T991604', 1, 991604)");
        final RetailPricingNoteFrame note = open(RetailPricingNoteFrame.class);
        // Posted rather than run through onEdt, so this thread stays free to find and close a
        // message dialog. dialog() returns null only when none appeared.
        EventQueue.invokeLater(() -> note.refreshAction.actionPerformed(null));
        assertNull(dialog(note));
        assertTrue(onEdt(() -> locate(note.masterDataSet, "TPN_NUM", "T991604")));
        idle(note);
        // The actions are read by field name through ScreenFixture.field.
        Action confirm = action(note, "confirmAction");
        Action check = action(note, "checkAction");
        // Precondition: before Confirm runs, only Confirm is enabled.
        assertTrue(onEdt(() -> confirm.isEnabled() && !check.isEnabled()));
        EventQueue.invokeLater(() -> confirm.actionPerformed(null));
        assertNull(dialog(note));
        assertEquals("CN", onEdt(() -> note.masterDataSet.getString("PROGRESS")));
        assertTrue(onEdt(() -> !confirm.isEnabled() && check.isEnabled()));
        close(note);
    }

    /** Every top-level folder of the menu, named by business area, lies inside the 1024-pixel desktop. */
    @Test
    public void everyTopLevelMenuShowsInTheDesktop() throws Exception {
        onEdt(() -> {
            JMenuBar bar = Workbench.desktopFrame.getJMenuBar();
            assertTrue(bar.getMenuCount() > 5);
            for (int i = 0; i < bar.getMenuCount(); i++) {
                JMenu menu = bar.getMenu(i);
                // Each menu must end within the bar's width. The second check fails a caption led
                // by digits and a space, such as "12 Sales".
                assertTrue(menu.getText() + " lies past the desktop's edge", menu.getX() + menu.getWidth() <= bar.getWidth());
                assertFalse(menu.getText(), menu.getText().matches("\\d+ .*"));
            }
            return null;
        });
    }

    /**
     * The document lists whose filter panel, data-aware combo or composed SQL failed list now: no error
     * dialog after their refresh.
     */
    @Test
    public void documentListsRefresh() throws Exception {
        for (Class<? extends EntityFrame> type : Arrays.asList(GoodsReceiptNoteFrame.class, GoodsDeliveryNoteFrame.class,
                TransferNoteFrame.class, WarehouseStockHistoryFrame.class)) {
            // Each screen is closed before the next one opens, so no refresh runs over a frame
            // left open.
            EntityFrame frame = open(type);
            EventQueue.invokeLater(() -> frame.refreshAction.actionPerformed(null));
            assertNull(type.getSimpleName(), dialog(frame));
            close(frame);
        }
    }

    /**
     * A screen's own check on refresh is shown as its message, the screen staying usable: the thrown
     * "X is required", and the batch screen's own question for a filter after its conditions were built
     * on the filter panel's empty root.
     */
    @Test
    public void refreshShowsTheScreensOwnMessage() throws Exception {
        for (Class<? extends EntityFrame> type : Arrays.asList(InternalFairAssessFrame.class,
                RepairOrderBatchProcessFrame.class)) {
            EntityFrame frame = open(type);
            EventQueue.invokeLater(() -> frame.refreshAction.actionPerformed(null));
            String message = dialog(frame);
            // The message must be one of the two accepted forms. A null message, meaning no
            // dialog, fails as well.
            assertTrue(message, message != null && (message.endsWith(" is required.")
                    || message.equals(DataModel.getDefault().getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"))));
            // Still enabled means the failed refresh left the screen able to refresh again.
            assertTrue(onEdt(() -> frame.refreshAction.isEnabled()));
            close(frame);
        }
    }

    /** What a screen's own action throws (the pick list's refresh without a note number) is shown over it. */
    @Test
    public void actionErrorIsShownOverTheScreen() throws Exception {
        // Opened by hand rather than through open(), which needs an EntityFrame that reports
        // isOpened(). Here the loop only waits, at most 200 polls of 50 ms, for the frame to
        // appear.
        final JMenuItem item = onEdt(() -> find(Workbench.desktopFrame.getJMenuBar(), PickCollectionListFrame.class.getName()));
        onEdt(() -> {
            item.doClick();
            return null;
        });
        JInternalFrame frame = null;
        for (int i = 0; i < 200 && frame == null; i++) {
            frame = onEdt(() -> Arrays.stream(Workbench.workArea.getAllFrames()).filter(f -> f instanceof PickCollectionListFrame)
                    .findFirst().orElse(null));
            Thread.sleep(50);
        }
        Action refresh = action(frame, "refreshAction");
        EventQueue.invokeLater(() -> refresh.actionPerformed(null));
        String message = null;
        // The same polling for a message pane as in dialog(), without the worker check.
        for (int i = 0; i < 200 && message == null; i++) {
            Thread.sleep(50);
            message = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w instanceof JDialog && w.isShowing() ? pane((Container) w) : null;
                    if (pane != null) {
                        w.dispose();
                        return String.valueOf(pane.getMessage());
                    }
                }
                return null;
            });
        }
        // The expected text is MSG_FIELD_IS_REQUIRED filled in with the caption of GDN.GDN_NUM.
        assertEquals(java.text.MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption("GDN.GDN_NUM")), message);
        final JInternalFrame pickList = frame;
        onEdt(() -> {
            pickList.setClosed(true);
            pickList.dispose();
            return null;
        });
    }

    /** A class typed into a new internal intent's class/colour grid, with no spec to spread over, stays in the grid. */
    @Test
    public void classColourGridTakesAClassWithoutSpecs() throws Exception {
        // The class is inserted without SPEC_GRP_ID, so it has no sizes to spread the line over.
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_STATUS, SHARED) VALUES (991605, 'T991605', 'A', 'T')");
        final InternalIntentFrame intent = open(InternalIntentFrame.class);
        onEdt(() -> {
            intent.newAction.actionPerformed(null);
            return null;
        });
        idle(intent);
        onEdt(() -> {
            ((javax.swing.JCheckBox) field(intent, "classColorCheckBox")).doClick();
            intent.detailNewAction.actionPerformed(null);
            com.borland.dx.dataset.DataSet grid = (com.borland.dx.dataset.DataSet) field(intent, "detailTdDataSet");
            grid.setString("PROD_CLS_CODE", "T991605");
            grid.post();
            assertEquals("T991605", grid.getString("PROD_CLS_CODE"));
            // Cancel drops the new intent, so only the PROD_CLS row needs removing in cleanUp.
            intent.cancelAction.actionPerformed(null);
            return null;
        });
        close(intent);
    }

    /** In single-task mode a screen whose launch method failed is closed: launched plainly again, it shows. */
    @Test
    public void singleTaskRelaunchAfterAFailedMethodShowsTheScreen() throws Exception {
        // The flag is static and shared with every other test, so the finally block always sets it
        // back.
        Workbench.singleTask = true;
        try {
            // Asks for method "open" with parameter "X". FailingFrame.open throws, and the message
            // it causes is polled for up to 200 times at 50 ms.
            EventQueue.invokeLater(() -> Workbench.launchFunction(FailingFrame.class.getName(), "open", "X"));
            String message = null;
            for (int i = 0; i < 200 && message == null; i++) {
                Thread.sleep(50);
                message = onEdt(ScreenFixture::shownMessage);
            }
            assertNotNull(message);
            onEdt(() -> {
                ScreenFixture.disposeDialogs();
                // The second launch names no method, so nothing throws and the frame must show.
                Workbench.launchFunction(FailingFrame.class.getName(), null, null);
                return null;
            });
            assertTrue(onEdt(() -> Arrays.stream(Workbench.workArea.getAllFrames())
                    .anyMatch(f -> f instanceof FailingFrame && f.isVisible())));
        } finally {
            Workbench.singleTask = false;
            onEdt(() -> {
                // Disposes every FailingFrame still present, so later tests find only their own
                // screens.
                Arrays.stream(Workbench.workArea.getAllFrames()).filter(f -> f instanceof FailingFrame)
                        .forEach(JInternalFrame::dispose);
                return null;
            });
        }
    }

    /** A screen whose function's method fails. */
    public static class FailingFrame extends JInternalFrame {
        public void open(String parm) {
            throw new IllegalStateException(parm);
        }
    }

    /**
     * A line typed in a new internal intent's class/colour grid with its value and no size quantity goes to the lines,
     * on the default size (DEFAULT_SPEC_NUMBER), instead of staying in the grid alone and being lost.
     */
    @Test
    public void classColourGridValueGoesToTheLines() throws Exception {
        // Sets up one size whose SPEC_NUM is T991606, a class with several sizes in that size
        // group, the product for that class and size, and DEFAULT_SPEC_NUMBER pointing at that
        // size.
        sql("INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(991606, 'T991606', 'T991606', 'M', 'T99160', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, SPEC_GRP_ID, MULTI_SPEC, EDITION, PROD_STATUS, SHARED) "
                + "VALUES (991606, 'T991606', 'T99160', 'T', 'E1', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, SPEC_ID, EDITION, DELETED) "
                + "VALUES (991606, 'T991606M', 991606, 991606, 'E1', 'F')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T991606' WHERE PARM_ID = 'DEFAULT_SPEC_NUMBER'");
        // Drops the client caches so the screen reads the new size, class and parameter.
        specs();
        final InternalIntentFrame intent = open(InternalIntentFrame.class);
        try {
            onEdt(() -> {
                intent.newAction.actionPerformed(null);
                return null;
            });
            idle(intent);
            String line = onEdt(() -> {
                ((javax.swing.JCheckBox) field(intent, "classColorCheckBox")).doClick();
                intent.detailNewAction.actionPerformed(null);
                com.borland.dx.dataset.DataSet grid = (com.borland.dx.dataset.DataSet) field(intent, "detailTdDataSet");
                grid.setString("PROD_CLS_CODE", "T991606");
                for (String price : new String[] { "UNIT_PRICE", "DISC_RATE", "FNL_PRICE", "MK_UNIT_PRICE" }) {
                    grid.setBigDecimal(price, java.math.BigDecimal.ONE);
                }
                // VAL is 10 and no quantity is set. The expected line therefore carries SPEC_NUM
                // T991606 and VAL 10, which gives "1 T991606 10".
                grid.setBigDecimal("TAX_RATE", java.math.BigDecimal.ZERO);
                grid.setBigDecimal("VAL", java.math.BigDecimal.TEN);
                try {
                    grid.post();
                } catch (com.borland.dx.dataset.DataSetException e) {
                    // The lines' own checks (a quantity) take the line written back.
                }
                com.borland.dx.dataset.DataSet lines = intent.detailDataSet;
                String shown = lines.getRowCount() + " " + lines.getString("SPEC_NUM") + " " + lines.getBigDecimal("VAL");
                // Cancels the grid, the lines and the intent, so nothing is saved.
                grid.cancel();
                lines.cancel();
                intent.cancelAction.actionPerformed(null);
                return shown;
            });
            assertEquals("1 T991606 10", line);
        } finally {
            close(intent);
            // Deletes in dependency order, PRODUCT before PROD_CLS before SPEC, blanks the
            // parameter, and then clears the caches again.
            sql("DELETE FROM PRODUCT WHERE PROD_ID = 991606", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 991606",
                    "DELETE FROM SPEC WHERE SPEC_ID = 991606",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'DEFAULT_SPEC_NUMBER'");
            specs();
        }
    }

    private static void specs() throws Exception {
        // These three client caches keep rows read earlier. Clearing them makes the screens see
        // rows changed straight in the database.
        BufferPool.clear();
        com.jalratro.crosslink.product.config.client.SpecHelper.clear();
        com.jalratro.workbench.config.client.SysParameterHelper.clear();
    }

    // ------------------------------------------------------------------ helpers

    /** Opens a screen through its item in the desktop's menu and waits until it has opened. */
    private static <T extends EntityFrame> T open(Class<T> type) throws Exception {
        // The menu item whose MODULE property equals the class name opens that screen.
        final JMenuItem item = onEdt(() -> find(Workbench.desktopFrame.getJMenuBar(), type.getName()));
        assertNotNull("menu item of " + type.getName(), item);
        onEdt(() -> {
            item.doClick();
            return null;
        });
        T frame = null;
        // Polls for at most 200 times 50 ms, about 10 s, for an instance that reports isOpened().
        // A null frame then fails the assertNotNull below.
        for (int i = 0; i < 200 && frame == null; i++) {
            frame = onEdt(() -> {
                for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                    if (type.isInstance(f) && ((EntityFrame) f).isOpened()) {
                        return type.cast(f);
                    }
                }
                return null;
            });
            Thread.sleep(50);
        }
        assertNotNull(type.getName() + " opened", frame);
        idle(frame);
        return frame;
    }

    private static JMenuItem find(MenuElement menu, String module) {
        for (MenuElement e : menu.getSubElements()) {
            // JMenu extends JMenuItem, so folders are excluded from the match. The recursion below
            // still descends into them, depth first, and the first match wins.
            if (e instanceof JMenuItem && !(e instanceof JMenu)
                    && module.equals(((JMenuItem) e).getClientProperty("MODULE"))) {
                return (JMenuItem) e;
            }
            JMenuItem found = find(e, module);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean locate(com.borland.dx.dataset.DataSet ds, String column, String value) {
        // The key row holds only the searched column. A match moves the dataset's current row
        // there and returns true.
        DataRow key = new DataRow(ds, column);
        key.setString(column, value);
        return ds.locate(key, 0);
    }

    /** Waits until the screen's worker is done; the text of the message dialog shown meanwhile (closed), or null. */
    private static String dialog(EntityFrame frame) throws Exception {
        // Up to 600 polls of 50 ms, about 30 s. A showing pane is closed and its text returned. An
        // idle worker ends the wait only after more than 10 polls, leaving time for a dialog that
        // opens just after the work.
        for (int i = 0; i < 600; i++) {
            String text = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w instanceof JDialog && w.isShowing() ? pane((Container) w) : null;
                    if (pane != null) {
                        w.dispose();
                        return String.valueOf(pane.getMessage());
                    }
                }
                return null;
            });
            if (text != null) {
                return text;
            }
            if (onEdt(() -> frame.worker.isIdle()) && i > 10) {
                return null;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the worker of " + frame.getTitle() + " did not finish");
    }

    private static JOptionPane pane(Container c) {
        // Searches the component tree depth first and returns the first JOptionPane it finds.
        for (Component child : c.getComponents()) {
            JOptionPane p = child instanceof JOptionPane ? (JOptionPane) child
                    : child instanceof Container ? pane((Container) child) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The screen's own action of that field. */
    private static Action action(Object frame, String name) throws Exception {
        return (Action) field(frame, name);
    }

    private static void close(EntityFrame frame) throws Exception {
        onEdt(() -> {
            frame.setClosed(true);
            frame.dispose();
            return null;
        });
    }

    /** Waits until the screen's worker is done and the event queue has caught up. */
    private static void idle(EntityFrame frame) throws Exception {
        // Up to 400 polls of 50 ms. Once the worker is idle, an empty onEdt call lets events
        // already queued run. A second check catches work that those events started, and only then
        // does the wait end.
        for (int i = 0; i < 400; i++) {
            if (onEdt(() -> frame.worker.isIdle())) {
                onEdt(() -> null);
                if (onEdt(() -> frame.worker.isIdle())) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the worker of " + frame.getTitle() + " did not finish");
    }

    private static int count(String query) throws Exception {
        try (Connection c = ServerFixture.connect(); Statement s = c.createStatement();
                ResultSet r = s.executeQuery(query)) {
            // COUNT(*) always returns exactly one row, so next() is not checked.
            r.next();
            return r.getInt(1);
        }
    }
}
