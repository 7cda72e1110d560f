/*
 * Checks that an SMS posted through the SmsQueue remote interface is sent by the server's
 * scheduled task. The test points the nzf.sms.outbox property at a temp file and posts one message
 * for two numbers. It polls SYS_SMS until SENT is T or about ten seconds pass. It then requires a
 * line for each number with the text in the outbox and the row marked sent. The finally block
 * deletes the row and clears the property.
 */
package com.jalratro.crosslink.threecolor.device;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.sms.intf.SmsQueue;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A queued SMS (SmsQueue.post, as the SMS screen and the customer SMS task queue one) is sent by the
 * server's SMS task, as its settings schedule it, through ThreeColorSmsGateway: it reaches the SMS service's outbox, to each number
 * of the message, and is marked sent.
 */
public class ThreeColorSmsGatewayTest {

    @Test
    public void queuedSmsReachesTheOutbox() throws Exception {
        Path dir = Files.createTempDirectory("sms");
        File outbox = new File(dir.toFile(), "outbox.txt");
        // Set before posting so the send writes into this temp file rather than any other outbox.
        System.setProperty("nzf.sms.outbox", outbox.getPath());
        ClientSession session = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
        HashMap<String, Object> sms = new HashMap<String, Object>();
        // Two numbers separated by a semicolon; each must get its own outbox line.
        sms.put("TO_NUM", "13900000016;13900000017");
        sms.put("CONTENT", "Test message 16");
        VariantHolder<Object> id = new VariantHolder<Object>();
        VariantHolder<String> message = new VariantHolder<String>();
        // post fills id with the new SMS_ID; message supplies the failure text if it returns
        // false, in which case the try below never runs.
        assertTrue(message.value, new RMIProxy(session).newStub(SmsQueue.class).post(sms, id, message));
        try {
            // the server's smsSend task (econnect-test.properties) sends the queue
            for (int i = 0; i < 100 && !"T".equals(sent(id.value)); i++) {
                Thread.sleep(100);
            }
            String sent = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
            // Each outbox line has a tab before the number and before the text, so both numbers
            // are checked separately.
            assertTrue(sent, sent.contains("\t13900000016\tTest message 16") && sent.contains("\t13900000017\tTest message 16"));
            assertEquals("T", sent(id.value));
        } finally {
            try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
                // Runs even after a timeout; id.value is always set here because a failed post
                // stops the test before the try.
                st.executeUpdate("DELETE FROM SYS_SMS WHERE SMS_ID = " + id.value);
            }
            System.clearProperty("nzf.sms.outbox");
        }
    }

    /**
     * Opens a fresh connection per check and returns null when the row is missing, so the polling
     * loop keeps waiting.
     */
    private static String sent(Object smsId) throws Exception {
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT SENT FROM SYS_SMS WHERE SMS_ID = " + smsId)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
