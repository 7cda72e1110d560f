/*
 * Tests the unit product class screen as SA with committed rows that are removed in finally. Row
 * edits and the frame's actions run together in one event-thread task, and waitIdle then lets the
 * save finish before the table is read. The data set and actions are fields declared in
 * SingleDataSetFrame and EntityFrame, so they are read through those classes.
 */
package com.jalratro.crosslink.product.document.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import javax.swing.Action;

import org.junit.Test;

/**
 * Unit Product Class as SA: a class typed by its code is added for the headquarters (UNIT_ID from
 * the owner), then its recommended level changed and saved again.
 */
public class UnitProductClassFrameTest {

    @Test
    public void classIsAddedAndModified() throws Exception {
        // Any UNIT_PROD_CLS row is deleted before its class, and any leftover rows from a failed
        // run go before the class is inserted again.
        sql("DELETE FROM UNIT_PROD_CLS WHERE PROD_CLS_ID = 992337", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992337",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED) "
                + "VALUES (992337, 'T992337', 'T992337', 'A', 'T')");
        ScreenFixture.desktop();
        UnitProductClassFrame frame = ScreenFixture.launch(UnitProductClassFrame.class);
        try {
            waitIdle(frame);
            DataSet rows = (DataSet) field(frame, SingleDataSetFrame.class, "dataSet");
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                rows.setString("PROD_CLS_CODE", "T992337");
                rows.setBigDecimal("RCMD_LVL", java.math.BigDecimal.ONE);
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            // The message the screen last showed becomes the failure text, and the row is expected
            // under unit 1, the headquarters.
            assertEquals(ScreenFixture.shownMessage(), "1", value("SELECT RCMD_LVL FROM UNIT_PROD_CLS WHERE UNIT_ID = 1 AND PROD_CLS_ID = 992337"));
            onEdt(() -> {
                // The same row is changed to level 2 and saved again, so the second save must
                // update the row rather than add one.
                rows.setBigDecimal("RCMD_LVL", new java.math.BigDecimal(2));
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            // After the second save the stored level must be 2.
            assertEquals(ScreenFixture.shownMessage(), "2", value("SELECT RCMD_LVL FROM UNIT_PROD_CLS WHERE UNIT_ID = 1 AND PROD_CLS_ID = 992337"));
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            sql("DELETE FROM UNIT_PROD_CLS WHERE PROD_CLS_ID = 992337", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992337");
        }
    }

    /** Emptying the class code cell of a new row clears the class again. */
    @Test
    public void emptiedCodeClearsTheClass() throws Exception {
        sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992338",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED) "
                + "VALUES (992338, 'T992338', 'T992338', 'A', 'T')");
        ScreenFixture.desktop();
        UnitProductClassFrame frame = ScreenFixture.launch(UnitProductClassFrame.class);
        try {
            waitIdle(frame);
            DataSet rows = (DataSet) field(frame, SingleDataSetFrame.class, "dataSet");
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                // Setting the code first fills the class, and the empty code right after must
                // clear PROD_CLS_ID again.
                rows.setString("PROD_CLS_CODE", "T992338");
                rows.setString("PROD_CLS_CODE", "");
                return null;
            });
            // Both code changes ran in the earlier event-thread task, so the row is read directly
            // without waiting for idle.
            assertEquals(true, onEdt(() -> rows.isNull("PROD_CLS_ID")));
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            sql("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992338");
        }
    }
}
