/*
 * Drives the sales order screen end to end against a live desktop and database. A committed sales
 * contract for a test vendee is made through the server, and a new order on it is entered in the
 * screen and saved. The report action is then fired until a Jasper viewer or an error message
 * appears. The first page of the preview is flattened to its text fields, joined by '|', and
 * searched for the order number, product and amounts. Every row the test inserts or causes is
 * keyed to 992791 and removed in the finally block, with documents deleted before the rows they
 * refer to.
 */
package com.jalratro.crosslink.sales.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.types.Global;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.Test;

/**
 * A sales order saved in its screen prints through its report list (reports/SalesOrder.rpl, detail
 * set 1 from ReportBuilder.def): the preview shows the order's number and its line's product,
 * quantity and value.
 */
public class SalesOrderPrintTest {

    @Test
    public void previewShowsTheOrderAndItsLines() throws Exception {
        desktop();
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992791, 'T992791', 'T992791', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992791, 1, 'T992791', 'F')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (992791, 1, 'A')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (992791, 'T992791', 'Printed shirt', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (992791, 'T992791', 992791, 'F')");
        // Holds the found viewer; it stays null until the polling loop below sees a showing
        // JasperViewer.
        JasperViewer[] viewer = new JasperViewer[1];
        try {
            // The call commits rather than rolling back, because the screen opened afterwards must
            // read the contract from the database; the finally block deletes it. The contract is
            // added, confirmed and checked in that order, and each call must succeed. The value
            // handed back is element 1 of the server key, which the screen then takes as SLC_NUM.
            Object contract = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                    TxMode.COMMIT, () -> {
                SalesContractHome contracts = WaiterFactory.getWaiter(SalesContractHome.class);
                RecordSet[] slc = DocFixture.structure(contracts, 4);
                DocFixture.row(slc[0], "VENDEE_ID", 992791, "IMPL_BY_INS", "T", "MULTI_IMPL", "T");
                // The line values agree with each other: QTY 10 at FNL_PRICE 12 gives VAL 120, and
                // with TAX_RATE 0 the TAX is 0 and MKV equals VAL.
                DocFixture.row(slc[1], "LINE_NUM", 1, "PROD_ID", 992791, "QTY", 10, "FNL_PRICE", 12, "TAX_RATE", 0, "VAL", 120, "TAX", 0,
                        "MKV", 120);
                VariantHolder<Object> key = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, contracts.add(null, DocFixture.deltas(slc), key, null, m));
                DocFixture.ok(m, contracts.confirm(key.value, null, m));
                DocFixture.ok(m, contracts.check(key.value, null, m));
                return ((Object[]) key.value)[1];
            });
            SalesOrderFrame order = launch(SalesOrderFrame.class);
            Thread.sleep(1500);
            act(order, "newAction", 500);
            StorageDataSet slo = (StorageDataSet) field(order, "masterDataSet");
            // Data set writes run on the event thread, and invokeAndWait makes the contract number
            // land before the detail row is added.
            EventQueue.invokeAndWait(() -> slo.setString("SLC_NUM", contract.toString()));
            act(order, "detailNewAction", 500);
            StorageDataSet line = (StorageDataSet) field(order, "detailDataSet");
            // The line gets the product code and a quantity of 4, not the contract's 10, so the
            // report check below expects 4 × 12.00 = 48.00.
            EventQueue.invokeAndWait(() -> {
                line.setString("PROD_CODE", "T992791");
                line.setBigDecimal("QTY", BigDecimal.valueOf(4));
            });
            act(order, "saveAction", 500);
            // invokeLater, not invokeAndWait: a failing print shows its message in a modal dialog.
            EventQueue.invokeLater(() -> ((Action) field(order, "reportAction")).actionPerformed(null));
            // Polls every 100 ms for at most 100 rounds, about ten seconds, and stops as soon as a
            // viewer is showing or the fixture reports a shown message.
            for (int i = 0; i < 100 && viewer[0] == null && shownMessage() == null; i++) {
                Thread.sleep(100);
                viewer[0] = onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JasperViewer && w.isShowing()) {
                            return (JasperViewer) w;
                        }
                    }
                    return null;
                });
            }
            // A failed print leaves a message instead of a viewer; asserting it is null makes the
            // failure report that message's text.
            assertNull(shownMessage());
            // The print is read from the viewer's own fields, so the text checked is exactly what
            // the preview holds.
            JasperPrint print = ((JRViewerController) field(field(viewer[0], "viewer"), "viewerContext")).getJasperPrint();
            StringBuilder text = new StringBuilder();
            // Only page 0 is searched. Each text element is followed by '|', so the checks below
            // match whole adjacent fields, e.g. '|12.00|4|48.00|' for price, quantity and value in
            // that order.
            for (JRPrintElement e : print.getPages().get(0).getElements()) {
                if (e instanceof JRPrintText) {
                    text.append(((JRPrintText) e).getFullText()).append('|');
                }
            }
            // SLO_NUM is read from the master set after the save, and it must appear as a whole
            // field.
            assertTrue(text.toString(), text.indexOf("|" + slo.getString("SLO_NUM") + "|") >= 0
                    && text.indexOf("|T992791|Printed shirt|") >= 0 && text.indexOf("|12.00|4|48.00|") >= 0);
        } finally {
            // Cleanup runs on the event thread even when an assertion failed. It closes the order
            // frames, every JasperViewer and any showing dialog, such as a print error, so later
            // tests start with a clear desktop.
            EventQueue.invokeAndWait(() -> {
                for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                    if (f instanceof SalesOrderFrame) {
                        f.dispose();
                    }
                }
                for (Window w : Window.getWindows()) {
                    // By Java precedence this reads JasperViewer, or (JDialog and showing), so
                    // viewers are disposed whether or not they show.
                    if (w instanceof JasperViewer || w instanceof JDialog && w.isShowing()) {
                        w.dispose();
                    }
                }
            });
            // PSO numbers are found through the PSC rows of the test vendee. The statements then
            // delete orders, PSO details and PSO rows first, then delivery tasks and SLC before
            // PSC, and the fixture product, class, vendee and unit last.
            String pso = "SELECT PSO_NUM FROM PSO WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992791)";
            sql("DELETE FROM SLO WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM PSO_BXI WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM IN "
                    + "(SELECT SLC_NUM FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992791))",
                    "DELETE FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992791)",
                    "DELETE FROM PSC_DTL WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992791)",
                    "DELETE FROM PSC WHERE VENDEE_ID = 992791", "DELETE FROM PRODUCT WHERE PROD_ID = 992791",
                    "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992791", "DELETE FROM VENDEE WHERE VENDEE_ID = 992791",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992791", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992791");
        }
    }
}
