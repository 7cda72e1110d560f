/*
 * Exercises retail prices two ways: through the desktop UI, and through the RetailPriceHome waiter
 * in a server session. The UI test logs in and opens the desktop once per JVM, finds the frame's
 * menu item by its MODULE client property, clicks it and polls for the frame. It then switches the
 * scope combo and refreshes, waiting on the frame's WireWorker after each step. Its rows are
 * written outside any transaction, so cleanUp runs both before the inserts and in finally.
 */
package com.jalratro.crosslink.pricing.retail.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.junit.Test;

/**
 * The retail price list, opened from the desktop's menu, lists each class at the price of the
 * price type it preselects from the TP_TYPE codes (PB), as the price job wrote it into TPL.
 */
public class RetailPriceFrameTest {

    @Test
    public void listsThePriceOfTheClass() throws Exception {
        ServerFixture.start();
        // Skipped when an earlier test in the same JVM has already logged in and opened the
        // desktop; login returns null on success.
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        // Clears rows that a failed earlier run may have left.
        cleanUp();
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED) VALUES (992321, 'T992321', 'T992321', 'A', 'T')");
        sql("INSERT INTO TPL (RETAILER_ID, SHOP_ID, TP_TYPE, PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR) "
                + "VALUES (1, 0, 'PB', 992321, 10, 0.9, 9, 'F')");
        RetailPriceFrame frame = null;
        try {
            // Menu lookup and click both go through onEdt, since Swing components belong to the
            // event thread.
            JMenuItem item = onEdt(() -> find(Workbench.desktopFrame.getJMenuBar(), RetailPriceFrame.class.getName()));
            onEdt(() -> {
                item.doClick();
                return null;
            });
            // Polls up to 200 times at 50 ms, about 10 seconds, for a RetailPriceFrame whose
            // private opened flag is true, read by reflection.
            for (int i = 0; i < 200 && frame == null; i++) {
                Thread.sleep(50);
                frame = onEdt(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof RetailPriceFrame && (Boolean) field(f, "opened")) {
                            return (RetailPriceFrame) f;
                        }
                    }
                    return null;
                });
            }
            assertNotNull(frame);
            // Waits for the frame's initial load before touching its data set.
            idle(frame);
            // These are private members of the frame read by reflection, so renaming them breaks
            // this test.
            Action refresh = (Action) field(frame, "refreshAction");
            DataSet list = (DataSet) field(frame, "dataSet");
            JComboBox<?> scope = (JComboBox<?>) field(frame, "prcScpCombo");
            onEdt(() -> {
                // The retailer-wide prices (scope D) of the owner, where the job writes a global price.
                for (int i = 0; i < scope.getItemCount(); i++) {
                    if ("D".equals(((CodeValue) scope.getItemAt(i)).code)) {
                        scope.setSelectedIndex(i);
                    }
                }
                // Refresh reloads the list for the scope just selected; the idle wait after it
                // lets that load finish.
                refresh.actionPerformed(null);
                return null;
            });
            idle(frame);
            // locate moves the data set's cursor to the class's row, so the following read of
            // FNL_PRICE comes from that row.
            assertTrue(onEdt(() -> {
                DataRow key = new DataRow(list, "PROD_CLS_ID");
                key.setBigDecimal("PROD_CLS_ID", new BigDecimal(992321));
                return list.locate(key, Locate.FIRST);
            }));
            // compareTo ignores scale, so 9 matches whatever scale the column returns.
            assertEquals(0, new BigDecimal(9).compareTo(onEdt(() -> list.getBigDecimal("FNL_PRICE"))));
        } finally {
            // frame is not effectively final, so it is copied into a local before the lambda uses
            // it.
            if (frame != null) {
                RetailPriceFrame prices = frame;
                onEdt(() -> {
                    prices.dispose();
                    return null;
                });
            }
            cleanUp();
        }
    }

    /** Round rule 2:0:6 (cents, up from a 6): the price 9.004 is priced 9.00. Rolled back. */
    @Test
    public void roundRuleRoundsAtItsScale() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '2:0:6' WHERE PARM_ID = 'RETAIL_PRICE_ROUND_RULE'",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992322, 'T992322')",
                    "INSERT INTO TPL (RETAILER_ID, SHOP_ID, TP_TYPE, PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR) "
                    + "VALUES (1, 0, 'PB', 992322, 10, 0.9, 9.004, 'F')");
            VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(RetailPriceHome.class).get(Global.HQ_ID, Global.GLOBAL_ID, "PB",
                    new BigDecimal(992322), price, m));
            // setScale(2) without a rounding mode throws if digits remain beyond cents, so an
            // unrounded 9.004 would fail here instead of comparing.
            assertEquals("9.00", price.value.finalPrice.setScale(2).toPlainString());
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * Deletes the price row before the class it refers to.
     */
    private static void cleanUp() throws Exception {
        sql("DELETE FROM TPL WHERE PROD_CLS_ID = 992321");
        sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992321");
    }

    /**
     * Depth-first search over the whole menu tree that returns the first match. JMenu is excluded
     * because it is also a JMenuItem, so only leaf items match.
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
     * Waits up to 400 × 50 ms, about 20 seconds, for the frame's worker to go idle. It then makes
     * one more empty round trip through onEdt so that work queued on the event thread before that
     * point has run.
     */
    private static void idle(JInternalFrame frame) throws Exception {
        WireWorker worker = (WireWorker) field(frame, "worker");
        for (int i = 0; i < 400 && !onEdt(() -> worker.isIdle()); i++) {
            Thread.sleep(50);
        }
        onEdt(() -> null);
    }
}
