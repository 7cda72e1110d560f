package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dbswing.JdbTextField;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.types.Global;

import org.junit.Assume;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.sql.Connection;

import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;

/**
 * The fair number of the internal fair assess screen: a fair not yet checked is refused with the
 * reason, and refused again when typed a second time.
 */
public class InternalFairAssessFrameTest {

    private static JdbTextField field(Container parent, String column) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JdbTextField && column.equals(((JdbTextField) c).getColumnName())) {
                return (JdbTextField) c;
            }
            JdbTextField inner = c instanceof Container ? field((Container) c, column) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static String type(JdbTextField field, String text) throws Exception {
        String[] refusal = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                field.getDataSet().setString(field.getColumnName(), text);
            } catch (Exception e) {
                refusal[0] = e.getMessage();
            }
        });
        return refusal[0];
    }

    @Test(timeout = 60000)
    public void uncheckedFairIsRefusedEachTime() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("OWNER_ID", Global.HQ_ID);
        try (Connection c = ServerFixture.connect()) {
            c.createStatement().executeUpdate("INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID, CHECKED, CLOSED, DELETED) "
                    + "VALUES ('T992107', 'Spring fair', 1, 'F', 'F', 'F')");
        }
        try {
            InternalFairAssessFrame[] frame = new InternalFairAssessFrame[1];
            SwingUtilities.invokeAndWait(() -> frame[0] = new InternalFairAssessFrame());
            JdbTextField tfrNum = field(frame[0].getContentPane(), "TFR_NUM");
            assertEquals("Trade fair T992107 is not valid.", type(tfrNum, "T992107"));
            assertEquals("Trade fair T992107 is not valid.", type(tfrNum, "T992107"));
        } finally {
            try (Connection c = ServerFixture.connect()) {
                c.createStatement().executeUpdate("DELETE FROM TFR WHERE TFR_NUM = 'T992107'");
            }
        }
    }
}
