/*
 * Opens the employee attribute definition frame through ScreenFixture and creates a row with
 * newAction. It fills the row's data set on the event dispatch thread and checks the descriptions
 * shown for the chosen codes. It then triggers saveAction and checks that no message appeared and
 * that the codes were stored. The finally block closes every open dialog and the frame and deletes
 * the row by its attribute type.
 */
package com.jalratro.crosslink.humanresource.config.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ScreenFixture;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JDialog;

import org.junit.Test;

/**
 * The employee attribute definition screen, opened from the desktop: an attribute is defined with a
 * data type and a character case from their code lists (the values the attribute inputs compare),
 * and saved with their codes.
 */
public class EmployeeAttributeDefinitionFrameTest {

    @Test
    public void attributeTakesTheChosenDataTypeAndCase() throws Exception {
        desktop();
        // A one-element array lets finally see the frame even when launch throws, and lets the
        // lambdas reach it.
        EmployeeAttributeDefinitionFrame[] frame = new EmployeeAttributeDefinitionFrame[1];
        try {
            frame[0] = launch(EmployeeAttributeDefinitionFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "newAction", 300);
            StorageDataSet row = (StorageDataSet) field(frame[0], "dataSet");
            // a pick from a code list writes the code, and the list shows its description
            String shown = ScreenFixture.onEdt(() -> {
                row.setString("ATTR_TYPE", "T992436");
                row.setString("ATTR_NAME", "Shoe size");
                row.setString("DATA_TYPE", "N");
                row.setBigDecimal("DATA_LEN", BigDecimal.valueOf(4));
                row.setString("DATA_DEC", "0");
                row.setBigDecimal("WIDTH", BigDecimal.valueOf(4));
                row.setString("CHAR_CASE", "U");
                row.setString("VAL_REQD", "F");
                // The descriptions are read in the same event-thread task that set the codes. The
                // expected "Number, Upper case" corresponds to the codes N and U.
                return row.getString("DATA_TYPE_DESC") + ", " + row.getString("CHAR_CASE_DESC");
            });
            assertEquals("Number, Upper case", shown);
            // The action is queued with invokeLater, not invokeAndWait. If a modal message box
            // opened during the save, invokeAndWait would keep the test thread waiting until it
            // closed.
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            // A fixed one-second pause gives any message box time to appear before shownMessage is
            // checked.
            Thread.sleep(1000);
            assertNull(shownMessage());
            waitIdle(frame[0]);
            // Both stored codes are concatenated in one query, so "N U" confirms the data type and
            // the character case together.
            assertEquals("N U", value("SELECT CONCAT(DATA_TYPE, ' ', CHAR_CASE) FROM EMPL_ATTR_DEF WHERE ATTR_TYPE = 'T992436'"));
        } finally {
            // Leftover dialogs, such as a message box from a failed save, are disposed before the
            // frame itself.
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            // Removes the row whether or not the save succeeded.
            sql("DELETE FROM EMPL_ATTR_DEF WHERE ATTR_TYPE = 'T992436'");
        }
    }
}
