/*
 * Checks privilege refusal two ways. On the desktop, it swaps the session context's USER_ID to
 * INTF_USER and launches the ARQ type screen. On the server, it grants and then withdraws
 * ARQ_TYPE_VIEW for the head-office unit through an RMI stub of SysUserPa. Both tests undo their
 * changes in finally blocks: the first puts the previous user id back and closes any dialog, the
 * second deletes user 2's privilege rows.
 */
package com.jalratro.workbench.security;

import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalratro.crosslink.generalaffairs.config.client.ArqTypeFrame;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.Context;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.types.Global;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * A user without a privilege (INTF_USER, who holds none): a screen he may not view tells him why
 * and closes; units set to none (null) withdraw a privilege SA granted him for a unit.
 */
public class PrivilegeRefusalTest {
    /**
     * User id 2, the same id the cleanup SQL deletes by.
     */
    private static final BigDecimal INTF_USER = BigDecimal.valueOf(2);

    @Test
    public void screenTheUserMayNotViewSaysWhy() throws Exception {
        ScreenFixture.desktop();
        Context context = Consumer.getDefaultConsumer().getSession().getContext();
        // The current user is kept so the finally block can restore it even if the launch fails.
        Object user = context.getTopic("USER_ID");
        String message = null;
        try {
            context.registerTopic("USER_ID", INTF_USER);
            // invokeLater keeps the test thread free to poll shownMessage for up to 200 polls of
            // 50 ms, about 10 s.
            EventQueue.invokeLater(() -> Workbench.launchFunction(ArqTypeFrame.class.getName(), null, null));
            for (int i = 0; i < 200 && message == null; i++) {
                Thread.sleep(50);
                message = shownMessage();
            }
        } finally {
            context.registerTopic("USER_ID", user);
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    // Every JDialog is disposed, not just the one message, so none stays over the
                    // desktop for later tests.
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                return null;
            });
        }
        // The expected text is MSG_PRIVILEGE_DENIED filled with the privilege's caption and its
        // id.
        assertEquals(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRIVILEGE_DENIED"),
                DataModel.getDefault().getCaption("ARQ_TYPE_VIEW"), "ARQ_TYPE_VIEW"), message);
        assertFalse("the screen closed", onEdt(() -> {
            for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                if (f instanceof ArqTypeFrame) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void noUnitsWithdrawThePrivilege() throws Exception {
        ScreenFixture.desktop();
        SysUserPa privileges = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUserPa.class);
        // The user is passed as a pair of user id and head-office unit.
        Object user = new Object[] {INTF_USER, Global.HQ_ID};
        VariantHolder<String> message = new VariantHolder<String>();
        try {
            // message.value is the assertion text, so a refused grant reports the server's reason.
            assertTrue(message.value, privileges.setUnits(user, "ARQ_TYPE_VIEW", new BigDecimal[] {Global.HQ_ID},
                    message));
            assertTrue(privileges.validate(user, "ARQ_TYPE_VIEW", Global.HQ_ID, message));
            // null units after the head-office grant must leave validate for that unit failing, as
            // the next line checks.
            assertTrue(message.value, privileges.setUnits(user, "ARQ_TYPE_VIEW", null, message));
            assertFalse(privileges.validate(user, "ARQ_TYPE_VIEW", Global.HQ_ID, message));
        } finally {
            ScreenFixture.sql("DELETE FROM SYS_USER_PRIV_DTL WHERE USER_ID = 2 AND PRIV_ID = 'ARQ_TYPE_VIEW'",
                    "DELETE FROM SYS_USER_PRIV WHERE USER_ID = 2 AND PRIV_ID = 'ARQ_TYPE_VIEW'");
        }
    }
}
