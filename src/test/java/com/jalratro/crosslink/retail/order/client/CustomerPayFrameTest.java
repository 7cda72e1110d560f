/*
 * Turns the customer pay desk keypad on with formula "1,2,3", builds the frame on the event
 * thread, checks its keypad settings, and then turns the keypad back off.
 */
package com.jalratro.crosslink.retail.order.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;

import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.config.client.SysParameterHelper;

import org.junit.Test;

/**
 * The customer pay desk as SA opens it: with its keypad enabled, the keypad is built from the pay
 * desk's own formula.
 */
public class CustomerPayFrameTest {

    @Test
    public void keypadIsBuiltFromThePayDeskFormula() throws Exception {
        desktop();
        // Three comma-separated entries, so the panel is expected to hold three components.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'CUSTOMER_PAY_DESK_KEYPAD_ENABLED'",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = '1,2,3' WHERE PARM_ID = 'CUSTOMER_PAY_DESK_KEYPAD_FORMULA'");
        // Cleared after the update, and again after the parameters are put back.
        SysParameterHelper.clear();
        try {
            CustomerPayFrame frame = onEdt(CustomerPayFrame::new);
            assertEquals(Boolean.TRUE, field(frame, "keypadEnabled"));
            // One component for each of the three formula entries.
            assertEquals(3, ((KeypadPanel) field(frame, "keypadPanel")).getComponentCount());
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        } finally {
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'CUSTOMER_PAY_DESK_KEYPAD_ENABLED'",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'CUSTOMER_PAY_DESK_KEYPAD_FORMULA'");
            SysParameterHelper.clear();
        }
    }
}
