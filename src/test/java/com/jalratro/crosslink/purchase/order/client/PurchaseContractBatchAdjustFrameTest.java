/*
 * Tests the batch adjust screen on the contract that PurchaseContractGenerateFrameTest.generate
 * makes for vendor 993711. Each case goes through adjust. adjust generates the contract, adds a
 * third product of the same class, opens the screen and refreshes its source list. It then types
 * new quantities on rows found by the contract's PUC number and product code, applies them, and
 * passes the screen to a Check. The Check runs further actions and compares rows read with value
 * against strings built from counts and quantities. Whatever the Check does, adjust's finally
 * disposes the dialogs and the screen, then calls the generate test's cleanUp with the parameter
 * value it saved.
 */
package com.jalratro.crosslink.purchase.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceivingTaskFrame;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.Test;

/**
 * Batch adjust from the desktop of the contract Purchase Contract Generate makes (lines 3 and 5,
 * no market price, class QTY_DIGIT 0): Apply puts each line's difference on a result row, rounded
 * to the class's digits, and Run with auto check makes a checked adjustment contract; in the
 * all-products list, a line the contract holds and a product it lacks adjusted together; a line
 * decreased, and the receiving task of a contract adjusted up.
 */
public class PurchaseContractBatchAdjustFrameTest {

    /** Lines 3 and 5 made 4 and 7: a checked contract of +1 and +2, without market value. */
    @Test
    public void generatedContractIsAdjustedAndChecked() throws Exception {
        // Differences are 4 - 3 = +1 and 7 - 5 = +2. The query keeps only the contract with a
        // BASE_PSC_NUM and lines with no MKV, and joins its progress with the line quantities in
        // product order, giving 'CK 1 2'.
        adjust("4", "7", frame -> {
            act(frame, "executAction", 200);
            idle(frame, "wireWorker");
            assertEquals("CK 1 2", value("SELECT CONCAT(A.PROGRESS, ' ', GROUP_CONCAT(CAST(B.QTY AS SIGNED) ORDER BY B.PROD_ID "
                    + "SEPARATOR ' ')) FROM PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.VENDER_ID = 993711 "
                    + "AND A.BASE_PSC_NUM IS NOT NULL AND B.MKV IS NULL GROUP BY A.PSC_NUM"));
        });
    }

    /** 3 made 3.6 (the class has no decimals): the result row shows +1. */
    @Test
    public void typedQuantityIsRoundedToTheClass() throws Exception {
        // With QTY_DIGIT 0, 3.6 becomes 4, a difference of +1; 5 left as 5 gives no difference.
        // result therefore holds one row of 1: '1 1'.
        adjust("3.6", "5", frame -> assertEquals("1 1", onEdt(() -> {
            DataSet result = (DataSet) field(frame, "resultDataSet");
            return result.getRowCount() + " " + result.getBigDecimal("QTY").stripTrailingZeros().toPlainString();
        })));
    }

    /** All products: T993711 made 4 and T993713, which the contract lacks, 2: a checked contract of +1 and +2. */
    @Test
    public void allProductsAddsAProductTheContractLacks() throws Exception {
        // adjust asserts that each product code is found, so with allProducts set T993713 must be
        // listed under the contract's PUC number. The contract's 3 of T993711 made 4 gives +1, and
        // T993713's 0 made 2 gives +2.
        adjust(new String[][] {{"T993711", "4"}, {"T993713", "2"}}, true, frame -> {
            act(frame, "executAction", 200);
            idle(frame, "wireWorker");
            assertEquals("CK 993711:1 993713:2", value("SELECT CONCAT(A.PROGRESS, ' ', GROUP_CONCAT(B.PROD_ID, ':', CAST(B.QTY AS SIGNED) "
                    + "ORDER BY B.PROD_ID SEPARATOR ' ')) FROM PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) "
                    + "WHERE A.VENDER_ID = 993711 AND A.BASE_PSC_NUM IS NOT NULL GROUP BY A.PSC_NUM"));
        });
    }

    /**
     * 5 made 3 with nothing ordered: Run makes a checked contract of -2; the source list reads 3, the contract's
     * supply 3 and its receiving task 6, and unchecked, the adjustment gives the 2 back (5 again, the task 8).
     */
    @Test
    public void decreasedLineIsRunAndChecked() throws Exception {
        // The first line's 3 stays 3 and the second's 5 is made 3, so only -2 is adjusted.
        adjust("3", "3", frame -> {
            act(frame, "executAction", 200);
            idle(frame, "wireWorker");
            // base is the original contract's PUC (no BASE_PSC_NUM) and adjusting is the
            // adjustment's. Each inner subquery compares with =, so each must match exactly one
            // contract.
            String base = "SELECT PUC_NUM FROM PUC WHERE PSC_NUM = (SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711 AND BASE_PSC_NUM IS NULL)";
            String adjusting = "SELECT PUC_NUM FROM PUC WHERE PSC_NUM = (SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711 AND BASE_PSC_NUM IS NOT NULL)";
            // supply and task are both read on base. After the run, supply reads 3 and 5 - 2 = 3,
            // and the task reads 3 + 3 = 6.
            String supply = "SELECT GROUP_CONCAT(CAST(SUP_QTY AS SIGNED) ORDER BY PROD_ID SEPARATOR ' ') FROM SUP WHERE UNIT_ID = 1 "
                    + "AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + base + ")";
            String task = "SELECT CAST(TTL_QTY AS SIGNED) FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM IN (" + base + ")";
            // The try keeps the deletes below running when an assertion fails.
            try {
                assertEquals("CK", value("SELECT PROGRESS FROM PSC WHERE VENDER_ID = 993711 AND BASE_PSC_NUM IS NOT NULL"));
                // The source is refreshed here so that it shows quantities after the run.
                act(frame, "sourceRefreshAction", 200);
                idle(frame, "wireWorker");
                String puc = value(base);
                // The base contract's T993712 row now reads 5 - 2 = 3.
                assertEquals("3", onEdt(() -> {
                    DataSet source = (DataSet) field(frame, "sourceDataSet");
                    DataRow key = new DataRow(source, new String[] {"PUC_NUM", "PROD_CODE"});
                    key.setString("PUC_NUM", puc);
                    key.setString("PROD_CODE", "T993712");
                    assertTrue(source.locate(key, 32));
                    return source.getBigDecimal("QTY").stripTrailingZeros().toPlainString();
                }));
                assertEquals("3 3 / 6", value(supply) + " / " + value(task));
                VariantHolder<String> message = new VariantHolder<String>();
                // Unchecks the adjustment through an RMI stub of PurchaseContract on the current
                // session, passing BigDecimal.ONE and the adjustment's PUC number. message carries
                // the text reported when the call returns false.
                boolean unchecked = ((PurchaseContract) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                        .newStub(PurchaseContract.class)).uncheck(new Object[] {BigDecimal.ONE, value(adjusting)}, null, message);
                assertTrue(message.value, unchecked);
                // After uncheck, the base lines read 3 and 5 again, the supply reads 3 and 5, and
                // the task reads 3 + 5 = 8.
                assertEquals("3 5 / 3 5 / 8", value("SELECT GROUP_CONCAT(CAST(QTY AS SIGNED) ORDER BY PROD_ID SEPARATOR ' ') FROM PSC_DTL "
                        + "WHERE PSC_NUM = (SELECT PSC_NUM FROM PUC WHERE PUC_NUM IN (" + base + "))") + " / " + value(supply) + " / " + value(task));
            } finally {
                // Removes the supply and task rows in this check's finally, before adjust's own
                // finally runs cleanUp.
                sql("DELETE FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (SELECT PUC_NUM FROM PUC WHERE PSC_NUM "
                        + "IN (SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711))", "DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' "
                        + "AND TASK_DOC_NUM IN (" + base + ")");
            }
        });
    }

    /**
     * 3 and 5 made 4 and 7: the contract now holds 11, and the Goods Receiving Task screen lists its task alone, of
     * 11; the adjustment has no receiving task of its own.
     */
    @Test
    public void increasedContractIsReceivedByItsOwnTaskOnly() throws Exception {
        // 4 + 7 = 11 is expected both as the base task's total and as the base PSC's TTL_QTY.
        adjust("4", "7", frame -> {
            act(frame, "executAction", 200);
            idle(frame, "wireWorker");
            // Every PUC number of the vendor, base and adjustment alike.
            String pucs = "SELECT PUC_NUM FROM PUC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711)";
            // The receiving task screen is launched while the batch adjust screen is still open.
            GoodsReceivingTaskFrame tasks = ScreenFixture.launch(GoodsReceivingTaskFrame.class);
            try {
                waitIdle(tasks);
                act(tasks, "refreshAction", 200);
                waitIdle(tasks);
                String base = value("SELECT A.PUC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.VENDER_ID = 993711 "
                        + "AND B.BASE_PSC_NUM IS NULL");
                // Commas wrap both the list and each number tested below, so contains matches
                // whole numbers only, never one number inside another.
                String held = "," + value("SELECT GROUP_CONCAT(PUC_NUM) FROM (" + pucs + ") A") + ",";
                String listed = onEdt(() -> {
                    DataSet list = (DataSet) field(tasks, "dataSet");
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < list.getRowCount(); i++) {
                        list.goToRow(i);
                        // Only PUC tasks of this vendor's contracts are written. The base task is
                        // labelled 'base' and any other under its own number, so a task of the
                        // adjustment would add text and fail the expected 'base 11'.
                        if (list.getString("TASK_DOC_TYPE").equals("PUC") && held.contains("," + list.getString("TASK_DOC_NUM") + ",")) {
                            b.append(list.getString("TASK_DOC_NUM").equals(base) ? "base" : list.getString("TASK_DOC_NUM"))
                                    .append(" ").append(list.getBigDecimal("TTL_QTY").stripTrailingZeros().toPlainString());
                        }
                    }
                    return b.toString();
                });
                assertEquals("base 11 11", listed + " " + value("SELECT CAST(TTL_QTY AS SIGNED) FROM PSC WHERE VENDER_ID = 993711 "
                        + "AND BASE_PSC_NUM IS NULL"));
            } finally {
                // Closes the screen even on failure, then removes the tasks and supply of every
                // contract of the vendor.
                ScreenFixture.close(tasks);
                sql("DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM IN (" + pucs + ")",
                        "DELETE FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + pucs + ")");
            }
        });
    }

    /**
     * What a case does with the screen after its quantities are applied. It may throw, so a check
     * can call the fixture, the server and the database directly.
     */
    interface Check {
        void on(PurchaseContractBatchAdjustFrame frame) throws Exception;
    }

    /** Generates the contract, types the new quantities of its two lines on the screen and applies them. */
    private static void adjust(String first, String second, Check check) throws Exception {
        // Types first on T993711 and second on T993712, in the contract-only list.
        adjust(new String[][] {{"T993711", first}, {"T993712", second}}, false, check);
    }

    /** The same with the given new quantities by product code, in the all-products list or not (a third product of the class, T993713, the contract lacks). */
    private static void adjust(String[][] changes, boolean allProducts, Check check) throws Exception {
        // The parameter's value is read before generate sets it to 'T', so cleanUp can put it
        // back.
        ScreenFixture.desktop();
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        // A one-element array lets the finally lambda reach a screen assigned inside try, and skip
        // dispose when the launch failed.
        PurchaseContractBatchAdjustFrame[] opened = new PurchaseContractBatchAdjustFrame[1];
        try {
            PurchaseContractGenerateFrameTest.generate();
            // Inserted after generate, so the contract has no line for it; it shares class 993711.
            sql("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (993713, 'T993713', 993711, 'F')");
            // generate made one contract for the vendor, so this query finds its single PUC
            // number.
            String puc = value("SELECT A.PUC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.VENDER_ID = 993711");
            PurchaseContractBatchAdjustFrame frame = opened[0] = ScreenFixture.launch(PurchaseContractBatchAdjustFrame.class);
            idle(frame, "wireWorker");
            // The checkbox is set before the refresh, so the source list is loaded for that
            // choice.
            onEdt(() -> {
                ((JCheckBox) field(frame, "allProductCheckBox")).setSelected(allProducts);
                return null;
            });
            act(frame, "sourceRefreshAction", 200);
            idle(frame, "wireWorker");
            DataSet source = (DataSet) field(frame, "sourceDataSet");
            onEdt(() -> {
                // A key on PUC_NUM and PROD_CODE locates each product's row of this contract, and
                // NEW_QTY is posted row by row. The assertion message names the code that was not
                // found.
                DataRow key = new DataRow(source, new String[] {"PUC_NUM", "PROD_CODE"});
                key.setString("PUC_NUM", puc);
                for (String[] change : changes) {
                    key.setString("PROD_CODE", change[0]);
                    assertTrue(change[0], source.locate(key, 32));
                    source.setBigDecimal("NEW_QTY", new BigDecimal(change[1]));
                    source.post();
                }
                return null;
            });
            act(frame, "sourceApplyAction", 0);
            // The check starts only after Apply, so every case sees the applied result rows.
            check.on(frame);
        } finally {
            // Runs even when a check fails: dialogs are disposed first, then the screen, then the
            // database is cleaned.
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        w.dispose();
                    }
                }
                if (opened[0] != null) {
                    opened[0].dispose();
                }
                return null;
            });
            PurchaseContractGenerateFrameTest.cleanUp(absentable);
        }
    }
}
