/*
 * Drives the article requisition frame on a real desktop. Each test is skipped on a headless JVM
 * and limited to 60 seconds. The first test logs in, opens the desktop and launches the frame
 * itself. It polls the work area until the frame exists and its NewAction button is enabled, then
 * checks that a typed department number brings in the department's id and name. The other two use
 * ScreenFixture for the same start-up and check a new line's price under the price sources UC and
 * TP. Every test inserts its rows directly, acts on the frame's data sets on the event dispatch
 * thread, and removes the rows in finally, resetting the parameter where it changed it. The
 * private helpers walk the component tree to find buttons by their Action's class name and text
 * fields by their column.
 */
package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;

import org.junit.Assume;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The department of a new article requisition: a department number typed on the screen is taken
 * with the department's name. A line takes its price from the source GENERAL_AFFAIRS_PRICE_SOURCE
 * names (here UC, the unit cost); with TP a line typed by product takes its list price.
 */
public class ArticleRequisitionFrameTest {

    @Test(timeout = 60000)
    public void typedDepartmentIsTaken() throws Exception {
        // On a headless JVM the test is reported as skipped rather than failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        // The test treats a null result from login as a successful login.
        assertNull(Workbench.login("SA", "Sa-12345"));
        // These rows are written through a plain JDBC connection outside any rolled-back
        // transaction, so the finally block deletes them explicitly. Unit 992108 is classified as
        // 'DP'.
        try (Connection c = ServerFixture.connect(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992108, 'T992108', 'Office', 'A')");
            s.executeUpdate("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992108, 1, 'T992108', 'F')");
            s.executeUpdate("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992108, 1, 'DP')");
        }
        try {
            // A one-element array lets the lambdas running on the event dispatch thread hand the
            // found frame back, because a lambda can capture only effectively final locals.
            ArticleRequisitionFrame[] frame = new ArticleRequisitionFrame[1];
            SwingUtilities.invokeAndWait(() -> {
                // A desktop already opened by an earlier test in the same JVM is reused, not
                // opened again.
                if (Workbench.desktopFrame == null) {
                    Workbench.openDesktop("MAIN");
                }
                Workbench.launchFunction(ArticleRequisitionFrame.class.getName(), null, null);
            });
            // Polls at most 200 times, 50 ms apart, which is about 10 seconds. It stops once the
            // frame has been found and its NewAction button is enabled.
            for (int i = 0; i < 200 && (frame[0] == null || !button(frame[0], "NewAction").isEnabled()); i++) {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(() -> {
                    // Scans every internal frame; if several are requisition frames, the last one
                    // in the list is kept.
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof ArticleRequisitionFrame) {
                            frame[0] = (ArticleRequisitionFrame) f;
                        }
                    }
                });
            }
            SwingUtilities.invokeAndWait(() -> button(frame[0], "NewAction").doClick());
            JdbTextField dept = field(frame[0].getContentPane(), "DEPT_NUM");
            String[] taken = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                // The number is set on the data set behind the field, not typed into it. DEPT_ID
                // and DEPT_NAME are read in the same event-thread task, so they show only what was
                // filled in while the value was being set. The expected '992108 Office' is the
                // unit id and UNIT_NAME inserted above.
                dept.getDataSet().setString("DEPT_NUM", "T992108");
                taken[0] = dept.getDataSet().getBigDecimal("DEPT_ID") + " " + dept.getDataSet().getString("DEPT_NAME");
            });
            assertEquals("992108 Office", taken[0]);
        } finally {
            try (Connection c = ServerFixture.connect(); Statement s = c.createStatement()) {
                // Deletes run in the reverse order of the inserts: the classification and owner
                // rows first, the unit last.
                s.executeUpdate("DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992108");
                s.executeUpdate("DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992108");
                s.executeUpdate("DELETE FROM SYS_UNIT WHERE UNIT_ID = 992108");
            }
        }
    }

    @Test(timeout = 60000)
    public void lineTakesThePriceOfThePriceSource() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ScreenFixture.desktop();
        // Gives class T992109 a unit cost of 12.5 for unit 1, cost group 0, and selects the price
        // source UC.
        ScreenFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) VALUES (992109, 'T992109', 'Pen', 0, 'A', 'T')",
                "INSERT INTO STK_COST (PROD_CLS_ID, UNIT_ID, COST_GRP_ID, UNIT_COST) VALUES (992109, 1, 0, 12.5)",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'UC' WHERE PARM_ID = 'GENERAL_AFFAIRS_PRICE_SOURCE'");
        // Cleared right after the parameter changes, and again in finally after it is restored,
        // with the frame launched in between.
        SysParameterHelper.clear();
        ArticleRequisitionFrame frame = ScreenFixture.launch(ArticleRequisitionFrame.class);
        try {
            // Same wait as above of about 10 seconds, but each check of the button runs on the
            // event dispatch thread through ScreenFixture.onEdt.
            for (int i = 0; i < 200 && !ScreenFixture.onEdt(() -> button(frame, "NewAction").isEnabled()); i++) {
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(() -> button(frame, "NewAction").doClick());
            String price = ScreenFixture.onEdt(() -> {
                ((StorageDataSet) ScreenFixture.field(frame, "masterDataSet")).setBigDecimal("DELIV_WAREH_ID", java.math.BigDecimal.ONE);
                StorageDataSet lines = (StorageDataSet) ScreenFixture.field(frame, "detailDataSet");
                // Inserts a new detail row; the false argument places it after the current row.
                lines.insertRow(false);
                lines.setString("PROD_CLS_CODE", "T992109");
                // stripTrailingZeros and toPlainString turn a value such as 12.5000 into "12.5",
                // so the comparison does not depend on the column's scale.
                return lines.getBigDecimal("FNL_PRICE").stripTrailingZeros().toPlainString();
            });
            assertEquals("12.5", price);
        } finally {
            // The frame is disposed on the event dispatch thread before its rows and the parameter
            // are reset.
            SwingUtilities.invokeAndWait(() -> frame.dispose());
            ScreenFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'GENERAL_AFFAIRS_PRICE_SOURCE'",
                    "DELETE FROM STK_COST WHERE PROD_CLS_ID = 992109", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992109");
            SysParameterHelper.clear();
        }
    }

    @Test(timeout = 60000)
    public void productLineTakesTheListPriceWithSourceTP() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ScreenFixture.desktop();
        // This class has a list price of 7.5 and no STK_COST row. The line is typed by product
        // code instead of class code, so the expected 7.5 can only be the list price.
        ScreenFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED, LST_PRICE) VALUES (992110, 'T992110', 'Ink', 0, 'A', 'T', 7.5)",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (992110, 'T992110', 992110, 'F')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'TP' WHERE PARM_ID = 'GENERAL_AFFAIRS_PRICE_SOURCE'");
        SysParameterHelper.clear();
        ArticleRequisitionFrame frame = ScreenFixture.launch(ArticleRequisitionFrame.class);
        try {
            for (int i = 0; i < 200 && !ScreenFixture.onEdt(() -> button(frame, "NewAction").isEnabled()); i++) {
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(() -> button(frame, "NewAction").doClick());
            String price = ScreenFixture.onEdt(() -> {
                ((StorageDataSet) ScreenFixture.field(frame, "masterDataSet")).setBigDecimal("DELIV_WAREH_ID", java.math.BigDecimal.ONE);
                StorageDataSet lines = (StorageDataSet) ScreenFixture.field(frame, "detailDataSet");
                lines.insertRow(false);
                lines.setString("PROD_CODE", "T992110");
                return lines.getBigDecimal("FNL_PRICE").stripTrailingZeros().toPlainString();
            });
            assertEquals("7.5", price);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
            ScreenFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'GENERAL_AFFAIRS_PRICE_SOURCE'",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 992110", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992110");
            SysParameterHelper.clear();
        }
    }

    /**
     * Returns the first JdbTextField below parent, in depth-first order, that is bound to the
     * given column. If none is found it throws an AssertionError naming the column, which fails
     * the test.
     */
    private static JdbTextField field(Container parent, String column) {
        for (JdbTextField f : find(parent, JdbTextField.class)) {
            if (column.equals(f.getColumnName())) {
                return f;
            }
        }
        throw new AssertionError("No field of " + column);
    }

    /**
     * Matches on the simple class name of the button's Action, such as "NewAction", and skips
     * buttons without an Action. The first match in depth-first order wins; if nothing matches, an
     * AssertionError is thrown.
     */
    private static AbstractButton button(Container frame, String action) {
        for (AbstractButton b : find(frame, AbstractButton.class)) {
            if (b.getAction() != null && b.getAction().getClass().getSimpleName().equals(action)) {
                return b;
            }
        }
        throw new AssertionError("No button of " + action);
    }

    /**
     * Collects matches at any depth, each container before its own children. The root itself is
     * never included.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
