/*
 * Opens the product return rate screen on the desktop with two units seeded for owner 1 under the
 * same T99511 prefix: one classified VE and named as a vendee, the other classified VD and named
 * as a vender. The test finds the VENDEE_NUM condition item by reading the screen's conditionItems
 * field on the event thread. It then starts that item's picker asynchronously, polls for the pick
 * dialog, types the prefix and reads the codes the table shows. Only the vendee's code may appear,
 * and the finally block disposes the frame on the event thread and deletes the seeded rows.
 */
package com.jalratro.crosslink.sales.document.client;

import static com.jalratro.econnect.ScreenFixture.component;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.config.client.PickDialog;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The product return rate screen, opened from the desktop: the picker of the vendee number filter
 * offers the owner's vendees (as the grid's vendee number picker does), not its venders.
 */
public class SalesProductRtRateFrameTest {

    @Test
    public void vendeeNumberFilterOffersVendees() throws Exception {
        desktop();
        // Both units share the T99511 prefix typed below, so the search text alone matches both
        // and only the unit type can tell them apart.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (995111, 'T995111', 'T995111 vendee', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (995111, 1, 'T995111', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (995111, 1, 'VE')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (995112, 'T995112', 'T995112 vender', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (995112, 1, 'T995112', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (995112, 1, 'VD')");
        // A one-element array lets the lambdas and the finally block see the frame that is
        // assigned inside the try.
        SalesProductRtRateFrame[] frame = new SalesProductRtRateFrame[1];
        try {
            frame[0] = launch(SalesProductRtRateFrame.class);
            waitIdle(frame[0]);
            ConditionItem item = onEdt(() -> {
                for (Object o : (List<?>) field(frame[0], "conditionItems")) {
                    if (((ConditionItem) o).name.equals("VENDEE_NUM")) {
                        return (ConditionItem) o;
                    }
                }
                return null;
            });
            assertNotNull("the vendee number can be filtered on", item);
            // The pick call is queued rather than run synchronously, so this thread stays free to
            // look for the dialog while pick runs.
            EventQueue.invokeLater(() -> item.picker.pick(item, new VariantHolder<Object>()));
            JDialog pick = null;
            // Polls every 50 ms for up to 200 tries, about ten seconds, for a showing PickDialog.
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
            assertNotNull("the units are offered", pick);
            final JDialog units = pick;
            String offered = onEdt(() -> {
                component(units, JTextField.class).setText("T99511");
                JTable table = component(units, JTable.class);
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < table.getRowCount(); i++) {
                    // Codes from column 0 are joined with ", ", so the single expected value
                    // T995111 fails the assertion if the vender's T995112 also appears.
                    b.append(i == 0 ? "" : ", ").append(table.getValueAt(i, 0));
                }
                // The dialog is disposed before the result is returned, so it does not stay open
                // whichever way the assertion goes.
                units.dispose();
                return b.toString();
            });
            assertEquals("T995111", offered);
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            // Deletes run classification and owner rows first and SYS_UNIT last, the reverse of
            // the insert order.
            sql("DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (995111, 995112)",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (995111, 995112)",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (995111, 995112)");
        }
    }
}
