/*
 * Drives the return contract generator screen end to end against a running server fixture. It logs
 * in and opens the desktop once per JVM, then clears old T992501 rows and seeds a checked, fully
 * received contract through a committed server call. After that it launches the screen, sets the
 * header type, refreshes the source list, enters 2 on the seeded contract's row and runs generate,
 * then polls the database for the written return. Actions are posted to the event queue and the
 * test then waits on the screen's worker. The finally block disposes dialogs and the frame and
 * deletes the committed rows again.
 */
package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The internal return contract generator from the desktop: it stays open after loading, lists the
 * received lines of a checked internal contract (none returned yet), takes a quantity to return on
 * one and generates a return contract on that contract.
 */
public class InternalReturnContractGenerateFrameTest {

    @Test
    public void generatesAReturnOnAReceivedContract() throws Exception {
        ServerFixture.start();
        // The desktop is static, so login and openDesktop run only the first time in a JVM and
        // later tests reuse them. The assertion treats any non-null result from login as a
        // failure.
        if (Workbench.desktopFrame == null) {
            assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
            onEdt(() -> {
                Workbench.openDesktop("MAIN");
                return null;
            });
        }
        // contract() commits its rows, so rows left by an earlier run that stopped before its
        // finally block are removed before the same rows are inserted again.
        cleanUp();
        String ibc = contract();
        String module = InternalReturnContractGenerateFrame.class.getName();
        onEdt(() -> {
            Workbench.launchFunction(module, null, null);
            return null;
        });
        // The launched frame is found by scanning the work area for its class. If none is found
        // this yields null and the next call fails.
        JInternalFrame frame = onEdt(() -> {
            for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                if (f instanceof InternalReturnContractGenerateFrame) {
                    return f;
                }
            }
            return null;
        });
        // The screen loads through its worker, so the closed check only means something once that
        // worker is idle.
        idle(frame);
        assertFalse("closed after loading", frame.isClosed());
        try {
            onEdt(() -> {
                ((DataSet) field(frame, "headerData")).setString("IRC_TYPE", "T992501");
                return null;
            });
            run(frame, "sourceRefreshAction");
            DataSet source = (DataSet) field(frame, "sourceDataSet");
            onEdt(() -> {
                // The source list can hold other contracts, so the row is located by IBC_NUM. post
                // stores the quantity 2 in the DataSet before generate reads it.
                DataRow key = new DataRow(source, "IBC_NUM");
                key.setString("IBC_NUM", ibc);
                assertTrue(source.locate(key, 0));
                source.setBigDecimal("QTY", new BigDecimal(2));
                source.post();
                return null;
            });
            run(frame, "generateAction");
            // Polls up to 100 times at 100 ms, about 10 seconds, until a return row exists for the
            // contract. count gives 0 while there is none.
            for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM IRC WHERE IBC_NUM = '" + ibc + "'") == 0; i++) {
                Thread.sleep(100);
            }
            // TTL_QTY is read through count's getInt and must equal the 2 entered, out of the 5
            // received.
            assertEquals(2, count("SELECT TTL_QTY FROM IRC WHERE IRC_TYPE = 'T992501' AND IBC_NUM = '" + ibc + "'"));
        } finally {
            // Dialogs the screen left showing are disposed along with the frame so they do not
            // outlive the test.
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        w.dispose();
                    }
                }
                frame.dispose();
                return null;
            });
            cleanUp();
        }
    }

    /**
     * Details go before headers because the detail delete finds its rows through a subquery on the
     * header table. If the headers were deleted first, that subquery would match nothing. IRC is
     * cleared before IBC.
     */
    private static void cleanUp() throws Exception {
        try (Connection c = ServerFixture.connect(); Statement s = c.createStatement()) {
            for (String doc : new String[] {"IRC", "IBC"}) {
                s.execute("DELETE FROM " + doc + "_DTL WHERE UNIT_ID = 1 AND " + doc + "_NUM IN (SELECT " + doc
                        + "_NUM FROM " + doc + " WHERE UNIT_ID = 1 AND " + doc + "_TYPE = 'T992501')");
                s.execute("DELETE FROM " + doc + " WHERE UNIT_ID = 1 AND " + doc + "_TYPE = 'T992501'");
                s.execute("DELETE FROM " + doc + "_TYPE WHERE " + doc + "_TYPE = 'T992501'");
            }
            s.execute("DELETE FROM WAREH WHERE WAREH_ID IN (992501, 992502)");
            s.execute("DELETE FROM PRODUCT WHERE PROD_ID = 992501");
            s.execute("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992501");
        }
    }

    /** A checked internal contract of 5 pieces, all received (RCV_QTY), none returned; its number. */
    private static String contract() throws Exception {
        // Runs as SA in HQ with COMMIT so the screen, which uses its own connection, can see the
        // seeded contract.
        return (String) ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, "
                    + "ACTIVE) VALUES ('T992501', 'T', 'T', 'F', 0, 'F', 'T')",
                    "INSERT INTO IRC_TYPE (IRC_TYPE, DESCRIPTION, IBC_REQD, MULTI_IMPL, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, "
                    + "ACTIVE, DR_DIFF_JGD, PROD_CAT_ID) VALUES ('T992501', 'T992501', 'T', 'F', 'F', 0, 'F', 'T', 'F', '*')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (992501, 1), (992502, 1)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992501, 'T992501')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992501, 'T992501', 992501)");
            InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
            RecordSet[] ibc = DocFixture.structure(contracts, 4);
            DocFixture.row(ibc[0], "IBC_TYPE", "T992501", "DELIV_WAREH_ID", 992501, "RCV_WAREH_ID", 992502);
            DocFixture.row(ibc[1], "LINE_NUM", 1, "PROD_ID", 992501, "QTY", 5, "UNIT_PRICE", 10, "DISC_RATE", 1,
                    "FNL_PRICE", 10, "MK_UNIT_PRICE", 10, "TAX_RATE", 0, "VAL", 50);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(ibc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            // The key returned by add is an array whose second element is the contract number.
            Object num = ((Object[]) key.value)[1];
            // RCV_QTY is written directly as 5, so all 5 pieces count as received and are open to
            // return.
            Sql.update("UPDATE IBC_DTL SET RCV_QTY = 5 WHERE UNIT_ID = 1 AND IBC_NUM = :N", "N", num);
            return num;
        });
    }

    /** Presses the screen's action and waits for its worker. */
    private static void run(JInternalFrame frame, String action) throws Exception {
        Action a = (Action) field(frame, action);
        // invokeLater keeps the test thread from blocking on the action. The 200 ms sleep gives
        // the worker time to start, so idle does not see it before it begins.
        EventQueue.invokeLater(() -> a.actionPerformed(null));
        Thread.sleep(200);
        idle(frame);
    }

    private static void idle(JInternalFrame frame) throws Exception {
        WireWorker worker = (WireWorker) field(frame, "wireWorker");
        for (int i = 0; i < 400; i++) {
            // Idle is checked in two separate EDT round trips, so a worker that is briefly idle
            // between steps is not taken as finished. It gives up after 400 tries of 50 ms, about
            // 20 seconds.
            if (onEdt(() -> worker.isIdle()) && onEdt(() -> worker.isIdle())) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the worker did not finish");
    }

    private static int count(String query) throws Exception {
        try (Connection c = ServerFixture.connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
            // Returns the first column of the first row, or 0 when the query returns no row.
            return r.next() ? r.getInt(1) : 0;
        }
    }
}
