/*
 * Drives the internal fair assess screen against a running server; both tests need a display. The
 * first test inserts an unchecked fair through a raw connection and builds the frame on the event
 * thread. It then types the fair number twice into the field bound to TFR_NUM and compares each
 * refusal message. The second test inserts a shop unit, its owner link, a checked fair and the
 * shop as a participant, then launches the frame. It sets both numbers in the frame's data sets
 * and checks the participant's name, the empty list and unitId. Both tests delete their rows in
 * finally, child rows before parent rows.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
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
 * reason, and refused again when typed a second time. A participant number typed under a checked
 * fair is the participant the assessment is run for.
 */
public class InternalFairAssessFrameTest {

    /**
     * Searches depth first for the first JdbTextField bound to the given column. Returns null when
     * no such field exists anywhere below parent.
     */
    private static JdbTextField field(Container parent, String column) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JdbTextField && column.equals(((JdbTextField) c).getColumnName())) {
                return (JdbTextField) c;
            }
            // A JdbTextField bound to another column is still searched as a container.
            JdbTextField inner = c instanceof Container ? field((Container) c, column) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Sets the value on the field's data set on the event thread. Returns the exception's message,
     * or null when the value was accepted.
     */
    private static String type(JdbTextField field, String text) throws Exception {
        // A one-element array lets the lambda store a result that the method can read once
        // invokeAndWait returns.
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
        // Skipped on a headless JVM, since the frame needs a display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        // The user and owner topics are registered on the default consumer's session before the
        // frame is built.
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("OWNER_ID", Global.HQ_ID);
        try (Connection c = ServerFixture.connect()) {
            // Written through its own connection, outside any rolled-back call, so finally must
            // delete the row. CHECKED 'F' is the state that gets refused.
            c.createStatement().executeUpdate("INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID, CHECKED, CLOSED, DELETED) "
                    + "VALUES ('T992107', 'Spring fair', 1, 'F', 'F', 'F')");
        }
        try {
            InternalFairAssessFrame[] frame = new InternalFairAssessFrame[1];
            // The frame is built on the event thread and passed out through a one-element array.
            SwingUtilities.invokeAndWait(() -> frame[0] = new InternalFairAssessFrame());
            JdbTextField tfrNum = field(frame[0].getContentPane(), "TFR_NUM");
            // The same message must come back both times. The second attempt checks that a refused
            // value is refused again, not taken as already set.
            assertEquals("Trade fair T992107 is not valid.", type(tfrNum, "T992107"));
            assertEquals("Trade fair T992107 is not valid.", type(tfrNum, "T992107"));
        } finally {
            try (Connection c = ServerFixture.connect()) {
                c.createStatement().executeUpdate("DELETE FROM TFR WHERE TFR_NUM = 'T992107'");
            }
        }
    }

    @Test(timeout = 60000)
    public void typedParticipantIsAssessed() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ScreenFixture.desktop();
        // Rows are inserted parents first: the unit, its owner link, the checked fair, then the
        // participant of type SH that points at unit 992432.
        ScreenFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) "
                + "VALUES (992432, 'T992432', 'Shop 992432', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992432, 1, 'T992432', 'F')",
                "INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID, MULTI_COLOR, MULTI_EDITION, MULTI_SPEC, DELETED, CHECKED, "
                + "CLOSED) VALUES ('T992432', 'T992432', 1, 'F', 'F', 'F', 'F', 'T', 'F')",
                "INSERT INTO TFR_PTP (TFR_NUM, PTP_TYPE, PTP_ID, FINISHED, ORD_TYPE) VALUES ('T992432', 'SH', 992432, 'F', '*')");
        InternalFairAssessFrame frame = ScreenFixture.launch(InternalFairAssessFrame.class);
        try {
            // A fixed one-second wait gives the frame time to load before its data sets are
            // touched.
            Thread.sleep(1000);
            // Both values are set in one task on the event thread. The fair number comes first,
            // since the participant is typed under that fair.
            String name = ScreenFixture.onEdt(() -> {
                ((StorageDataSet) ScreenFixture.field(frame, "tfrDataSet")).setString("TFR_NUM", "T992432");
                StorageDataSet ptp = (StorageDataSet) ScreenFixture.field(frame, "ptpDataSet");
                ptp.setString("PTP_NUM", "T992432");
                return ptp.getString("PTP_NAME");
            });
            assertEquals("Shop 992432", name);
            // The assessment list for the new participant has no rows.
            assertEquals(0, ((RecordSet) frame.listEntity(null)).recordCount());
            // Once PTP_NUM T992432 is set, unitId holds the participant's unit, 992432.
            assertEquals(992432, ((java.math.BigDecimal) ScreenFixture.field(frame, "unitId")).intValue());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
            // Deletes in the reverse order of the inserts, so no row is left pointing at a deleted
            // parent.
            ScreenFixture.sql("DELETE FROM TFR_PTP WHERE TFR_NUM = 'T992432'", "DELETE FROM TFR WHERE TFR_NUM = 'T992432'",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992432", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992432");
        }
    }
}
