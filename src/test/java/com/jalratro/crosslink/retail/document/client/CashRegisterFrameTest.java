package com.jalratro.crosslink.retail.document.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static org.junit.Assert.assertEquals;

import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import javax.swing.JToggleButton;

import org.junit.Test;

/** Cash registers, listed for the user's shops or, with the scope button pressed, for all shops. */
public class CashRegisterFrameTest {

    /** The filter follows the scope: the global schema while all shops are shown, the normal one after. */
    @Test(timeout = 60000)
    public void scopeButtonSwitchesTheFilterSchema() throws Exception {
        desktop();
        CashRegisterFrame frame = launch(CashRegisterFrame.class);
        try {
            ScreenFixture.waitIdle(frame);
            JToggleButton scope = (JToggleButton) field(frame, "scopeToggleButton");
            DataSetFilterPanel filter = (DataSetFilterPanel) field(frame, "dataSetFilterPanel");
            String global = onEdt(() -> {
                scope.doClick();
                return filter.getSchema();
            });
            String normal = onEdt(() -> {
                scope.doClick();
                return filter.getSchema();
            });
            assertEquals("GLOBAL NORMAL", global + " " + normal);
        } finally {
            ScreenFixture.close(frame);
        }
    }
}
