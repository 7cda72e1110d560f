/*
 * Checks that a line of a new article return note takes its price from the configured source. The
 * test seeds class T992111 with a unit cost of 4.5 for unit 1 and sets the price source to UC. It
 * launches the frame through ScreenFixture and waits for NewAction to be enabled, then appends a
 * detail line by class code and reads FNL_PRICE. Unlike the requisition test, no master warehouse
 * is set before the line is added. The seeded rows and the parameter are reset in finally.
 */
package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.config.client.SysParameterHelper;

import org.junit.Assume;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;

/**
 * A line of a new article return note takes its price from the source GENERAL_AFFAIRS_PRICE_SOURCE
 * names (here UC, the unit cost), not the retail price.
 */
public class ArticleReturnNoteFrameTest {

    @Test(timeout = 60000)
    public void lineTakesThePriceOfThePriceSource() throws Exception {
        // Needs a real display; on a headless JVM the test is skipped.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ScreenFixture.desktop();
        ScreenFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) VALUES (992111, 'T992111', 'Clip', 0, 'A', 'T')",
                "INSERT INTO STK_COST (PROD_CLS_ID, UNIT_ID, COST_GRP_ID, UNIT_COST) VALUES (992111, 1, 0, 4.5)",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'UC' WHERE PARM_ID = 'GENERAL_AFFAIRS_PRICE_SOURCE'");
        // Cleared right after the parameter changes, and again in finally after it is restored.
        SysParameterHelper.clear();
        ArticleReturnNoteFrame frame = ScreenFixture.launch(ArticleReturnNoteFrame.class);
        try {
            // Polls at most 200 times, 50 ms apart, reading the button's state on the event
            // dispatch thread each time.
            for (int i = 0; i < 200 && !ScreenFixture.onEdt(() -> button(frame, "NewAction").isEnabled()); i++) {
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(() -> button(frame, "NewAction").doClick());
            String price = ScreenFixture.onEdt(() -> {
                StorageDataSet lines = (StorageDataSet) ScreenFixture.field(frame, "detailDataSet");
                // Inserts a new detail row after the current one, then sets its class code in the
                // same event-thread task.
                lines.insertRow(false);
                lines.setString("PROD_CLS_CODE", "T992111");
                // Removing trailing zeros makes a stored value such as 4.50 compare equal to
                // "4.5".
                return lines.getBigDecimal("FNL_PRICE").stripTrailingZeros().toPlainString();
            });
            assertEquals("4.5", price);
        } finally {
            // The frame is closed before the parameter is reset and the rows are deleted.
            SwingUtilities.invokeAndWait(() -> frame.dispose());
            ScreenFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'GENERAL_AFFAIRS_PRICE_SOURCE'",
                    "DELETE FROM STK_COST WHERE PROD_CLS_ID = 992111", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992111");
            SysParameterHelper.clear();
        }
    }

    private static AbstractButton button(Container frame, String action) {
        // Turns a failed search into an AssertionError, so a missing button fails the test with
        // the Action's name.
        AbstractButton found = find(frame, action);
        if (found == null) {
            throw new AssertionError("No button of " + action);
        }
        return found;
    }

    /**
     * Depth-first search that checks each component before its children and returns the first
     * button whose Action's simple class name matches. It returns null when nothing matches.
     */
    private static AbstractButton find(Container parent, String action) {
        for (Component c : parent.getComponents()) {
            if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
                    && ((AbstractButton) c).getAction().getClass().getSimpleName().equals(action)) {
                return (AbstractButton) c;
            }
            AbstractButton inside = c instanceof Container ? find((Container) c, action) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }
}
