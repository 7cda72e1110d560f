/*
 * Drives the purchase application allocation flow end to end against a started server. Rows with
 * fixed test keys are seeded, the resolve screen is launched on the desktop and its list is
 * refreshed. The seeded application's row is then selected, and the allocate action opens the
 * allocating screen. Both cases reach screen state through named private fields, fire the screen's
 * actions on the event thread through onEdt, and read results back from the screen's data sets or
 * from the database. cleanUp deletes every seeded row and runs before each case and after the
 * class, so a run aborted midway leaves no keys for the next inserts to meet again.
 */
package com.jalratro.crosslink.purchase.application.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.frame;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Window;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * From the purchase application resolve screen, a checked application is allocated: the
 * allocating screen opens from it with the application's line, a destination takes the whole
 * line, and generating makes the vender's purchase contract for it.
 */
public class PurchaseApplicationAllocatingFrameTest {

    /**
     * Runs once after all cases; each case also calls it first.
     */
    @AfterClass
    public static void cleanUp() throws Exception {
        // Dependent rows go first. The PSC_DTL and PUC deletes find their rows through a subquery
        // on PSC, so PSC must still hold the generated contracts when they run. Lines, documents
        // and types are removed before the units they point to. The parameter is always set to 'F'
        // here, whatever it held before the first case set it to 'T'.
        sql("DELETE FROM PSC_DTL WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE SRC_DOC_TYPE = 'PUA' AND SRC_DOC_NUM = 'T99238')",
                "DELETE FROM PUC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE SRC_DOC_TYPE = 'PUA' AND SRC_DOC_NUM = 'T99238')",
                "DELETE FROM PSC WHERE SRC_DOC_TYPE = 'PUA' AND SRC_DOC_NUM = 'T99238'",
                "DELETE FROM PSX_DTL WHERE PSX_NUM = 'T99238'", "DELETE FROM PUA WHERE PUA_NUM = 'T99238'",
                "DELETE FROM PSX WHERE PSX_NUM = 'T99238'", "DELETE FROM PUA_TYPE WHERE PUA_TYPE = 'T99238'",
                "DELETE FROM PSX_TYPE WHERE PSX_TYPE = 'T99238'", "DELETE FROM PUC_TYPE WHERE PUC_TYPE = 'T99238'",
                "DELETE FROM PRODUCT WHERE PROD_ID = 992381", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992381",
                "DELETE FROM WAREH WHERE WAREH_ID = 992382", "DELETE FROM VENDER WHERE VENDER_ID = 992381",
                "DELETE FROM PARTNER WHERE PTNR_ID = 992381", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (992381, 992382)",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (992381, 992382)",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (992381, 992382)",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
    }

    /**
     * Seeds one application whose single line is 5 at price 10 (value 50), allocates that line to
     * one new destination and expects the generated contracts to hold all 5.
     */
    @Test
    public void allocatingScreenGeneratesTheContract() throws Exception {
        // Clears leftovers of an earlier aborted run, since the inserts below reuse the same fixed
        // ids.
        cleanUp();
        // Unit 992381 is classified VD and unit 992382 WH. The PSX header's totals match its one
        // line: 5 at final price 10 gives TTL_QTY 5 and TTL_VAL 50. The PUA row ties application
        // T99238 to that PSX, and the parameter is switched to 'T' for this case only.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992381, 'T992381', 'T992381', 'A'), "
                + "(992382, 'T992382', 'T992382', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992381, 1, 'T992381'), (992382, 1, 'T992382')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992381, 1, 'VD'), (992382, 1, 'WH')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992381, 1, 'A')",
                "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (992381, 1, 'A')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES (992382, 1, 1, 'A', 'T')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED, QTY_DIGIT) VALUES "
                + "(992381, 'T992381', 'T992381', 'A', 'T', 0)",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, EDITION, DELETED) VALUES (992381, 'T992381', 992381, '#', 'F')",
                "INSERT INTO PSX_TYPE (PSX_TYPE, DESCRIPTION, RQD_CTRL, BXI_ENABLED, PSC_TYPE) VALUES ('T99238', 'T99238', 'SG', 'F', 'STD')",
                "INSERT INTO PUA_TYPE (PUA_TYPE, PSX_TYPE, DESCRIPTION, ACTIVE) VALUES ('T99238', 'T99238', 'T99238', 'T')",
                "INSERT INTO PUC_TYPE (PUC_TYPE, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) VALUES ('T99238', 'STD', 'D', 'F', 'T')",
                "INSERT INTO PSX (PSX_NUM, DOC_DATE, VENDER_ID, RCV_WAREH_ID, VENDEE_ID, TTL_QTY, TTL_VAL, PUA_GEN, VDE_INVD, "
                + "VDR_INVD, SLA_GEN, PROGRESS, PSX_TYPE, RQD_CTRL, BXI_ENABLED, EFFECTIVE, CANCELLED) VALUES ('T99238', "
                + "CURRENT_DATE, 992381, 992382, 1, 5, 50, 'T', 'T', 'F', 'F', 'CK', 'T99238', 'SG', 'F', 'T', 'F')",
                "INSERT INTO PUA (UNIT_ID, PUA_NUM, PSX_NUM, PUA_TYPE, SUSPENDED) VALUES (1, 'T99238', 'T99238', 'T99238', 'F')",
                "INSERT INTO PSX_DTL (PSX_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, VAL) VALUES "
                + "('T99238', 1, 992381, 5, 10, 1, 10, 50)",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        ServerFixture.start();
        // A null return from login is taken as success; any returned value fails the case.
        assertNull(Workbench.login("SA", "Sa-12345"));
        // The desktop is opened before launchFunction, and both run inside the same event-thread
        // task.
        onEdt(() -> {
            Workbench.openDesktop("MAIN");
            Workbench.launchFunction(PurchaseApplicationResolveFrame.class.getName(), null, null);
            return null;
        });
        PurchaseApplicationResolveFrame parent = frame(PurchaseApplicationResolveFrame.class);
        idle(parent, "worker");
        onEdt(() -> {
            ((javax.swing.Action) field(parent, "refreshAction")).actionPerformed(null);
            return null;
        });
        // The list is read only after this second idle on the same worker field, which follows the
        // refresh.
        idle(parent, "worker");
        // Returns the index of the seeded application's row, or -1 when the list lacks it. goToRow
        // moves the list's current row as it scans, and the scan runs on the event thread like
        // every other access to the screen's data sets.
        int row = onEdt(() -> {
            com.borland.dx.dataset.DataSet list = (com.borland.dx.dataset.DataSet) field(parent, "dataSet");
            for (int i = 0; i < list.getRowCount(); i++) {
                list.goToRow(i);
                if ("T99238".equals(list.getString("PUA_NUM"))) {
                    return i;
                }
            }
            return -1;
        });
        // A -1 here means the refresh did not list the seeded application.
        assertTrue(row >= 0);
        // The application leaves the list as the allocating screen takes it.
        onEdt(() -> {
            ((JTable) field(parent, "listTable")).setRowSelectionInterval(row, row);
            ((javax.swing.Action) field(parent, "allocateAction")).actionPerformed(null);
            return null;
        });
        // The allocate action must show no message; if it does, the assertion reports that text.
        assertNull(onEdt(() -> shownMessage()));
        PurchaseApplicationAllocatingFrame child = frame(PurchaseApplicationAllocatingFrame.class);
        Thread.sleep(1000);
        idle(child, "wireWorker");
        assertNull(onEdt(() -> shownMessage()));
        // The allocating screen must hold exactly the one seeded line.
        assertEquals(1, (int) onEdt(() -> ((com.borland.dx.dataset.DataSet) field(child, "allocDetailDataSet")).getRowCount()));
        // destinationNew runs before allocateAll in the same event-thread task, so the new
        // destination exists when the line's quantity is allocated.
        onEdt(() -> {
            ((javax.swing.Action) field(child, "destinationNewAction")).actionPerformed(null);
            ((javax.swing.Action) field(child, "allocateAllAction")).actionPerformed(null);
            return null;
        });
        assertNull(onEdt(() -> shownMessage()));
        // After these two actions, allocDataSet2 holds exactly one row.
        assertEquals(1, (int) onEdt(() -> ((com.borland.dx.dataset.DataSet) field(child, "allocDataSet2")).getRowCount()));
        onEdt(() -> {
            ((javax.swing.Action) field(child, "generateAction")).actionPerformed(null);
            return null;
        });
        Thread.sleep(1000);
        idle(child, "wireWorker");
        // Generate must end with the default data model's MSG_DONE sentence as the shown message;
        // any other text or none fails the case.
        assertEquals(com.jalratro.econnect.DataModel.getDefault().getSentence("MSG_DONE"), onEdt(() -> shownMessage()));
        // Disposes every dialog still showing, such as that message, so none stays open into the
        // next case.
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose();
                }
            }
            return null;
        });
        // Sums the quantity of every contract line generated from application T99238 for vendor
        // 992381; 5 equals the whole seeded line.
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                java.sql.ResultSet r = st.executeQuery("SELECT SUM(B.QTY) FROM PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) "
                        + "WHERE A.SRC_DOC_TYPE = 'PUA' AND A.SRC_DOC_NUM = 'T99238' AND A.VENDER_ID = 992381")) {
            // SUM without GROUP BY always yields one row, NULL when nothing matched, and getInt
            // reads NULL as 0. A missing contract therefore fails as 0 against 5.
            r.next();
            assertEquals(5, r.getInt(1));
        }
    }

    /**
     * A line already partly allocated by hand (2 of 5) is topped up by Allocate All: its result row
     * then holds the whole line, old plus added, and the line shows that quantity.
     */
    @Test
    public void allocateTopsUpAPartlyAllocatedLine() throws Exception {
        // The screens another case left open are closed first.
        for (javax.swing.JInternalFrame f : onEdt(() -> Workbench.workArea == null ? new javax.swing.JInternalFrame[0]
                : Workbench.workArea.getAllFrames())) {
            // When no desktop has been opened yet, workArea is null and the loop runs over an
            // empty array.
            com.jalratro.econnect.ScreenFixture.close(f);
        }
        // cleanUp leaves the parameter at 'F', and unlike the first case this seed does not switch
        // it.
        cleanUp();
        // Same units, types, application and 5-piece line as the first case.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992381, 'T992381', 'T992381', 'A'), "
                + "(992382, 'T992382', 'T992382', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992381, 1, 'T992381'), (992382, 1, 'T992382')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992381, 1, 'VD'), (992382, 1, 'WH')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992381, 1, 'A')",
                "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (992381, 1, 'A')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES (992382, 1, 1, 'A', 'T')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED, QTY_DIGIT) VALUES "
                + "(992381, 'T992381', 'T992381', 'A', 'T', 0)",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, EDITION, DELETED) VALUES (992381, 'T992381', 992381, '#', 'F')",
                "INSERT INTO PSX_TYPE (PSX_TYPE, DESCRIPTION, RQD_CTRL, BXI_ENABLED, PSC_TYPE) VALUES ('T99238', 'T99238', 'SG', 'F', 'STD')",
                "INSERT INTO PUA_TYPE (PUA_TYPE, PSX_TYPE, DESCRIPTION, ACTIVE) VALUES ('T99238', 'T99238', 'T99238', 'T')",
                "INSERT INTO PUC_TYPE (PUC_TYPE, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) VALUES ('T99238', 'STD', 'D', 'F', 'T')",
                "INSERT INTO PSX (PSX_NUM, DOC_DATE, VENDER_ID, RCV_WAREH_ID, VENDEE_ID, TTL_QTY, TTL_VAL, PUA_GEN, VDE_INVD, "
                + "VDR_INVD, SLA_GEN, PROGRESS, PSX_TYPE, RQD_CTRL, BXI_ENABLED, EFFECTIVE, CANCELLED) VALUES ('T99238', "
                + "CURRENT_DATE, 992381, 992382, 1, 5, 50, 'T', 'T', 'F', 'F', 'CK', 'T99238', 'SG', 'F', 'T', 'F')",
                "INSERT INTO PUA (UNIT_ID, PUA_NUM, PSX_NUM, PUA_TYPE, SUSPENDED) VALUES (1, 'T99238', 'T99238', 'T99238', 'F')",
                "INSERT INTO PSX_DTL (PSX_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, VAL) VALUES "
                + "('T99238', 1, 992381, 5, 10, 1, 10, 50)");
        ServerFixture.start();
        assertNull(Workbench.login("SA", "Sa-12345"));
        onEdt(() -> {
            Workbench.openDesktop("MAIN");
            Workbench.launchFunction(PurchaseApplicationResolveFrame.class.getName(), null, null);
            return null;
        });
        PurchaseApplicationResolveFrame parent = frame(PurchaseApplicationResolveFrame.class);
        idle(parent, "worker");
        onEdt(() -> {
            ((javax.swing.Action) field(parent, "refreshAction")).actionPerformed(null);
            return null;
        });
        idle(parent, "worker");
        // The matching row is selected and allocate is fired in one event-thread task. Only one
        // row matches, since PUA_NUM T99238 is seeded once.
        onEdt(() -> {
            com.borland.dx.dataset.DataSet list = (com.borland.dx.dataset.DataSet) field(parent, "dataSet");
            for (int i = 0; i < list.getRowCount(); i++) {
                list.goToRow(i);
                if ("T99238".equals(list.getString("PUA_NUM"))) {
                    ((JTable) field(parent, "listTable")).setRowSelectionInterval(i, i);
                }
            }
            ((javax.swing.Action) field(parent, "allocateAction")).actionPerformed(null);
            return null;
        });
        PurchaseApplicationAllocatingFrame child = frame(PurchaseApplicationAllocatingFrame.class);
        Thread.sleep(1000);
        idle(child, "wireWorker");
        // Both data sets are fetched once here and read in later event-thread tasks: result for
        // its QTY, line for its ALLOC_QTY.
        com.borland.dx.dataset.DataSet result = (com.borland.dx.dataset.DataSet) field(child, "allocDataSet2");
        com.borland.dx.dataset.DataSet line = (com.borland.dx.dataset.DataSet) field(child, "allocDataSet");
        onEdt(() -> {
            ((javax.swing.Action) field(child, "destinationNewAction")).actionPerformed(null);
            // The quantity is typed into whatever data set detailTable shows, as a user would,
            // rather than into result directly; 2 of the line's 5 is posted on its first row.
            com.borland.dx.dataset.DataSet shown = ((com.borland.dbswing.JdbTable) field(child, "detailTable")).getDataSet();
            shown.first();
            shown.setBigDecimal("ALLOC_QTY", new java.math.BigDecimal(2));
            shown.post();
            return null;
        });
        // The posted 2 must already have reached result's QTY before Allocate All runs.
        assertEquals("2", onEdt(() -> result.getBigDecimal("QTY").stripTrailingZeros().toPlainString()));
        onEdt(() -> {
            ((javax.swing.Action) field(child, "allocateAllAction")).actionPerformed(null);
            return null;
        });
        assertNull(onEdt(() -> shownMessage()));
        // Expects 1 result row, not a second row for the 3 added. That row's QTY is 2 + 3 = 5, and
        // the line's ALLOC_QTY is likewise 5.
        assertEquals("1 5 5", onEdt(() -> {
            result.first();
            line.first();
            return result.getRowCount() + " " + result.getBigDecimal("QTY").stripTrailingZeros().toPlainString() + " "
                    + line.getBigDecimal("ALLOC_QTY").stripTrailingZeros().toPlainString();
        }));
        // Both screens are closed, child first, so the next case starts without them.
        com.jalratro.econnect.ScreenFixture.close(child);
        com.jalratro.econnect.ScreenFixture.close(parent);
    }
}
