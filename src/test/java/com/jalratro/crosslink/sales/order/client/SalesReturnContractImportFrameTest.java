/*
 * Runs the return-contract import across two domains. A server call under owner 992792 builds that
 * company and its link to the head office, adds and confirms a purchase return contract, commits,
 * and returns the contract's RTC number. The head office's import frame is then refreshed; it must
 * list exactly that contract and import the selected row, and the SRC it writes must carry the
 * same RTC number. Last, the made contract is shown in its dialog and its progress is checked. The
 * finally block deletes everything keyed to 992792, 992793 and 992794, including the documents the
 * import made.
 */
package com.jalratro.crosslink.sales.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.component;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * A second company's own domain (T992792) confirms a purchase return contract to the head office; from
 * the desktop the head office's import screen lists it, imports it as a sales return contract and shows
 * that contract.
 */
public class SalesReturnContractImportFrameTest {

    @Test
    public void buyersReturnContractIsImported() throws Exception {
        desktop();
        try {
            // The session's OWNER_ID is the new company, so the purchase return contract belongs
            // to it; COMMIT keeps the rows for the desktop screen that reads them afterwards.
            String rtc = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(992792)),
                    TxMode.COMMIT, () -> {
                // Owner rows run both ways: unit 1 is registered under owner 992792 and unit
                // 992792 under owner 1. Id 1 is also entered as a PARTNER and VENDER of owner
                // 992792. Warehouse 992793 belongs to the company and 992794 to owner 1.
                DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992792, 'T992792', 'T992792', 'A')",
                        "INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_STATUS, SA_ID) VALUES (992792, 'A', 1)",
                        "INSERT INTO COMPANY (COMPANY_ID) VALUES (992792)",
                        "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (1, 992792, 'T992792HQ'), "
                        + "(992792, 1, 'T992792')",
                        "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (1, 992792, 'A')",
                        "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (1, 992792, 'A')",
                        "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992793, 992792, 'A'), (992794, 1, 'A')",
                        "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992792, 'T992792')",
                        "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992792, 'T992792', 992792)");
                PurchaseReturnContractHome contracts = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
                RecordSet[] prc = DocFixture.structure(contracts, 4);
                // The contract names the company's warehouse 992793 as VDE_WAREH_ID and owner 1's
                // warehouse 992794 as VDR_WAREH_ID.
                DocFixture.row(prc[0], "VENDER_ID", 1, "VDE_WAREH_ID", 992793, "VDR_WAREH_ID", 992794);
                // 2 at 5 gives VAL 10; TAX 0 leaves MKV equal to VAL.
                DocFixture.row(prc[1], "LINE_NUM", 1, "PROD_ID", 992792, "QTY", 2, "UNIT_PRICE", 5, "FNL_PRICE", 5, "VAL", 10,
                        "TAX", 0, "MKV", 10);
                VariantHolder<Object> key = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, contracts.add(null, DocFixture.deltas(prc), key, null, m));
                DocFixture.ok(m, contracts.confirm(key.value, null, m));
                // Only this contract is written for unit 992792 here, so the single-value query
                // finds its RTC number.
                return Sql.string("SELECT RTC_NUM FROM PRC WHERE UNIT_ID = 992792");
            });
            JInternalFrame[] frame = {launch(SalesReturnContractImportFrame.class)};
            Thread.sleep(1500);
            // The refresh loads the candidates, and the sleep after it gives the load time to
            // finish before the set is read.
            act(frame[0], "refreshAction", 500);
            Thread.sleep(2000);
            StorageDataSet candidates = (StorageDataSet) field(frame[0], "candidateSet");
            // RTC_NUM is compared only when exactly one candidate is listed; otherwise the row
            // count becomes the failure text, e.g. '0 rows'.
            assertEquals(rtc, candidates.rowCount() == 1 ? candidates.getString("RTC_NUM") : candidates.rowCount() + " rows");
            // Row 0 is selected on the event thread before the import action runs.
            EventQueue.invokeAndWait(() -> ((JdbTable) field(frame[0], "candidateTable")).setRowSelectionInterval(0, 0));
            act(frame[0], "importAction", 500);
            Thread.sleep(2000);
            StorageDataSet result = (StorageDataSet) field(frame[0], "resultSet");
            assertEquals(1, result.rowCount());
            // The new SRC is read under unit 1 by the SRC_NUM that the result set reports, and it
            // must hold the same RTC number.
            assertEquals(rtc, value("SELECT RTC_NUM FROM SRC WHERE UNIT_ID = 1 AND SRC_NUM = '" + result.getString("SRC_NUM") + "'"));
            // Detail opens the made contract in a modal dialog over the import screen.
            Action show = (Action) field(frame[0], "showSlcAction");
            // invokeLater keeps the test thread free while the modal dialog holds the event
            // thread.
            EventQueue.invokeLater(() -> show.actionPerformed(new ActionEvent(frame[0], 0, "showSlcAction")));
            StorageDataSet shown = null;
            // Polls every 100 ms, at most 100 times, for a showing window that holds a
            // SalesReturnContractFrame whose master set has loaded its one row. That set is kept,
            // and the window is closed later on the event thread.
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    SalesReturnContractFrame f = w.isShowing() ? component(w, SalesReturnContractFrame.class) : null;
                    if (f != null && ((StorageDataSet) field(f, "masterDataSet")).rowCount() == 1) {
                        shown = (StorageDataSet) field(f, "masterDataSet");
                        EventQueue.invokeLater(w::dispose);
                    }
                }
            }
            // Gives the queued dispose time to run before the import frame itself is closed.
            Thread.sleep(500);
            EventQueue.invokeAndWait(() -> frame[0].dispose());
            // Number and PROGRESS are joined so that one assertion checks both, e.g. '<RTC number>
            // CN'.
            assertEquals(rtc + " CN", shown.getString("RTC_NUM") + " " + shown.getString("PROGRESS"));
        } finally {
            // Deletes by the test ids: delivery tasks of the company's purchase contracts, then
            // SRC and PRC, RTC lines before RTC, then product and class, warehouses, vender and
            // partner rows, owner rows in both directions, domain, company and unit.
            String rtcs = "SELECT RTC_NUM FROM RTC WHERE VENDEE_ID = 992792";
            sql("DELETE FROM WAREH_DELIV_TASK WHERE TASK_DOC_NUM IN (SELECT PRC_NUM FROM PRC WHERE UNIT_ID = 992792)",
                    "DELETE FROM SRC WHERE RTC_NUM IN (" + rtcs + ")", "DELETE FROM PRC WHERE RTC_NUM IN (" + rtcs + ")",
                    "DELETE FROM RTC_DTL WHERE RTC_NUM IN (" + rtcs + ")", "DELETE FROM RTC WHERE VENDEE_ID = 992792",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 992792", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992792",
                    "DELETE FROM WAREH WHERE WAREH_ID IN (992793, 992794)", "DELETE FROM VENDER WHERE OWNER_ID = 992792",
                    "DELETE FROM PARTNER WHERE OWNER_ID = 992792",
                    "DELETE FROM SYS_UNIT_OWNER WHERE OWNER_ID = 992792 OR UNIT_ID = 992792",
                    "DELETE FROM SYS_DOMAIN WHERE UNIT_ID = 992792", "DELETE FROM COMPANY WHERE COMPANY_ID = 992792", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992792");
        }
    }
}
