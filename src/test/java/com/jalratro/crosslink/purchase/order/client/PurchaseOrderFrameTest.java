/*
 * End-to-end tests that drive the purchase order desktop screens against a live database and check
 * the rows each screen leaves behind. Each test builds a checked purchase contract, either through
 * PurchaseContractGenerateFrameTest or directly through the contract waiter. It then opens screens
 * with ScreenFixture, changes their data sets on the event thread, fires named actions and waits
 * for the screen to go idle. Results are read back with SQL. Every test undoes its rows in a
 * finally block, and it deletes child rows before the rows their subqueries select through.
 */
package com.jalratro.crosslink.purchase.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.frame;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static com.jalratro.econnect.ScreenFixture.boxLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceiptNoteFrame;
import com.jalratro.crosslink.logistics.receiving.client.GoodsReceivingTaskFrame;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.Global;

import java.awt.EventQueue;
import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * From the desktop: the contract Purchase Contract Generate makes (lines 3 and 5, here implemented
 * by instruction) adjusted to 4 and 7 in the batch adjust screen lets a purchase order take 4 and 7,
 * and no more; a checked order is received through Goods Receiving Task and the receipt note screen.
 */
public class PurchaseOrderFrameTest {

    @Test
    public void orderDrawsOnTheAdjustedContract() throws Exception {
        // Sets up the desktop that launch, act and close work inside; every test calls this before
        // opening any screen.
        ScreenFixture.desktop();
        // The parameter's current value is read before generate runs and handed to cleanUp in the
        // finally block, so it is taken before anything in the test changes the data.
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        try {
            PurchaseContractGenerateFrameTest.generate();
            // Marks the generated contract type and contract as implemented by instruction and
            // multi-implementation, and undeletes the class 993711 products, so that orders can be
            // raised against the contract by product code.
            sql("UPDATE PSC_TYPE SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE PSC_TYPE = 'T993711'",
                    "UPDATE PSC SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE VENDER_ID = 993711",
                    "UPDATE PRODUCT SET DELETED = 'F' WHERE PROD_CLS_ID = 993711");
            // Vendor 993711 is expected to have exactly one contract joined to one PUC; value
            // returns that single number.
            String puc = value("SELECT A.PUC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.VENDER_ID = 993711");
            // The batch adjust screen loads on a worker; idle waits on the named worker before and
            // after the refresh, so the source rows exist before they are searched.
            PurchaseContractBatchAdjustFrame adjust = launch(PurchaseContractBatchAdjustFrame.class);
            idle(adjust, "wireWorker");
            act(adjust, "sourceRefreshAction", 200);
            idle(adjust, "wireWorker");
            // Quantities are edited in the screen's own data set, not in SQL, so the apply and
            // execute actions below see them as user changes.
            DataSet source = (DataSet) field(adjust, "sourceDataSet");
            // Data-set work runs on the event thread through onEdt; the lambda returns null
            // because onEdt hands back a value.
            onEdt(() -> {
                // The key row carries only PUC_NUM and PROD_CODE, so locate matches a source row
                // on the contract and product alone.
                DataRow key = new DataRow(source, new String[] {"PUC_NUM", "PROD_CODE"});
                key.setString("PUC_NUM", puc);
                // Generated lines of 3 and 5 become 4 for T993711 and 7 for T993712; a failed
                // locate reports the missing product code.
                for (String[] change : new String[][] {{"T993711", "4"}, {"T993712", "7"}}) {
                    key.setString("PROD_CODE", change[0]);
                    assertTrue(change[0], source.locate(key, 32));
                    source.setBigDecimal("NEW_QTY", new BigDecimal(change[1]));
                    // Each edit is posted before the loop moves on, because the next locate moves
                    // the cursor and the pending change would otherwise be left unposted on the
                    // wrong row.
                    source.post();
                }
                return null;
            });
            // Apply writes the edited rows back before execute runs, so execute works on 4 and 7
            // rather than the generated 3 and 5.
            act(adjust, "sourceApplyAction", 0);
            act(adjust, "executAction", 200);
            idle(adjust, "wireWorker");
            close(adjust);

            // First order takes exactly the adjusted 4 and 7 and is expected to reach CK.
            assertEquals("CK", order(puc, 4, 7));
            // Second order asks for one more T993712 after all 7 are taken, and 0 of T993711 adds
            // no line; it is expected to stop at CN, not CK.
            assertEquals("CN", order(puc, 0, 1));
        } finally {
            // Cleanup subqueries are built as text and nested, so each delete finds its rows
            // through PSC, PSO or PUC while those rows still exist.
            String psc = "SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711";
            String pso = "SELECT PSO_NUM FROM PSO WHERE PSC_NUM IN (" + psc + ")";
            String puc = "SELECT PUC_NUM FROM PUC WHERE UNIT_ID = 1 AND PSC_NUM IN (" + psc + ")";
            // Receiving tasks and PUC supply rows go first, then PUO and PSO_DTL, and PSO last,
            // because the pso subquery used by every earlier delete selects from PSO.
            sql("DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUO' AND TASK_DOC_NUM IN "
                    + "(SELECT PUO_NUM FROM PUO WHERE PSO_NUM IN (" + pso + "))",
                    "DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM SUP_PROP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM PUO WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM PSO WHERE PSO_NUM IN (" + pso + ")");
            // Runs after the deletes above, whose psc subquery still needs the PSC rows of vendor
            // 993711.
            PurchaseContractGenerateFrameTest.cleanUp(absentable);
        }
    }

    /**
     * A checked order of two lines (2 and 4) gets its receipt note from Goods Receiving Task (the
     * order's warehouse, its row, Generate); the note opened there, confirmed and received, puts 2 and
     * 4 on the order's received quantities.
     */
    @Test
    public void receivingTaskReceivesTheOrder() throws Exception {
        ScreenFixture.desktop();
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        // Kept as SQL text so it can be nested inside later queries and still match in the finally
        // block, even if no order was made.
        String pso = "SELECT PSO_NUM FROM PSO WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711)";
        // Selects receipts whose source is a PUO raised from those orders; later queries append
        // this as a WHERE clause.
        String grn = "UNIT_ID = 1 AND SRC_DOC_TYPE = 'PUO' AND SRC_DOC_NUM IN (SELECT PUO_NUM FROM PUO WHERE PSO_NUM IN ("
                + pso + "))";
        try {
            PurchaseContractGenerateFrameTest.generate();
            // PU_BRDG_MODE is set to T on the contract's PUCs in addition to the usual setup; the
            // BRDG_MODE check on the receipt below depends on it.
            sql("UPDATE PSC_TYPE SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE PSC_TYPE = 'T993711'",
                    "UPDATE PSC SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE VENDER_ID = 993711",
                    "UPDATE PRODUCT SET DELETED = 'F' WHERE PROD_CLS_ID = 993711",
                    "UPDATE PUC SET PU_BRDG_MODE = 'T' WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711)");
            String puc = value("SELECT A.PUC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.VENDER_ID = 993711");
            // Order lines of 2 and 4 must reach CK before any receiving task for the order can be
            // expected.
            assertEquals("CK", order(puc, 2, 4));
            String puo = value("SELECT PUO_NUM FROM PUO WHERE PSO_NUM IN (" + pso + ")");

            GoodsReceivingTaskFrame tasks = launch(GoodsReceivingTaskFrame.class);
            waitIdle(tasks);
            // Picks warehouse T993712 in the filter before refresh, so the task list is loaded for
            // that warehouse.
            onEdt(() -> {
                ((DataSet) field(tasks, "warehDataSet")).setString("WAREH_NUM", "T993712");
                return null;
            });
            act(tasks, "refreshAction", 200);
            waitIdle(tasks);
            // Finds the task row for this PUO, then selects that same row in the table so
            // generateAction works on it.
            onEdt(() -> {
                DataSet list = (DataSet) field(tasks, "dataSet");
                DataRow key = new DataRow(list, new String[] {"TASK_DOC_TYPE", "TASK_DOC_NUM"});
                key.setString("TASK_DOC_TYPE", "PUO");
                key.setString("TASK_DOC_NUM", puo);
                assertTrue(puo, list.locate(key, 32));
                ((JdbTable) field(tasks, "listTable")).getSelectionModel().setSelectionInterval(list.getRow(), list.getRow());
                return null;
            });
            act(tasks, "generateAction", 200);
            waitIdle(tasks);
            // No message dialog may be showing after generate; onEdt returns whatever shownMessage
            // found.
            assertEquals(null, onEdt(() -> shownMessage()));
            // Receipt rows are expected to take BRDG_MODE T from the PU_BRDG_MODE set on the PUC
            // above.
            assertEquals("T", value("SELECT BRDG_MODE FROM STB WHERE " + grn));
            // The receipt note screen was opened by generateAction; frame finds it rather than
            // launching a new one.
            GoodsReceiptNoteFrame note = frame(GoodsReceiptNoteFrame.class);
            waitIdle(note);
            // Confirm must come before receive; each waits for the screen to go idle so the next
            // action sees the saved state.
            act(note, "confirmAction", 200);
            waitIdle(note);
            act(note, "receiveAction", 200);
            waitIdle(note);
            assertEquals(null, onEdt(() -> shownMessage()));
            close(note);
            close(tasks);
            // CAST AS SIGNED drops the decimals and ORDER BY PROD_ID fixes the order, so the two
            // lines read as the plain text 2 4.
            assertEquals("2 4", value("SELECT GROUP_CONCAT(CAST(RCV_QTY AS SIGNED) ORDER BY PROD_ID SEPARATOR ' ') "
                    + "FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")"));
        } finally {
            String psc = "SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711";
            String puc = "SELECT PUC_NUM FROM PUC WHERE UNIT_ID = 1 AND PSC_NUM IN (" + psc + ")";
            // Receipt children and sync tasks are deleted while STB still holds the rows their
            // subquery selects, and STB is deleted after them.
            sql("DELETE FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GRN' AND DOC_UNIT_ID = 1 AND DOC_NUM IN "
                    + "(SELECT STB_NUM FROM STB WHERE " + grn + ")",
                    "DELETE FROM GRN WHERE UNIT_ID = 1 AND GRN_NUM IN (SELECT STB_NUM FROM STB WHERE " + grn + ")",
                    "DELETE FROM STB_DTL WHERE UNIT_ID = 1 AND STB_NUM IN (SELECT STB_NUM FROM STB WHERE " + grn + ")",
                    "DELETE FROM STB WHERE " + grn,
                    "DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUO' AND TASK_DOC_NUM IN "
                    + "(SELECT PUO_NUM FROM PUO WHERE PSO_NUM IN (" + pso + "))",
                    "DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM SUP_PROP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (" + puc + ")",
                    "DELETE FROM PUO WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM PSO WHERE PSO_NUM IN (" + pso + ")");
            // Runs after the deletes, because the pso and psc subqueries read PSC rows of vendor
            // 993711.
            PurchaseContractGenerateFrameTest.cleanUp(absentable);
        }
    }

    /**
     * A checked box purchase contract (made by PurchaseContractWaiter as its screen saves, confirms and checks it) of three
     * box lines: class T996101 in colours C1 (M 1 + L 2 x 2) and C2 (M 2 + L 1 x 1) typed by sizes (no assortment), class
     * T996102 of the assortment S1 (M 1 + L 1 x 3), at 10. The order screen imports it in box mode, line 1 priced 12; saved,
     * reopened, line 1's bulk spec emptied and its boxes set to 1, saved, confirmed and checked (its pieces at 12, 12, 10...);
     * the receiving task's receipt received: stock in.
     */
    @Test
    public void boxOrderFromABoxContractIsReceived() throws Exception {
        ScreenFixture.desktop();
        // psc keeps its own parentheses so it can follow IN directly, and pso selects every order
        // raised on that contract.
        String psc = "(SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 996101)", pso = "SELECT PSO_NUM FROM PSO WHERE PSC_NUM IN " + psc;
        // Every receipt into warehouse 996102 belongs to this test, so cleanup finds them by
        // warehouse alone.
        String grn = "SELECT STB_NUM FROM STB WHERE WAREH_ID = 996102";
        try {
            // Turns the box parameter on, then builds vendor 996101 and warehouse 996102 with
            // specs M and L, assortment S1 of one M and one L (total 2), and two colours. Class
            // 996101 gets both colours in M and L (996111 to 996114); class 996102 gets one colour
            // in M and L (996115, 996116).
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (996101, 'T996101', 'T996101', 'A'), "
                    + "(996102, 'T996102', 'T996102', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (996101, 1, 'T996101', 'F'), "
                    + "(996102, 1, 'T996102', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (996101, 1, 'VD'), (996102, 1, 'WH')",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (996101, 1, 'A')",
                    "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (996101, 1, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED, NEG_STK) VALUES (996102, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (996102, 'PURC', 'F')",
                    "INSERT INTO PSC_TYPE (PSC_TYPE, IS_PU_ITMD, IS_SL_ITMD, MULTI_IMPL, IMPL_BY_INS, IS_SPOT, IS_CMS, SPL_ENABLED, "
                    + "BXI_ENABLED) VALUES ('T996101', 'F', 'F', 'T', 'T', 'T', 'F', 'F', 'T')",
                    "INSERT INTO PUC_TYPE (PUC_TYPE, DESCRIPTION, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) "
                    + "VALUES ('T996101', 'T996101', 'T996101', 'D', 'F', 'T')",
                    "INSERT INTO SPEC_GRP (SPEC_GRP_ID, SPEC_GRP_NAME) VALUES ('T99610', 'T99610')",
                    "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                    + "(996101, 'T99610M', 'T99610M', 'M', 'T99610', 'F'), (996102, 'T99610L', 'T99610L', 'L', 'T99610', 'F')",
                    "INSERT INTO SAT (SAT_ID, SAT_NUM, SAT_NAME, EGN_STR, TTL_QTY, SPEC_GRP_ID) VALUES "
                    + "(996101, 'S1', 'S1', '996101=1|996102=1', 2, 'T99610')",
                    "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (996101, 'T99610C', 'T99610C', 'F'), "
                    + "(996102, 'T99610D', 'T99610D', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, "
                    + "MULTI_SPEC, MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (996101, 'T996101', 'T996101', 'T', 0, "
                    + "'T99610', 'T', 'T', 'F', '', 'A', 'T'), (996102, 'T996102', 'T996102', 'T', 0, 'T99610', 'T', 'T', 'F', '', "
                    + "'A', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(996111, 'T996111', 996101, 996101, 996101, '', 'F'), (996112, 'T996112', 996101, 996101, 996102, '', 'F'), "
                    + "(996113, 'T996113', 996101, 996102, 996101, '', 'F'), (996114, 'T996114', 996101, 996102, 996102, '', 'F'), "
                    + "(996115, 'T996115', 996102, 996101, 996101, '', 'F'), (996116, 'T996116', 996102, 996101, 996102, '', 'F')");
            // Builds the contract through the server waiter under a session for the system user
            // and head-office owner, and commits it so the screens opened later can read it.
            String puc = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                    TxMode.COMMIT, () -> {
                PurchaseContractHome contracts = WaiterFactory.getWaiter(PurchaseContractHome.class);
                // sets[0] takes the header, sets[1] the piece lines and sets[2] the box lines.
                RecordSet[] sets = DocFixture.structure(contracts, 4);
                DocFixture.row(sets[0], "PUC_TYPE", "T996101", "VENDER_ID", 996101, "VDE_WAREH_ID", 996102, "PSC_TYPE", "T996101",
                        "IMPL_BY_INS", "T", "MULTI_IMPL", "T", "BXI_ENABLED", "T", "IS_SPOT", "T");
                // Piece quantities are the sums of the box lines below: 996111 is M of colour
                // 996101, 1 x 4 boxes = 4, and 996112 is L, 2 x 4 = 8. Colour 996102 gives 2 x 1 =
                // 2 and 1 x 1 = 1; the S1 line gives 1 x 3 = 3 each. VAL is quantity times 10.
                int[][] pieces = {{996111, 4}, {996112, 8}, {996113, 2}, {996114, 1}, {996115, 3}, {996116, 3}};
                for (int i = 0; i < pieces.length; i++) {
                    DocFixture.row(sets[1], "LINE_NUM", i + 1, "PROD_ID", pieces[i][0], "QTY", pieces[i][1], "UNIT_PRICE", 10,
                            "DISC_RATE", 1, "FNL_PRICE", 10, "TAX_RATE", 0, "VAL", pieces[i][1] * 10, "TAX", 0);
                }
                // EGN_STR pairs a spec id with its count per box; UNIT_QTY is that count summed,
                // so 1 + 2 = 3 here.
                DocFixture.row(sets[2], "LINE_NUM", 1, "PROD_CLS_ID", 996101, "COLOR_ID", 996101, "EDITION", "",
                        "EGN_STR", "996101=1|996102=2", "UNIT_QTY", 3, "BOX", 4);
                DocFixture.row(sets[2], "LINE_NUM", 2, "PROD_CLS_ID", 996101, "COLOR_ID", 996102, "EDITION", "",
                        "EGN_STR", "996101=2|996102=1", "UNIT_QTY", 3, "BOX", 1);
                // Only this line names assortment S1; the PSO_BXI check further down expects
                // 996101 as its one SAT_ID.
                DocFixture.row(sets[2], "LINE_NUM", 3, "PROD_CLS_ID", 996102, "COLOR_ID", 996101, "EDITION", "",
                        "EGN_STR", "996101=1|996102=1", "SAT_ID", 996101, "UNIT_QTY", 2, "BOX", 3);
                VariantHolder<Object> key = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                // add fills key with the new contract's key and m with any message, and
                // DocFixture.ok checks each call with that message; confirm and check must follow
                // in this order on the same key.
                DocFixture.ok(m, contracts.add(null, DocFixture.deltas(sets), key, null, m));
                DocFixture.ok(m, contracts.confirm(key.value, null, m));
                DocFixture.ok(m, contracts.check(key.value, null, m));
                // Element 1 of the key array is used as the PUC number that the order screen's
                // PUC_NUM takes.
                return (String) ((Object[]) key.value)[1];
            });
            // The rows and parameter were written straight to the database, so these helpers are
            // cleared before the order screen is launched.
            BufferPool.clear();
            SpecHelper.clear();
            SysParameterHelper.clear();

            PurchaseOrderFrame order = launch(PurchaseOrderFrame.class);
            waitIdle(order);
            act(order, "newAction", 300);
            // lineDataSet holds the order's box lines, so the box asserts and edits below go
            // through it.
            DataSet boxes = (DataSet) field(order, "lineDataSet");
            // newAction must run first, so PUC_NUM is set on the fresh order row before importing
            // from the contract.
            onEdt(() -> {
                ((DataSet) field(order, "masterDataSet")).setString("PUC_NUM", puc);
                return null;
            });
            act(order, "pucDocGenerateAction", 300);
            waitIdle(order);
            assertNull(onEdt(() -> shownMessage()));
            // Each entry reads spec string, boxes and pieces per box, in line order, matching the
            // contract's three box rows: 4 and 3, 1 and 3, 3 and 2.
            assertEquals("996101=1|996102=2 4 3, 996101=2|996102=1 1 3, 996101=1|996102=1 3 2", boxLines(boxes));
            onEdt(() -> {
                boxes.first();
                boxes.setBigDecimal("UNIT_PRICE", BigDecimal.valueOf(12));
                boxes.post();
                return null;
            });
            // Save is posted to the event thread without waiting for it; the sleep and waitIdle
            // hold the test until the save has run.
            EventQueue.invokeLater(() -> ((Action) field(order, "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(order);
            assertNull(onEdt(() -> shownMessage()));
            // Refresh reloads the saved order; the same three box lines must come back, showing
            // that the save kept them.
            act(order, "refreshAction", 500);
            waitIdle(order);
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("996101=1|996102=2 4 3, 996101=2|996102=1 1 3, 996101=1|996102=1 3 2", boxLines(boxes));
            onEdt(() -> {
                boxes.first();
                boxes.setString("BLK_SPEC_NUM", "");
                boxes.setBigDecimal("BOX", BigDecimal.ONE);
                boxes.post();
                return null;
            });
            EventQueue.invokeLater(() -> ((Action) field(order, "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(order);
            assertNull(onEdt(() -> shownMessage()));
            // Confirm and check run only after the second save has gone through without a message.
            act(order, "confirmAction", 500);
            waitIdle(order);
            act(order, "checkAction", 500);
            waitIdle(order);
            assertNull(onEdt(() -> shownMessage()));
            close(order);
            assertEquals("CK 12 12 10 10 10 10 / 1 2 2 1 3 3", value("SELECT CONCAT(A.PROGRESS, ' ', GROUP_CONCAT(ROUND(B.FNL_PRICE) "
                    + "ORDER BY B.PROD_ID SEPARATOR ' '), ' / ', GROUP_CONCAT(ROUND(B.QTY) ORDER BY B.PROD_ID SEPARATOR ' ')) FROM PSO A "
                    + "INNER JOIN PSO_DTL B ON (A.PSO_NUM = B.PSO_NUM) WHERE A.PSO_NUM IN (" + pso + ") GROUP BY A.PSO_NUM"));
            assertEquals("996101", value("SELECT GROUP_CONCAT(SAT_ID) FROM PSO_BXI WHERE PSO_NUM IN (" + pso + ")"));
            // One PUO is expected for the order; its number picks the task row below.
            String puo = value("SELECT PUO_NUM FROM PUO WHERE PSO_NUM IN (" + pso + ")");

            // Same receiving flow as receivingTaskReceivesTheOrder, here for warehouse T996102,
            // which WAREH_RMODE sets up for PURC receiving.
            GoodsReceivingTaskFrame tasks = launch(GoodsReceivingTaskFrame.class);
            waitIdle(tasks);
            onEdt(() -> {
                ((DataSet) field(tasks, "warehDataSet")).setString("WAREH_NUM", "T996102");
                return null;
            });
            act(tasks, "refreshAction", 200);
            waitIdle(tasks);
            onEdt(() -> {
                DataSet list = (DataSet) field(tasks, "dataSet");
                DataRow key = new DataRow(list, new String[] {"TASK_DOC_TYPE", "TASK_DOC_NUM"});
                key.setString("TASK_DOC_TYPE", "PUO");
                key.setString("TASK_DOC_NUM", puo);
                assertTrue(puo, list.locate(key, 32));
                ((JdbTable) field(tasks, "listTable")).getSelectionModel().setSelectionInterval(list.getRow(), list.getRow());
                return null;
            });
            act(tasks, "generateAction", 200);
            waitIdle(tasks);
            assertNull(onEdt(() -> shownMessage()));
            GoodsReceiptNoteFrame note = frame(GoodsReceiptNoteFrame.class);
            waitIdle(note);
            act(note, "confirmAction", 200);
            waitIdle(note);
            act(note, "receiveAction", 200);
            waitIdle(note);
            assertNull(onEdt(() -> shownMessage()));
            close(note);
            close(tasks);
            // Stock on hand in warehouse 996102 must equal the checked order's piece quantities, 1
            // 2 2 1 3 3.
            assertEquals("1 2 2 1 3 3", value("SELECT GROUP_CONCAT(ROUND(STK_ON_HAND) ORDER BY PROD_ID SEPARATOR ' ') FROM WAREH_STK "
                    + "WHERE WAREH_ID = 996102"));
        } finally {
            // Deletes run from receipts and stock, through orders and contract rows, down to
            // products, specs, colours and units. Each subquery's source table is deleted only
            // after the deletes that select through it, and the box parameter is set back to F at
            // the end.
            sql("DELETE FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GRN' AND DOC_NUM IN (" + grn + ")",
                    "DELETE FROM GRN WHERE GRN_NUM IN (" + grn + ")", "DELETE FROM STB_BXI WHERE STB_NUM IN (" + grn + ")",
                    "DELETE FROM STB_DTL WHERE STB_NUM IN (" + grn + ")", "DELETE FROM STB WHERE WAREH_ID = 996102",
                    "DELETE FROM WAREH_RCV_TASK WHERE WAREH_ID = 996102", "DELETE FROM WAREH_STK_PG WHERE WAREH_ID = 996102",
                    "DELETE FROM WAREH_STK_TX WHERE WAREH_ID = 996102", "DELETE FROM WAREH_STK WHERE WAREH_ID = 996102",
                    "DELETE FROM PUO WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO_BXI WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM SUP_PROP WHERE SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (SELECT PUC_NUM FROM PUC WHERE PSC_NUM IN "
                    + psc + ")", "DELETE FROM SUP WHERE SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN (SELECT PUC_NUM FROM PUC WHERE "
                    + "PSC_NUM IN " + psc + ")", "DELETE FROM PSC_BXI WHERE PSC_NUM IN " + psc,
                    "DELETE FROM PSC_DTL WHERE PSC_NUM IN " + psc, "DELETE FROM PUC WHERE PSC_NUM IN " + psc,
                    "DELETE FROM PSC WHERE VENDER_ID = 996101", "DELETE FROM PRODUCT WHERE PROD_CLS_ID IN (996101, 996102)",
                    "DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (996101, 996102)", "DELETE FROM COLOR WHERE COLOR_ID IN (996101, 996102)",
                    "DELETE FROM SAT WHERE SAT_ID = 996101", "DELETE FROM SPEC WHERE SPEC_ID IN (996101, 996102)",
                    "DELETE FROM SPEC_GRP WHERE SPEC_GRP_ID = 'T99610'", "DELETE FROM PUC_TYPE WHERE PUC_TYPE = 'T996101'",
                    "DELETE FROM PSC_TYPE WHERE PSC_TYPE = 'T996101'", "DELETE FROM WAREH_RMODE WHERE WAREH_ID = 996102",
                    "DELETE FROM WAREH WHERE WAREH_ID = 996102", "DELETE FROM VENDER WHERE VENDER_ID = 996101",
                    "DELETE FROM PARTNER WHERE PTNR_ID = 996101", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (996101, 996102)",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (996101, 996102)", "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (996101, 996102)",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'");
            // Cleared again because the parameter was just changed by SQL behind the helper.
            SysParameterHelper.clear();
        }
    }

    /** Import PUC on the contract Purchase Contract Generate makes (3 and 5, none received) gives the order 3 and 5. */
    @Test
    public void importTakesTheContractLines() throws Exception {
        ScreenFixture.desktop();
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        // order stays null until launch returns, so the finally block closes a screen only if one
        // was opened.
        PurchaseOrderFrame order = null;
        try {
            PurchaseContractGenerateFrameTest.generate();
            sql("UPDATE PSC_TYPE SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE PSC_TYPE = 'T993711'",
                    "UPDATE PSC SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE VENDER_ID = 993711",
                    "UPDATE PRODUCT SET DELETED = 'F' WHERE PROD_CLS_ID = 993711");
            String puc = value("SELECT A.PUC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.VENDER_ID = 993711");
            // frame is an effectively final copy for the lambdas, because order is assigned twice
            // and so cannot be captured.
            PurchaseOrderFrame frame = order = launch(PurchaseOrderFrame.class);
            waitIdle(frame);
            act(frame, "newAction", 300);
            onEdt(() -> {
                ((DataSet) field(frame, "masterDataSet")).setString("PUC_NUM", puc);
                return null;
            });
            act(frame, "pucDocGenerateAction", 300);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // Rows are walked by index with goToRow and joined as code and whole quantity, giving
            // the contract's 3 and 5.
            assertEquals("T993711 3, T993712 5", onEdt(() -> {
                DataSet lines = (DataSet) field(frame, "detailDataSet");
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < lines.getRowCount(); i++) {
                    lines.goToRow(i);
                    b.append(i == 0 ? "" : ", ").append(lines.getString("PROD_CODE")).append(' ')
                            .append(lines.getBigDecimal("QTY").intValue());
                }
                return b.toString();
            }));
        } finally {
            if (order != null) {
                close(order);
            }
            PurchaseContractGenerateFrameTest.cleanUp(absentable);
        }
    }

    /** The order screen's detail total label, after Import PUC of the lines 3 and 5, reads 8.0000. */
    @Test
    public void detailTotalShowsTheImportedQuantity() throws Exception {
        ScreenFixture.desktop();
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        // A one-element array lets the lambdas and the finally block share the frame reference,
        // which a reassigned local could not.
        PurchaseOrderFrame[] order = new PurchaseOrderFrame[1];
        try {
            PurchaseContractGenerateFrameTest.generate();
            sql("UPDATE PSC_TYPE SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE PSC_TYPE = 'T993711'",
                    "UPDATE PSC SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T' WHERE VENDER_ID = 993711",
                    "UPDATE PRODUCT SET DELETED = 'F' WHERE PROD_CLS_ID = 993711");
            String puc = value("SELECT A.PUC_NUM FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE B.VENDER_ID = 993711");
            PurchaseOrderFrame frame = order[0] = launch(PurchaseOrderFrame.class);
            waitIdle(frame);
            act(frame, "newAction", 300);
            onEdt(() -> {
                ((DataSet) field(frame, "masterDataSet")).setString("PUC_NUM", puc);
                return null;
            });
            act(frame, "pucDocGenerateAction", 300);
            waitIdle(frame);
            // Imported lines of 3 and 5 add up to 8, and the label is expected to show it with
            // four decimals.
            assertEquals("8.0000", onEdt(() -> ((JdbLabel) field(frame, "boxSumLabel")).getText()));
        } finally {
            if (order[0] != null) {
                close(order[0]);
            }
            PurchaseContractGenerateFrameTest.cleanUp(absentable);
        }
    }

    /**
     * A checked box contract of two lines of one class and colour (M 1 + L 2 x 3, M 2 + L 1 x 2, at 10), as Purchase Contract
     * Generate makes from a box sales contract: imported in box mode, line 1 priced 12 gives line 2 (the same pieces) 12,
     * and the order is saved with its pieces at 12.
     */
    @Test
    public void boxLinesOfOneProductTakeOnePrice() throws Exception {
        ScreenFixture.desktop();
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        String psc = "(SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711)", pso = "SELECT PSO_NUM FROM PSO WHERE PSC_NUM IN " + psc;
        PurchaseOrderFrame[] order = new PurchaseOrderFrame[1];
        try {
            // seed, not generate: this test builds its own box contract on vendor 993711 instead
            // of having one generated.
            PurchaseContractGenerateFrameTest.seed();
            // Adds class 996121, one colour, with products 996121 (M) and 996122 (L), and turns on
            // box mode for the parameter and for contract type T993711.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                    "UPDATE PSC_TYPE SET IMPL_BY_INS = 'T', MULTI_IMPL = 'T', BXI_ENABLED = 'T' WHERE PSC_TYPE = 'T993711'",
                    "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                    + "(996121, 'T99612M', 'T99612M', 'M', 'T99612', 'F'), (996122, 'T99612L', 'T99612L', 'L', 'T99612', 'F')",
                    "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (996121, 'T99612C', 'T99612C', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                    + "MULTI_EDITION, EDITION, PROD_STATUS, SHARED) VALUES (996121, 'T996121', 'T996121', 0, 'T99612', 'T', 'T', 'F', "
                    + "'', 'A', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(996121, 'T996121', 996121, 996121, 996121, '', 'F'), (996122, 'T996122', 996121, 996121, 996122, '', 'F')");
            String puc = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID),
                    TxMode.COMMIT, () -> {
                PurchaseContractHome contracts = WaiterFactory.getWaiter(PurchaseContractHome.class);
                RecordSet[] sets = DocFixture.structure(contracts, 4);
                DocFixture.row(sets[0], "PUC_TYPE", "T993711", "VENDER_ID", 993711, "VDE_WAREH_ID", 993712, "PSC_TYPE", "T993711",
                        "IMPL_BY_INS", "T", "MULTI_IMPL", "T", "BXI_ENABLED", "T", "IS_SPOT", "T");
                // Piece totals come from the box lines: 996121 is 1 x 3 + 2 x 2 = 7 and 996122 is
                // 2 x 3 + 1 x 2 = 8, each at 10.
                DocFixture.row(sets[1], "LINE_NUM", 1, "PROD_ID", 996121, "QTY", 7, "UNIT_PRICE", 10, "DISC_RATE", 1, "FNL_PRICE", 10,
                        "TAX_RATE", 0, "VAL", 70, "TAX", 0);
                DocFixture.row(sets[1], "LINE_NUM", 2, "PROD_ID", 996122, "QTY", 8, "UNIT_PRICE", 10, "DISC_RATE", 1, "FNL_PRICE", 10,
                        "TAX_RATE", 0, "VAL", 80, "TAX", 0);
                // Both box lines use the same class and colour and so hold the same two products,
                // only in different spec counts.
                DocFixture.row(sets[2], "LINE_NUM", 1, "PROD_CLS_ID", 996121, "COLOR_ID", 996121, "EDITION", "",
                        "EGN_STR", "996121=1|996122=2", "UNIT_QTY", 3, "BOX", 3);
                DocFixture.row(sets[2], "LINE_NUM", 2, "PROD_CLS_ID", 996121, "COLOR_ID", 996121, "EDITION", "",
                        "EGN_STR", "996121=2|996122=1", "UNIT_QTY", 3, "BOX", 2);
                VariantHolder<Object> key = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, contracts.add(null, DocFixture.deltas(sets), key, null, m));
                DocFixture.ok(m, contracts.confirm(key.value, null, m));
                DocFixture.ok(m, contracts.check(key.value, null, m));
                return (String) ((Object[]) key.value)[1];
            });
            BufferPool.clear();
            SpecHelper.clear();
            SysParameterHelper.clear();
            PurchaseOrderFrame frame = order[0] = launch(PurchaseOrderFrame.class);
            waitIdle(frame);
            act(frame, "newAction", 300);
            onEdt(() -> {
                ((DataSet) field(frame, "masterDataSet")).setString("PUC_NUM", puc);
                return null;
            });
            act(frame, "pucDocGenerateAction", 300);
            waitIdle(frame);
            DataSet boxes = (DataSet) field(frame, "lineDataSet");
            // Pricing the first box line at 12 must carry over to the last line's final price,
            // because both lines hold the same products.
            assertEquals("12", onEdt(() -> {
                boxes.first();
                boxes.setBigDecimal("UNIT_PRICE", BigDecimal.valueOf(12));
                boxes.post();
                boxes.last();
                return String.valueOf(boxes.getBigDecimal("FNL_PRICE").intValue());
            }));
            EventQueue.invokeLater(() -> ((Action) field(frame, "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            // Both products are saved at 12, one price for each product whatever box line it came
            // from.
            assertEquals("12 12", value("SELECT GROUP_CONCAT(ROUND(FNL_PRICE) ORDER BY PROD_ID SEPARATOR ' ') FROM PSO_DTL WHERE "
                    + "PSO_NUM IN (" + pso + ")"));
        } finally {
            if (order[0] != null) {
                close(order[0]);
            }
            // Order and box rows go first, while psc can still resolve, and cleanUp then runs on
            // the shared generated data.
            sql("DELETE FROM PSO_BXI WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO_DTL WHERE PSO_NUM IN (" + pso + ")",
                    "DELETE FROM PUO WHERE PSO_NUM IN (" + pso + ")", "DELETE FROM PSO WHERE PSC_NUM IN " + psc,
                    "DELETE FROM SUP_BXI WHERE SUP_DOC_NUM IN (SELECT PUC_NUM FROM PUC WHERE PSC_NUM IN " + psc + ")",
                    "DELETE FROM PSC_BXI WHERE PSC_NUM IN " + psc);
            PurchaseContractGenerateFrameTest.cleanUp(absentable);
            // Besides the rows this test inserted, any EGN_TBL rows under these spec ids and
            // 996121 spec strings are removed, though the test itself inserts none.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'FREE_PRODUCT_BXI_ENABLED'",
                    "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 996121", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 996121",
                    "DELETE FROM COLOR WHERE COLOR_ID = 996121", "DELETE FROM SPEC WHERE SPEC_ID IN (996121, 996122)",
                    "DELETE FROM EGN_TBL_DTL WHERE SPEC_ID IN (996121, 996122)", "DELETE FROM EGN_TBL WHERE EGN_STR LIKE '996121=%'");
            SysParameterHelper.clear();
        }
    }

    /** An order of T993711 and T993712 (none for 0) under the contract saved, confirmed and checked; its progress. */
    private static String order(String puc, int... qty) throws Exception {
        // Waits a fixed 1.5 seconds after launch rather than calling waitIdle before the first
        // action.
        PurchaseOrderFrame order = launch(PurchaseOrderFrame.class);
        Thread.sleep(1500);
        act(order, "newAction", 500);
        StorageDataSet puo = (StorageDataSet) field(order, "masterDataSet");
        // invokeAndWait sets the contract number on the event thread and blocks until it is set,
        // so the detail lines that follow belong to that contract.
        EventQueue.invokeAndWait(() -> puo.setString("PUC_NUM", puc));
        // Index i maps to product code T99371 plus i + 1, so qty[0] is T993711 and qty[1] is
        // T993712.
        for (int i = 0; i < qty.length; i++) {
            // A zero quantity adds no line at all rather than a line of 0; for example, order(puc,
            // 0, 1) makes a single line of one T993712.
            if (qty[i] > 0) {
                act(order, "detailNewAction", 500);
                StorageDataSet detail = (StorageDataSet) field(order, "detailDataSet");
                // code and value are new locals on each pass, so the lambda below captures
                // effectively final values.
                String code = "T99371" + (i + 1);
                BigDecimal value = BigDecimal.valueOf(qty[i]);
                EventQueue.invokeAndWait(() -> {
                    detail.setString("PROD_CODE", code);
                    detail.setBigDecimal("QTY", value);
                });
            }
        }
        // Save, confirm and check run in this order, each only after the previous action.
        act(order, "saveAction", 500);
        act(order, "confirmAction", 500);
        act(order, "checkAction", 500);
        // PROGRESS is read from the master row after check and before the screen closes, so it is
        // the state check left behind.
        String progress = puo.getString("PROGRESS");
        close(order);
        return progress;
    }
}
