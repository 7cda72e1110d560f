/*
 * Two desktop UI tests of the retail pricing note frame. The first opens the frame from the menu
 * the same way as RetailPriceFrameTest, starts a new note, inserts a detail row and types a class
 * code. It then reads the price columns the frame filled in. The second hands the whole save, edit
 * and refresh cycle to ScreenFixture. Rows are written outside any transaction, so each test
 * deletes its fixtures before inserting and again in finally.
 */
package com.jalratro.crosslink.pricing.retail.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.junit.Test;

/**
 * A retail pricing note opened from the desktop's menu takes a new line by its typed class code:
 * the line gets the class's price at a rate of 1, its final price computed from the two. A note saved
 * with three lines (numbered by the database) has at once a line deleted and another changed: saved,
 * it shows the same after Refresh.
 */
public class RetailPricingNoteFrameTest {

    @Test
    public void typedClassCodePricesTheNewLine() throws Exception {
        ServerFixture.start();
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992311");
        // The list price 12.5 is what the new line should pick up.
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, LST_PRICE, PROD_STATUS, SHARED) VALUES (992311, 'T992311', 'T992311', 12.5, 'A', 'T')");
        RetailPricingNoteFrame frame = null;
        try {
            JMenuItem item = onEdt(() -> find(Workbench.desktopFrame.getJMenuBar(), RetailPricingNoteFrame.class.getName()));
            onEdt(() -> {
                item.doClick();
                return null;
            });
            // Up to 200 polls at 50 ms for an opened RetailPricingNoteFrame.
            for (int i = 0; i < 200 && frame == null; i++) {
                Thread.sleep(50);
                frame = onEdt(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof RetailPricingNoteFrame && (Boolean) field(f, "opened")) {
                            return (RetailPricingNoteFrame) f;
                        }
                    }
                    return null;
                });
            }
            assertNotNull(frame);
            idle(frame);
            Action newAction = (Action) field(frame, "newAction");
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            // New note, detail row inserted and class code typed, all in one event-thread task.
            onEdt(() -> {
                newAction.actionPerformed(null);
                detail.insertRow(false);
                detail.setString("PROD_CLS_CODE", "T992311");
                return null;
            });
            // There is no worker wait in between, so the price is expected as soon as the code is
            // set: 12.5 × rate 1 = 12.5, compared with compareTo so scale does not matter.
            assertEquals(0, new BigDecimal("12.5").compareTo(onEdt(() -> detail.getBigDecimal("FNL_PRICE"))));
            assertEquals(0, BigDecimal.ONE.compareTo(onEdt(() -> detail.getBigDecimal("DISC_RATE"))));
        } finally {
            if (frame != null) {
                RetailPricingNoteFrame note = frame;
                onEdt(() -> {
                    note.dispose();
                    return null;
                });
            }
            sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992311");
        }
    }

    @Test
    public void savedLinesAreDeletedAndChangedAtOnce() throws Exception {
        // Order matters: details and scopes go before their notes, the scope delete finds its
        // notes through TPN by the REMARKS marker, and the classes go last.
        String[] clean = {"DELETE FROM TPN_DTL WHERE PROD_CLS_ID IN (996911, 996912, 996913)",
            "DELETE FROM TPN_SCP WHERE TPN_NUM IN (SELECT TPN_NUM FROM TPN WHERE REMARKS = 'T996911')",
            "DELETE FROM TPN WHERE REMARKS = 'T996911'", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (996911, 996912, 996913)"};
        // Runs first as well, removing leftovers of a failed run.
        sql(clean);
        // Three classes listed at 10, 20 and 30.
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, LST_PRICE, PROD_STATUS, SHARED) VALUES "
                + "(996911, 'T996911', 'T996911', 10, 'A', 'T'), (996912, 'T996912', 'T996912', 20, 'A', 'T'), "
                + "(996913, 'T996913', 'T996913', 30, 'A', 'T')");
        ScreenFixture.desktop();
        RetailPricingNoteFrame frame = ScreenFixture.launch(RetailPricingNoteFrame.class);
        try {
            // Expected: T996911's line gone, T996912 still at its list price 20, and T996913
            // changed to the given 25.
            assertEquals("T996912 20, T996913 25", ScreenFixture.savedLinesDeletedAndChanged(frame, "TPN_NUM", "T996911",
                    new String[] {"T996911", "T996912", "T996913"}, new BigDecimal(25)));
        } finally {
            ScreenFixture.close(frame);
            sql(clean);
        }
    }

    /**
     * Depth-first search for the leaf menu item whose MODULE property names the frame class; JMenu
     * items are skipped so only leaves match.
     */
    private static JMenuItem find(MenuElement menu, String module) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenuItem && !(e instanceof JMenu) && module.equals(((JMenuItem) e).getClientProperty("MODULE"))) {
                return (JMenuItem) e;
            }
            JMenuItem found = find(e, module);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Waits up to about 20 seconds for the frame's worker to go idle; the empty onEdt call then
     * lets queued event-thread work run.
     */
    private static void idle(RetailPricingNoteFrame frame) throws Exception {
        WireWorker worker = (WireWorker) field(frame, "worker");
        for (int i = 0; i < 400 && !onEdt(() -> worker.isIdle()); i++) {
            Thread.sleep(50);
        }
        onEdt(() -> null);
    }
}
