/*
 * Each test first builds a checked internal contract through the contract waiter. It then drives
 * the batch adjust screen on a desktop. It sets the all-products box, refreshes the source rows
 * and types new quantities into located rows. It then applies, executes and waits for the worker.
 * Finally it reads the quantities of the checked adjustment whose base is the original contract.
 * Rows are inserted by committed SQL and by a committed server call. cleanUp therefore runs both
 * before and after each test, deleting rows by their fixed ids and type. Any dialogs still showing
 * are disposed along with the frame.
 */
package com.jalratro.crosslink.internalbusiness.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.Test;

/**
 * Batch adjust of an internal contract from the desktop with two changed lines (10 to 7, 6 to 8):
 * Adjust puts each line's difference on its own result row, and Run with auto check makes a
 * checked adjustment of -3 and +2; in the all-products list, a line the contract holds and a
 * product it lacks adjusted together.
 */
public class InternalContractBatchAdjustFrameTest {

    @Test
    public void twoChangedLinesAreAdjusted() throws Exception {
        // 10 becomes 7 and 6 becomes 8, which gives -3 and +2 in PROD_ID order.
        adjust(false, new String[][] {{"T993701", "7"}, {"T993702", "8"}}, "-3 2");
    }

    /** All products: T993701 made 7 and T993703, which the contract lacks, 4: a checked adjustment of -3 and +4. */
    @Test
    public void allProductsAddsAProductTheContractLacks() throws Exception {
        // T993703 has no contract line, so its quantity goes from none to 4. In PROD_ID order the
        // expected result is -3 then +4.
        adjust(true, new String[][] {{"T993701", "7"}, {"T993703", "4"}}, "-3 4");
    }

    /** Opens the screen from the desktop over a checked contract, types the new quantities, adjusts and runs. */
    private static void adjust(boolean allProducts, String[][] changes, String expected) throws Exception {
        ScreenFixture.desktop();
        // Clearing first removes rows that an earlier failed run left behind; the inserts here are
        // committed.
        cleanUp();
        // The contract number is later matched as IBC_NUM in the source rows and as BASE_IBC_NUM
        // in the final query.
        String ibc = contract();
        InternalContractBatchAdjustFrame frame = ScreenFixture.launch(InternalContractBatchAdjustFrame.class);
        try {
            // Waits until the frame's wireWorker is idle before the check box is touched.
            idle(frame, "wireWorker");
            onEdt(() -> {
                ((JCheckBox) field(frame, "allProductCheckBox")).setSelected(allProducts);
                return null;
            });
            // The refresh comes after the box is set, so the source is loaded in the chosen mode.
            act(frame, "sourceRefreshAction", 200);
            idle(frame, "wireWorker");
            DataSet source = (DataSet) field(frame, "sourceDataSet");
            onEdt(() -> {
                // One DataRow over the two key columns is reused: IBC_NUM stays fixed and
                // PROD_CODE changes for each change.
                DataRow key = new DataRow(source, new String[] {"IBC_NUM", "PROD_CODE"});
                key.setString("IBC_NUM", ibc);
                for (String[] change : changes) {
                    key.setString("PROD_CODE", change[0]);
                    // The row must be found; otherwise the assertion names the product code that
                    // is missing.
                    assertTrue(change[0], source.locate(key, 32));
                    source.setBigDecimal("NEW_QTY", new BigDecimal(change[1]));
                    // post stores each edit in the data set before the next locate moves the
                    // cursor.
                    source.post();
                }
                return null;
            });
            // Apply, execute, then wait for the worker, so the adjustment is written before the
            // query reads it.
            act(frame, "sourceApplyAction", 0);
            act(frame, "executAction", 200);
            idle(frame, "wireWorker");
            // Only contracts in progress CK based on the original are read. Their line quantities
            // are cast to whole numbers and joined by spaces in PROD_ID order, which fixes the
            // order of the expected string.
            assertEquals(expected, value("SELECT GROUP_CONCAT(CAST(B.QTY AS SIGNED) ORDER BY B.PROD_ID SEPARATOR ' ') FROM IBC A INNER JOIN IBC_DTL B "
                    + "ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM) WHERE A.UNIT_ID = 1 AND A.BASE_IBC_NUM = '" + ibc
                    + "' AND A.PROGRESS = 'CK'"));
        } finally {
            onEdt(() -> {
                // Dialogs still showing after the run are disposed before the frame.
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

    private static void cleanUp() throws Exception {
        // Deletes lines before contract heads, and contracts before the type, warehouses, products
        // and class they refer to.
        sql("DELETE FROM IBC_DTL WHERE UNIT_ID = 1 AND IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE UNIT_ID = 1 "
                + "AND IBC_TYPE = 'T993701')",
                "DELETE FROM IBC WHERE UNIT_ID = 1 AND IBC_TYPE = 'T993701'",
                "DELETE FROM IBC_TYPE WHERE IBC_TYPE = 'T993701'",
                "DELETE FROM WAREH WHERE WAREH_ID IN (993701, 993702)",
                "DELETE FROM PRODUCT WHERE PROD_ID IN (993701, 993702, 993703)",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 993701");
    }

    /** A checked internal contract of two lines, 10 and 6 pieces at 10, the class's list price (a third product of the class it lacks); its number. */
    private static String contract() throws Exception {
        // This call is not marked for rollback, so the contract stays committed for the screen;
        // cleanUp deletes it.
        return (String) ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, "
                    + "ACTIVE) VALUES ('T993701', 'T', 'T', 'F', 0, 'F', 'T')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (993701, 1), (993702, 1)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, QTY_DIGIT, PROD_STATUS, SHARED, LST_PRICE) "
                    + "VALUES (993701, 'T993701', 0, 'A', 'T', 10)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (993701, 'T993701', 993701, 'F'), "
                    + "(993702, 'T993702', 993701, 'F'), (993703, 'T993703', 993701, 'F')");
            InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
            RecordSet[] ibc = DocFixture.structure(contracts, 4);
            DocFixture.row(ibc[0], "IBC_TYPE", "T993701", "DELIV_WAREH_ID", 993701, "RCV_WAREH_ID", 993702);
            for (int line = 1; line <= 2; line++) {
                int qty = line == 1 ? 10 : 6;
                DocFixture.row(ibc[1], "LINE_NUM", line, "PROD_ID", 993700 + line, "QTY", qty, "UNIT_PRICE", 10,
                        "DISC_RATE", 1, "FNL_PRICE", 10, "MK_UNIT_PRICE", 10, "TAX_RATE", 0, "VAL", qty * 10);
            }
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(ibc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            // Element 1 of the key is the contract number that the call returns.
            return ((Object[]) key.value)[1];
        });
    }
}
