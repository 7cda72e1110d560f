/*
 * Seeds a unit, shop, ad schedule and cash register for this machine, with the schedule's only ad
 * pointing at a temporary HTML file by its file URI. It then launches the ad player and polls its
 * editor pane until the ad's text appears. cleanUp runs before seeding, to clear rows an aborted
 * run left behind, and again in finally, after the frame is disposed on the EDT; the temp file is
 * deleted last.
 */
package com.jalratro.crosslink.retail.ad.client;

import static com.jalratro.econnect.ScreenFixture.component;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static org.junit.Assert.assertTrue;

import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.swing.JEditorPane;

import org.junit.Test;

/**
 * The ad player of this machine's cash register, whose schedule holds one ad kept in a local file
 * (a file: address): the player shows the file.
 */
public class AdPlayerFrameTest {

    @Test
    public void fileAdIsShown() throws Exception {
        ScreenFixture.desktop();
        // The machine id is the CASH_REG key. It is how the player finds this register's schedule.
        String machine = (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
        File ad = File.createTempFile("T31B", ".html");
        Files.write(ad.toPath(), "<html><body><p>T31B ad</p></body></html>".getBytes(StandardCharsets.UTF_8));
        // Without this, inserts under the same fixed keys would collide with rows left by an
        // earlier failed run.
        cleanUp(machine);
        // AD_URL is ad.toURI(), a file: URI, so the one ad in schedule T31B is the local file
        // written just above.
        ScreenFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (993111, 'T993111', 'T993111', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (993111, 1, 'T993111', 'F')",
                "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS) VALUES (993111, 1, 'A')",
                "INSERT INTO ADS (ADS_ID, ADS_NAME) VALUES ('T31B', 'T31B')",
                "INSERT INTO ADS_DTL (LINE_NUM, AD_ID, ADS_ID) VALUES (1, 'T31B', 'T31B')",
                "INSERT INTO AD (AD_ID, AD_NAME, AD_URL, SECONDS) VALUES ('T31B', 'T31B', '" + ad.toURI() + "', '0')");
        // The register row goes through update because its key is the runtime machine id, bound as
        // a parameter.
        update("INSERT INTO CASH_REG (CASH_REG_ID, SHOP_ID, ADS_ID, ACTIVE) VALUES (?, 993111, 'T31B', 'T')", machine);
        AdPlayerFrame frame = ScreenFixture.launch(AdPlayerFrame.class);
        try {
            String shown = "";
            // Polls up to 100 times at 100 ms, about ten seconds, and stops as soon as the text
            // appears.
            for (int i = 0; i < 100 && !shown.contains("T31B ad"); i++) {
                Thread.sleep(100);
                shown = onEdt(() -> {
                    JEditorPane page = component(frame, JEditorPane.class);
                    // The pane may not exist yet while the player is starting, so a missing pane
                    // counts as empty text and the polling goes on.
                    return page == null ? "" : page.getText();
                });
            }
            // The last text read is the failure message, so a failed run shows what the pane
            // actually held.
            assertTrue(shown, shown.contains("T31B ad"));
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            cleanUp(machine);
            ad.delete();
        }
    }

    /**
     * The register row is deleted first and the unit rows last, so rows that refer to others go
     * before the rows they refer to.
     */
    private static void cleanUp(String machine) throws Exception {
        update("DELETE FROM CASH_REG WHERE CASH_REG_ID = ?", machine);
        ScreenFixture.sql("DELETE FROM AD WHERE AD_ID = 'T31B'", "DELETE FROM ADS_DTL WHERE ADS_ID = 'T31B'",
                "DELETE FROM ADS WHERE ADS_ID = 'T31B'", "DELETE FROM SHOP WHERE SHOP_ID = 993111",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 993111", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 993111");
    }

    /**
     * Runs one statement with a single string parameter on its own connection. try-with-resources
     * closes both statement and connection.
     */
    private static void update(String statement, String value) throws Exception {
        try (Connection c = ServerFixture.connect(); PreparedStatement s = c.prepareStatement(statement)) {
            s.setString(1, value);
            s.executeUpdate();
        }
    }
}
