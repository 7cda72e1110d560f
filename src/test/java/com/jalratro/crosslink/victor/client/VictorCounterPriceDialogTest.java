/*
 * Opens the price dialog on the event thread with a one-line value map, then waits from the test
 * thread until the dialog is showing and its switch action is disabled. It ticks the all-of check,
 * types 15 as the unit price and confirms. The result of price and the allOf flag come back
 * through an array and a holder, and the test reads them only after the latch shows that price has
 * returned. The unit price is then expected to be written back into the map.
 */
package com.jalratro.crosslink.victor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.desktop.Workbench;

import com.borland.dx.dataset.StorageDataSet;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.Test;

/** The victor counter's price dialog in "all" mode: a unit price typed there is for every line. */
public class VictorCounterPriceDialogTest {

    @Test
    public void allModeTakesOneUnitPrice() throws Exception {
        ScreenFixture.desktop();
        HashMap<String, Object> values = new HashMap<String, Object>();
        // Starting line: unit price 20, rate 1 and one unit, so final price and value are 20 and
        // there is no discount.
        values.put("UNIT_PRICE", new BigDecimal("20"));
        values.put("DISC_RATE", BigDecimal.ONE);
        values.put("FNL_PRICE", new BigDecimal("20"));
        values.put("QTY", BigDecimal.ONE);
        values.put("VAL", new BigDecimal("20"));
        values.put("DISC_VAL", BigDecimal.ZERO);
        VariantHolder<Boolean> allOf = new VariantHolder<Boolean>();
        // A one-element array lets the event-thread lambda hand the return of price back to the
        // test thread.
        boolean[] priced = new boolean[1];
        CountDownLatch closed = new CountDownLatch(1);
        EventQueue.invokeLater(() -> {
            priced[0] = VictorCounterPriceDialog.price(Workbench.desktopFrame, null, values, null, allOf);
            closed.countDown();
        });
        VictorCounterPriceDialog d = null;
        // until the dialog shows and its prepared() has run (it turns the hot key off)
        for (int i = 0; i < 400 && (d == null || ((Action) ScreenFixture.field(d, "allOfSwitchAction")).isEnabled()); i++) {
            Thread.sleep(50);
            d = ScreenFixture.onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof VictorCounterPriceDialog && w.isShowing()) {
                        return (VictorCounterPriceDialog) w;
                    }
                }
                return null;
            });
        }
        VictorCounterPriceDialog dialog = d;
        // Waits for the dialog's worker before clicking, so the clicks do not run while it is
        // still busy.
        ScreenFixture.idle(dialog, "worker");
        ScreenFixture.onEdt(() -> {
            ((JCheckBox) ScreenFixture.field(dialog, "allOfCheck")).doClick();
            StorageDataSet row = (StorageDataSet) ScreenFixture.field(dialog, "dataSet");
            // A row is inserted only when the dialog's data set is empty, so setBigDecimal always
            // has a row to write to.
            if (row.isEmpty()) {
                row.insertRow(false);
            }
            row.setBigDecimal("UNIT_PRICE", new BigDecimal("15"));
            ((JButton) ScreenFixture.field(dialog, "confirmButton")).doClick();
            return null;
        });
        // Confirm must close the dialog, letting price return and count the latch down within 20
        // seconds.
        assertTrue(closed.await(20, TimeUnit.SECONDS));
        assertTrue(priced[0] && allOf.value);
        // compareTo ignores scale, so 15 and 15.00 both pass; the map must hold the typed price in
        // place of the seeded 20.
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) values.get("UNIT_PRICE")));
    }
}
