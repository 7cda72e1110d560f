/*
 * Screen tests of the sales contract batch adjust frame, each run through adjust. adjust opens the
 * desktop, clears leftovers, creates a checked three-line contract at unit price 10 through the
 * sales contract service, launches the frame and waits on its wireWorker. It then hands the steps
 * the frame, its sourceDataSet and the contract number. Steps list the lines with
 * sourceRefreshAction, locate a line by contract number and product code, set NEW_QTY and post,
 * then apply and execute. Results are read back by SQL from the contract, DMD and WAREH_DELIV_TASK
 * tables, or from the sales contract frame. All seeded rows hang off vendee 994101 and products
 * 994101 to 994104.
 */
package com.jalratro.crosslink.sales.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dbswing.DBTableModel;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Batch adjust of a checked sales contract of three lines (6, 4, 10) from the desktop: a new
 * quantity typed with more decimals than the product class allows is rounded to its QTY_DIGIT, in
 * the plain and the all-products list; Adjust to (4, 5, 10) and Run with auto check make a checked
 * adjustment of -2 and +1 whose changes go into the demand and the delivery task of the contract it
 * adjusts (4, 5, 10; 19), and leave them again when the adjustment is unchecked; in the
 * all-products list, a line the contract holds and a product it lacks adjusted together make a
 * checked adjustment of both; an adjustment gets no delivery task of its own, and shows its base on
 * the sales contract screen; a replace with no colour given keeps each line's own colour.
 */
public class SalesContractBatchAdjustFrameTest {

    /**
     * Demand quantities of unit 1 for the three contract products, joined by spaces in product
     * order, such as "6 4 10"; since the query already has a WHERE, tests can append " AND ..." to
     * narrow it to one document.
     */
    private static final String DMD = "SELECT GROUP_CONCAT(CAST(DMD_QTY AS SIGNED) ORDER BY PROD_ID SEPARATOR ' ') FROM DMD "
            + "WHERE UNIT_ID = 1 AND PROD_ID BETWEEN 994101 AND 994103";

    @Test
    public void typedQuantityIsRounded() throws Exception {
        adjust((frame, source, slc) -> {
            // The same check runs first on the plain list and then on the all-products list, with
            // checkBox set before each listing.
            for (boolean allProducts : new boolean[] {false, true}) {
                onEdt(() -> {
                    ((JCheckBox) field(frame, "checkBox")).setSelected(allProducts);
                    return null;
                });
                list(frame);
                assertEquals("4", onEdt(() -> {
                    locate(source, slc, "T994101");
                    // The class has QTY_DIGIT 0, so 4.4 is expected to read back as 4 right after
                    // the set, before any post.
                    source.setBigDecimal("NEW_QTY", new BigDecimal("4.4"));
                    // toPlainString must give exactly "4", so a rounded value that kept a decimal
                    // place, such as 4.0, would not match.
                    return source.getBigDecimal("NEW_QTY").toPlainString();
                }));
            }
        });
    }

    @Test
    public void decreaseLowersTheDemandOfItsBase() throws Exception {
        adjust((frame, source, slc) -> {
            list(frame);
            onEdt(() -> {
                // T994101 goes from 6 to 4 (-2) and T994102 from 4 to 5 (+1); T994103 stays at 10.
                for (String[] change : new String[][] {{"T994101", "4"}, {"T994102", "5"}}) {
                    locate(source, slc, change[0]);
                    source.setBigDecimal("NEW_QTY", new BigDecimal(change[1]));
                    // post completes each edit before the next locate moves the cursor to another
                    // line.
                    source.post();
                }
                return null;
            });
            act(frame, "sourceApplyAction", 0);
            act(frame, "executAction", 200);
            // The database is queried only after wireWorker has gone idle.
            idle(frame, "wireWorker");
            // The adjustment is the unit 1 contract whose PSC is checked (PROGRESS 'CK') and whose
            // BASE_PSC_NUM is the base contract's PSC.
            String adj = value("SELECT A.SLC_NUM FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = 1 "
                    + "AND B.PROGRESS = 'CK' AND B.BASE_PSC_NUM = (SELECT PSC_NUM FROM SLC WHERE UNIT_ID = 1 AND SLC_NUM = '" + slc + "')");
            // The adjustment's lines hold only the differences, -2 and +1, in product order; the
            // unchanged line is absent.
            assertEquals("-2 1", value("SELECT GROUP_CONCAT(CAST(B.QTY AS SIGNED) ORDER BY B.PROD_ID SEPARATOR ' ') FROM SLC A "
                    + "INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = 1 AND A.SLC_NUM = '" + adj + "'"));
            // The demand kept under the base contract's number now shows the adjusted quantities.
            assertEquals("4 5 10", value(DMD + " AND DMD_DOC_NUM = '" + slc + "'"));
            String task = "SELECT CAST(TTL_QTY AS SIGNED) FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM = '" + slc + "'";
            // With no document filter the demand is still "4 5 10", so no separate demand rows
            // exist for these products, and the base's delivery task totals 4 + 5 + 10 = 19.
            assertEquals("4 5 10 / 19", value(DMD) + " / " + value(task));
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                VariantHolder<String> m = new VariantHolder<String>();
                // uncheck is called on the adjustment directly through the service, with a key of
                // the HQ owner and the adjustment's number.
                DocFixture.ok(m, WaiterFactory.getWaiter(SalesContractHome.class).uncheck(new Object[] {Global.HQ_ID, adj}, null, m));
                return null;
            });
            // Unchecking takes the changes out again: demand goes back to 6 4 10 and the task to 6
            // + 4 + 10 = 20.
            assertEquals("6 4 10 / 20", value(DMD) + " / " + value(task));
        });
    }

    /** T994101 made 8 and Run: the contract adjusted keeps its delivery task, now of 22, and the adjustment gets none of its own. */
    @Test
    public void adjustmentHasNoDeliveryTaskOfItsOwn() throws Exception {
        adjust((frame, source, slc) -> {
            list(frame);
            onEdt(() -> {
                locate(source, slc, "T994101");
                // Raising T994101 from 6 to 8 lifts the base's total from 20 to 22.
                source.setBigDecimal("NEW_QTY", new BigDecimal(8));
                source.post();
                return null;
            });
            act(frame, "sourceApplyAction", 0);
            act(frame, "executAction", 200);
            idle(frame, "wireWorker");
            // The PSC with a BASE_PSC_NUM is the adjustment and must be CK; the task list covers
            // every contract of vendee 994101, shows the base's number as "base", and would gain a
            // second entry if the adjustment had a task of its own.
            assertEquals("CK base:22", value("SELECT PROGRESS FROM PSC WHERE VENDEE_ID = 994101 AND BASE_PSC_NUM IS NOT NULL") + " "
                    + value("SELECT GROUP_CONCAT(IF(TASK_DOC_NUM = '" + slc + "', 'base', TASK_DOC_NUM), ':', CAST(TTL_QTY AS SIGNED)) FROM WAREH_DELIV_TASK WHERE "
                    + "TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM IN (SELECT SLC_NUM FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC "
                    + "WHERE VENDEE_ID = 994101))"));
        });
    }

    /** All products: T994101 made 5 and T994104, which the contract lacks, 3: a checked adjustment of -1 and +3 at 10. */
    @Test
    public void allProductsAddsAProductTheContractLacks() throws Exception {
        adjust((frame, source, slc) -> {
            // With checkBox selected the list offers every product of the class, so T994104, which
            // the contract lacks, can still be located under the contract number.
            onEdt(() -> {
                ((JCheckBox) field(frame, "checkBox")).setSelected(true);
                return null;
            });
            list(frame);
            onEdt(() -> {
                // T994101 from 6 to 5 is -1, and T994104 from none to 3 is +3.
                for (String[] change : new String[][] {{"T994101", "5"}, {"T994104", "3"}}) {
                    locate(source, slc, change[0]);
                    source.setBigDecimal("NEW_QTY", new BigDecimal(change[1]));
                    source.post();
                }
                return null;
            });
            act(frame, "sourceApplyAction", 0);
            act(frame, "executAction", 200);
            idle(frame, "wireWorker");
            // Each line's value is its quantity times the unit price of 10, giving -1/-10 and 3/30
            // in product order.
            assertEquals("-1/-10 3/30", value("SELECT GROUP_CONCAT(CAST(C.QTY AS SIGNED), '/', CAST(C.VAL AS SIGNED) ORDER BY C.PROD_ID "
                    + "SEPARATOR ' ') FROM SLC A "
                    + "INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM) WHERE A.UNIT_ID = 1 "
                    + "AND B.PROGRESS = 'CK' AND B.BASE_PSC_NUM = (SELECT PSC_NUM FROM SLC WHERE UNIT_ID = 1 AND SLC_NUM = '" + slc + "')"));
        });
    }

    /** T994101 made 8 and Run; on the sales contract screen, Adjust and Adjust History are on for the contract, off for its adjustment. */
    @Test
    public void adjustmentOffersNoAdjust() throws Exception {
        adjust((frame, source, slc) -> {
            list(frame);
            onEdt(() -> {
                locate(source, slc, "T994101");
                source.setBigDecimal("NEW_QTY", new BigDecimal(8));
                source.post();
                return null;
            });
            act(frame, "sourceApplyAction", 0);
            act(frame, "executAction", 200);
            idle(frame, "wireWorker");
            // The adjustment is the contract whose PSC has a BASE_PSC_NUM; cleanUp left vendee
            // 994101 with only the base before this run.
            String adj = value("SELECT SLC_NUM FROM SLC WHERE PSC_NUM = (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994101 "
                    + "AND BASE_PSC_NUM IS NOT NULL)");
            SalesContractFrame contracts = ScreenFixture.launch(SalesContractFrame.class);
            try {
                ScreenFixture.waitIdle(contracts);
                // waitIdle runs before and after the refresh, so the list is complete before any
                // row is located.
                act(contracts, "refreshAction", 300);
                ScreenFixture.waitIdle(contracts);
                StringBuilder on = new StringBuilder();
                // The base and then the adjustment; each entry first confirms that the current row
                // is that contract, then records whether the two actions are enabled.
                for (String num : new String[] {slc, adj}) {
                    onEdt(() -> {
                        DataSet master = (DataSet) field(contracts, "masterDataSet");
                        DataRow key = new DataRow(master, "SLC_NUM");
                        key.setString("SLC_NUM", num);
                        return master.locate(key, 32);
                    });
                    ScreenFixture.waitIdle(contracts);
                    // Each entry reads "matched adjust history, ", so the base must give true true
                    // true and the adjustment true false false.
                    on.append(onEdt(() -> ((DataSet) field(contracts, "masterDataSet")).getString("SLC_NUM").equals(num) + " "
                            + ((Action) field(contracts, "adjustAction")).isEnabled() + " "
                            + ((Action) field(contracts, "adjustHistoryAction")).isEnabled() + ", "));
                }
                assertEquals("true true true, true false false, ", on.toString());
            } finally {
                ScreenFixture.close(contracts);
            }
        });
    }

    /**
     * T994101 made 8 and Run without auto check; on the sales contract screen the adjustment shows its base, a
     * double-click on a price cell of its line edits nothing (as on one made by Adjust), and a new line of T994103
     * is priced 10 from the base.
     */
    @Test
    public void adjustmentShowsItsBaseOnTheContractScreen() throws Exception {
        adjust((frame, source, slc) -> {
            onEdt(() -> {
                ((JCheckBox) field(frame, "enabledCheckBox")).setSelected(false);
                return null;
            });
            list(frame);
            onEdt(() -> {
                locate(source, slc, "T994101");
                source.setBigDecimal("NEW_QTY", new BigDecimal(8));
                source.post();
                return null;
            });
            act(frame, "sourceApplyAction", 0);
            act(frame, "executAction", 200);
            idle(frame, "wireWorker");
            String adj = value("SELECT SLC_NUM FROM SLC WHERE PSC_NUM = (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994101 "
                    + "AND BASE_PSC_NUM IS NOT NULL)");
            SalesContractFrame contracts = ScreenFixture.launch(SalesContractFrame.class);
            try {
                ScreenFixture.waitIdle(contracts);
                act(contracts, "refreshAction", 300);
                ScreenFixture.waitIdle(contracts);
                onEdt(() -> {
                    DataSet master = (DataSet) field(contracts, "masterDataSet");
                    DataRow key = new DataRow(master, "SLC_NUM");
                    key.setString("SLC_NUM", adj);
                    return master.locate(key, 32);
                });
                ScreenFixture.waitIdle(contracts);
                // For the adjustment, codeField is expected to show the base contract's number,
                // and the double-click is expected not to start an edit.
                assertEquals(slc + " false", onEdt(() -> {
                    JTable table = (JTable) field(contracts, "detailTable");
                    int col = 0;
                    // Finds the model index of UNIT_PRICE by name and then converts it to a view
                    // index, because the view's column order can differ from the model's; if no
                    // such column exists, the loop runs past the end and throws.
                    while (!((DBTableModel) table.getModel()).getColumn(col).getColumnName().equals("UNIT_PRICE")) {
                        col++;
                    }
                    // A MOUSE_PRESSED event with click count 2 stands in for the double-click, and
                    // editCellAt returns false when no editor starts.
                    boolean edited = table.editCellAt(0, table.convertColumnIndexToView(col),
                            new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 2, false));
                    return ((JTextField) field(contracts, "codeField")).getText() + " " + edited;
                }));
                // A new detail line on the adjustment for T994103, which the base holds at 10.
                act(contracts, "detailNewAction", 300);
                assertEquals("10", onEdt(() -> {
                    DataSet detail = (DataSet) field(contracts, "detailDataSet");
                    detail.setString("PROD_CODE", "T994103");
                    // stripTrailingZeros turns a price such as 10.00 into 1E+1, which
                    // toPlainString writes back as "10".
                    return detail.getBigDecimal("UNIT_PRICE").stripTrailingZeros().toPlainString();
                }));
            } finally {
                ScreenFixture.close(contracts);
            }
        });
    }

    /** Lines of three colours replaced by their own class with no colour given: each line keeps its own product (6 4 10). */
    @Test
    public void replaceWithoutColourKeepsEachLinesColour() throws Exception {
        adjust((frame, source, slc) -> {
            // The class becomes multi-colour, and each product's COLOR_ID is set to its PROD_ID,
            // so the three lines differ in colour.
            sql("UPDATE PROD_CLS SET MULTI_COLOR = 'T', MULTI_SPEC = 'F', MULTI_EDITION = 'F' WHERE PROD_CLS_ID = 994101",
                    "UPDATE PRODUCT SET COLOR_ID = PROD_ID WHERE PROD_ID BETWEEN 994101 AND 994104");
            list(frame);
            onEdt(() -> {
                ((DataSet) field(frame, "replaceDataSet")).setString("PROD_CLS_CODE", "T994101");
                return null;
            });
            act(frame, "sourceReplaceAction", 200);
            idle(frame, "wireWorker");
            // Each line must still be found under its own product code and still hold its
            // quantity, 6, 4 and 10.
            assertEquals("6 4 10", onEdt(() -> {
                StringBuilder qty = new StringBuilder();
                for (String prodCode : new String[] {"T994101", "T994102", "T994103"}) {
                    locate(source, slc, prodCode);
                    qty.append(qty.length() > 0 ? " " : "").append(source.getBigDecimal("NEW_QTY").intValue());
                }
                return qty.toString();
            }));
        });
    }

    /**
     * The body each test hands to adjust; if it throws, adjust's finally still disposes the
     * windows and cleans up.
     */
    private interface Steps {
        void run(SalesContractBatchAdjustFrame frame, DataSet source, String slc) throws Exception;
    }

    /** Runs steps on the screen opened from the desktop over a checked contract of three lines; cleans up. */
    private static void adjust(Steps steps) throws Exception {
        ScreenFixture.desktop();
        // Removes rows that an earlier failed run may have left, so contract can insert the same
        // ids again.
        cleanUp();
        SalesContractBatchAdjustFrame[] frame = new SalesContractBatchAdjustFrame[1];
        try {
            String slc = contract();
            frame[0] = ScreenFixture.launch(SalesContractBatchAdjustFrame.class);
            // Steps start only once the frame's wireWorker is idle after launch.
            idle(frame[0], "wireWorker");
            steps.run(frame[0], (DataSet) field(frame[0], "sourceDataSet"), slc);
        } finally {
            onEdt(() -> {
                // Any dialog still showing, such as one left open by a step, is disposed along
                // with the frame.
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        w.dispose();
                    }
                }
                if (frame[0] != null) {
                    frame[0].dispose();
                }
                return null;
            });
            // Runs after the windows are gone, whether the steps passed or not.
            cleanUp();
        }
    }

    private static void list(SalesContractBatchAdjustFrame frame) throws Exception {
        act(frame, "sourceRefreshAction", 200);
        idle(frame, "wireWorker");
        // A further fixed 200 ms pause after the worker goes idle, before the list is read.
        Thread.sleep(200);
    }

    private static void locate(DataSet source, String slc, String prodCode) {
        // The two-column key finds a product only within the given contract.
        DataRow key = new DataRow(source, new String[] {"SLC_NUM", "PROD_CODE"});
        key.setString("SLC_NUM", slc);
        key.setString("PROD_CODE", prodCode);
        // The product code becomes the failure message when no row matches.
        assertTrue(prodCode, source.locate(key, 32));
    }

    private static void cleanUp() throws Exception {
        String psc = "(SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 994101)";
        // Deletes run in reference order: demand props and delivery tasks, found through the
        // contract numbers, go first, then SLC, PSC_DTL and PSC, then the vendee, delivery mode,
        // warehouses, products and class; the PSC subquery needs the PSC rows to exist until they
        // are deleted.
        sql("DELETE FROM DMD_PROP WHERE UNIT_ID = 1 AND DMD_DOC_TYPE = 'SLC' AND DMD_DOC_NUM IN (SELECT SLC_NUM FROM SLC "
                + "WHERE PSC_NUM IN " + psc + ")",
                "DELETE FROM DMD WHERE PROD_ID BETWEEN 994101 AND 994104",
                "DELETE FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM IN (SELECT SLC_NUM FROM SLC "
                + "WHERE PSC_NUM IN " + psc + ")",
                "DELETE FROM SLC WHERE PSC_NUM IN " + psc, "DELETE FROM PSC_DTL WHERE PSC_NUM IN " + psc,
                "DELETE FROM PSC WHERE VENDEE_ID = 994101",
                "DELETE FROM VENDEE WHERE VENDEE_ID = 994101", "DELETE FROM WAREH_DMODE WHERE WAREH_ID = 994101",
                "DELETE FROM WAREH WHERE WAREH_ID IN (994101, 994102)",
                "DELETE FROM PRODUCT WHERE PROD_ID BETWEEN 994101 AND 994104", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994101");
    }

    /** A checked sales contract of three lines, 6, 4 and 10 pieces at 10 (a fourth product of the class it lacks); its number. */
    private static String contract() throws Exception {
        // Runs in a committed session of the SA user and HQ owner, so the contract stays in the
        // database for the screen to read.
        return (String) ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                TxMode.COMMIT, () -> {
            // Warehouse 994101 under owner 1, with a SELL delivery mode, becomes VDR_WAREH_ID, and
            // 994102 under owner 994101 becomes VDE_WAREH_ID; QTY_DIGIT 0 on the class is what the
            // rounding test relies on.
            DocFixture.sql("INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (994101, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (994101, 1), (994102, 994101)",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (994101, 'SELL', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, QTY_DIGIT, PROD_STATUS, SHARED) VALUES (994101, 'T994101', 0, 'A', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (994101, 'T994101', 994101, 'F'), "
                    + "(994102, 'T994102', 994101, 'F'), (994103, 'T994103', 994101, 'F'), (994104, 'T994104', 994101, 'F')");
            SalesContractHome contracts = WaiterFactory.getWaiter(SalesContractHome.class);
            // structure gives the contract's 4 record sets; slc[0] takes the single header row,
            // slc[1] the lines, and the other two stay empty.
            RecordSet[] slc = DocFixture.structure(contracts, 4);
            DocFixture.row(slc[0], "SLC_TYPE", "STD", "VENDEE_ID", 994101, "VDR_WAREH_ID", 994101, "VDE_WAREH_ID", 994102);
            int[] qty = {6, 4, 10};
            for (int line = 1; line <= 3; line++) {
                // Product ids are 994100 + line, so 994101 to 994103; VAL and MKV are the quantity
                // times 10, giving 60, 40 and 100.
                DocFixture.row(slc[1], "LINE_NUM", line, "PROD_ID", 994100 + line, "QTY", qty[line - 1], "UNIT_PRICE", 10,
                        "DISC_RATE", 1, "FNL_PRICE", 10, "MK_UNIT_PRICE", 10, "TAX_RATE", 0, "VAL", qty[line - 1] * 10,
                        "TAX", 0, "MKV", qty[line - 1] * 10);
            }
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // add writes the new key into key; the contract is then confirmed and checked with
            // that key, and each result goes through DocFixture.ok with m.
            DocFixture.ok(m, contracts.add(null, DocFixture.deltas(slc), key, null, m));
            DocFixture.ok(m, contracts.confirm(key.value, null, m));
            DocFixture.ok(m, contracts.check(key.value, null, m));
            // The second element of the key array is the contract number, matching the {owner,
            // number} key that uncheck is given.
            return ((Object[]) key.value)[1];
        });
    }
}
