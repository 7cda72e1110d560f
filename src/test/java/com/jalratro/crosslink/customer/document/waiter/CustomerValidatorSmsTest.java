/*
 * Checks the SMS dynamic-id round trip over RMI. Committed rows for a customer, a staff member
 * with a mobile number and the customer's card are set up, the outbox is pointed at a fresh temp
 * file, and the validator sends the card's dynamic id. The test then polls that file, cuts out the
 * id string and has the card service resolve it back to the card number. Nothing is rolled back,
 * so the finally block deletes the rows.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.intf.CustomerValidator;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * SMS validation as its screen calls it (CustomerValidator.smsDynamicIdString): the dynamic id of the
 * customer's card goes through the SMS task to the SMS service's outbox, and the counter reads it
 * back to the card.
 */
public class CustomerValidatorSmsTest {

    @Test
    public void dynamicIdReachesTheOutbox() throws Exception {
        // Deleting the new temp file keeps a unique path that does not exist yet, so the polling
        // loop reads an empty string until the outbox is really written.
        File outbox = File.createTempFile("sms", ".txt");
        outbox.delete();
        System.setProperty("nzf.sms.outbox", outbox.getPath());
        // Committed through the helper rather than in a transaction, so the separate server
        // session opened below can see these rows.
        sql("INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS) VALUES (992601, 1, 'A')",
                "INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, MOBILE_NUM) VALUES (992601, 'T992601', '13992600001')",
                "INSERT INTO CARD (CARD_NUM, CARD_TYPE, CARD_STATUS, CUST_ID, OWNER_ID, HOLD_UNIT_ID) "
                        + "VALUES ('T99260001', 'M', 'A', 992601, 1, 1)",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = '" + Encrypter.encrypt("test card key")
                        + "' WHERE PARM_ID = 'CARD_CKC_KEY'");
        try {
            ClientSession sa = ServerFixture.login("SA", System.getProperty("sa.password", "Sa-12345"));
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, new RMIProxy(sa).newStub(CustomerValidator.class)
                    .smsDynamicIdString(Global.HQ_ID, "13992600001", m));
            String sent = "";
            // Polls at most 100 times with a 100 ms sleep, about ten seconds, until a line with
            // the mobile number between tabs shows up.
            for (int i = 0; i < 100 && !sent.contains("\t13992600001\t"); i++) {
                Thread.sleep(100);
                sent = outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8) : "";
            }
            assertTrue(sent, sent.contains("\t13992600001\tT99260001"));
            // 13 is the length of tab, eleven-digit number and tab, so idString is the rest of the
            // file after that marker, trimmed, starting with the card number.
            String idString = sent.substring(sent.indexOf("\t13992600001\t") + 13).trim();
            // Set only after the SMS went out, so it affects just the read-back by
            // getKeyFromIdString.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T9926\\\\d{14}' "
                    + "WHERE PARM_ID = 'CARD_ID_STRING_WITH_DYNAMIC_CKC_MATCHING_RULE'");
            VariantHolder<Object> key = new VariantHolder<Object>();
            DocFixture.ok(m, new RMIProxy(sa).newStub(Card.class).getKeyFromIdString(idString, key, m));
            assertEquals("T99260001", key.value);
        } finally {
            // Sets both parameters to an empty string whatever they held before, and also removes
            // the SMS record for the test number.
            sql("DELETE FROM CARD WHERE CARD_NUM = 'T99260001'", "DELETE FROM SYS_PRSNL WHERE PRSNL_ID = 992601",
                    "DELETE FROM CUST WHERE CUST_ID = 992601", "DELETE FROM SYS_SMS WHERE TO_NUM = '13992600001'",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID IN ('CARD_CKC_KEY', "
                            + "'CARD_ID_STRING_WITH_DYNAMIC_CKC_MATCHING_RULE')");
            System.clearProperty("nzf.sms.outbox");
        }
    }

    /**
     * Runs the statements in order on one fresh connection with no rollback of its own, so each
     * caller must undo its own rows.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
            for (String statement : statements) {
                st.executeUpdate(statement);
            }
        }
    }
}
