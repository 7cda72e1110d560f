/*
 * Drives InternalOrderFrame against seeded contracts and orders, checking both the screen's data
 * sets and the stored rows. Each test seeds warehouses, units, products and a contract, by SQL or,
 * in the first test, through InternalContractHome in an SA session. It then launches the frame,
 * writes the contract number into masterDataSet and fires importIbcAction, or refreshes to load a
 * stored order. Tests with box data call BufferPool.clear and SpecHelper.clear after seeding and
 * before launch, and reach size columns through ScreenFixture.sizeCell by spec code. Each test
 * deletes its own id range in finally.
 */
package com.jalratro.crosslink.internalbusiness.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JDialog;

import org.junit.Test;

/**
 * The internal order screen as SA: a checked contract of two lines is imported and saved without
 * touching a line; the order keeps both lines, numbered 1 and 2, and is then confirmed and checked.
 * A checked contract of a box type has its box lines imported once each.
 */
public class InternalOrderFrameTest {

    @Test
    public void importedTwoLineContractSavesAndChecks() throws Exception {
        desktop();
        // The type has BXI_ENABLED 'F', so this contract has no box lines; only warehouse 994201
        // gets an ITOD delivery mode row.
        sql("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, ACTIVE) "
                + "VALUES ('T994201', 'T', 'T', 'F', 0, 'F', 'T')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (994201, 1, 'A'), (994202, 1, 'A')",
                "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (994201, 'ITOD', 'F')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994201, 'T994201', 'T994201', 'A'), "
                + "(994202, 'T994202', 'T994202', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994201, 1, 'T994201', 'F'), "
                + "(994202, 1, 'T994202', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994201, 1, 'WH'), (994202, 1, 'WH')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (994201, 'T994201', 'T994201', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) "
                + "VALUES (994201, 'T994201', 994201, 'F'), (994202, 'T994202', 994201, 'F')");
        // One-element arrays let the lambdas below store the contract number and the frame, which
        // plain locals could not since they would not be effectively final.
        String[] number = new String[1];
        InternalOrderFrame[] frame = new InternalOrderFrame[1];
        try {
            // The contract is added, confirmed and checked in a COMMIT session with no rollback,
            // so it is stored before the frame looks it up.
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
                RecordSet[] ibc = DocFixture.structure(contracts, 4);
                // The header goes into the first record set, with warehouse 994201 delivering and
                // 994202 receiving.
                DocFixture.row(ibc[0], "IBC_TYPE", "T994201", "DELIV_WAREH_ID", 994201, "RCV_WAREH_ID", 994202);
                for (int line = 1; line <= 2; line++) {
                    DocFixture.row(ibc[1], "LINE_NUM", line, "PROD_ID", 994200 + line, "QTY", 10 * line, "UNIT_PRICE", 5,
                            "DISC_RATE", 1, "FNL_PRICE", 5, "TAX_RATE", 0, "VAL", 50 * line);
                }
                VariantHolder<Object> key = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                // The && chain runs confirm only if add succeeded and check only if confirm did,
                // so ok sees false at the first step that fails.
                DocFixture.ok(m, contracts.add(null, DocFixture.deltas(ibc), key, null, m) && contracts.confirm(key.value, null, m)
                        && contracts.check(key.value, null, m));
                // The second element of the key array is the contract number, which the frame is
                // given below.
                number[0] = (String) ((Object[]) key.value)[1];
                return null;
            });
            frame[0] = launch(InternalOrderFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "newAction", 300);
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            // invokeAndWait sets IBC_NUM on the event thread and returns only when done, so the
            // import that follows sees the number.
            EventQueue.invokeAndWait(() -> master.setString("IBC_NUM", number[0]));
            act(frame[0], "importIbcAction", 300);
            waitIdle(frame[0]);
            // Save is posted with invokeLater and then awaited by a pause and waitIdle, so the
            // test thread is not held while it runs.
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(shownMessage());
            // GROUP_CONCAT ordered by LINE_NUM must give "1:994201:10,2:994202:20": both imported
            // lines, numbered 1 and 2, with quantities cast to whole numbers; filtering on the
            // products confines it to this test's rows.
            assertEquals("1:994201:10,2:994202:20", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ':', PROD_ID, ':', "
                    + "CAST(QTY AS SIGNED)) ORDER BY LINE_NUM) FROM IBO_DTL WHERE PROD_ID IN (994201, 994202)"));
            // Confirm then check, each posted and awaited like the save; no message may be shown
            // after either.
            for (String action : new String[] {"confirmAction", "checkAction"}) {
                // The loop variable action is effectively final in each pass, so the lambda can
                // use it.
                EventQueue.invokeLater(() -> ((Action) field(frame[0], action)).actionPerformed(null));
                Thread.sleep(500);
                waitIdle(frame[0]);
                assertNull(shownMessage());
            }
            // A non-null CHK_TIME on the order of this contract shows that the check was stored.
            assertNotNull(value("SELECT CHK_TIME FROM IBO WHERE IBC_NUM = '" + number[0] + "'"));
        } finally {
            // Disposes every open JDialog along with the frame on the event thread, so a dialog
            // left by a failed step does not stay open.
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog) {
                        w.dispose();
                    }
                }
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            // Deletes the delivery tasks, orders and contracts of this test before its products,
            // warehouses and units, and the type last.
            sql("DELETE FROM WAREH_DELIV_TASK WHERE WAREH_ID = 994201", "DELETE FROM IBO_DTL WHERE PROD_ID IN (994201, 994202)",
                    "DELETE FROM IBO WHERE IBC_NUM IN (SELECT IBC_NUM FROM IBC WHERE IBC_TYPE = 'T994201')",
                    "DELETE FROM IBC_DTL WHERE PROD_ID IN (994201, 994202)", "DELETE FROM IBC WHERE IBC_TYPE = 'T994201'",
                    "DELETE FROM PRODUCT WHERE PROD_ID IN (994201, 994202)", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994201",
                    "DELETE FROM WAREH_DMODE WHERE WAREH_ID = 994201", "DELETE FROM WAREH WHERE WAREH_ID IN (994201, 994202)",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994201, 994202)",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994201, 994202)",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994201, 994202)", "DELETE FROM IBC_TYPE WHERE IBC_TYPE = 'T994201'");
        }
    }

    /**
     * A checked contract of a box type with two box lines of sizes M and L (M 1 L 2 x 3 boxes, M 2 L 1 x 2 boxes) is
     * imported: the box grid shows the two lines, and each stands once in the box lines behind it with its eigen string
     * and boxes.
     */
    @Test
    public void importedBoxLinesStandOnceEach() throws Exception {
        desktop();
        // Both the type and the contract have BXI_ENABLED 'T'. The piece lines agree with the box
        // lines: M is 1x3 + 2x2 = 7 and L is 2x3 + 1x2 = 8, so TTL_QTY is 15 and TTL_VAL is 15 x 5
        // = 75.
        sql("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, ACTIVE) "
                + "VALUES ('T994941', 'T', 'T', 'F', 0, 'T', 'T')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (994941, 1, 'A'), (994942, 1, 'A')",
                "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (994941, 'ITOD', 'F')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994941, 'T994941', 'T994941', 'A'), "
                + "(994942, 'T994942', 'T994942', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994941, 1, 'T994941', 'F'), "
                + "(994942, 1, 'T994942', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994941, 1, 'WH'), (994942, 1, 'WH')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994941, 'T9949M', 'T9949M', 'M', 'T9949', 'F'), (994942, 'T9949L', 'T9949L', 'L', 'T9949', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994941, 'T9949C', 'T9949C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (994941, 'T994941', 'T994941', 0, 'T9949', 'T', 'T', 'F', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994941, 'T994941M', 994941, 994941, 994941, '', 'F'), (994942, 'T994941L', 994941, 994941, 994942, '', 'F')",
                "INSERT INTO IBC (UNIT_ID, IBC_NUM, IBC_TYPE, DOC_DATE, BXI_ENABLED, EFFECTIVE, DELIV_WAREH_ID, RCV_WAREH_ID, PROGRESS, "
                + "SUSPENDED, CANCELLED, MULTI_IMPL, IMPL_BY_INS, PLAN_CTRL, TTL_QTY, TTL_VAL, TTL_DELIV_QTY, TTL_DELIV_VAL, OPR_ID, "
                + "CHK_TIME) VALUES (1, 'T994941', 'T994941', CURRENT_DATE, 'T', 'T', 994941, 994942, 'CK', 'F', 'F', 'T', 'T', 'F', "
                + "15, 75, 0, 0, 1, NOW())",
                "INSERT INTO IBC_DTL (UNIT_ID, IBC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, "
                + "TAX, DELIV_QTY, RCV_QTY, ADM_QTY) VALUES (1, 'T994941', 1, 994941, 7, 5, 1, 5, 0, 35, 0, 0, 0, 0), "
                + "(1, 'T994941', 2, 994942, 8, 5, 1, 5, 0, 40, 0, 0, 0, 0)",
                "INSERT INTO IBC_BXI (UNIT_ID, IBC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX, DELIV_BOX) "
                + "VALUES (1, 'T994941', 1, 994941, 994941, '', '994941=1|994942=2', 3, 3, 0), "
                + "(1, 'T994941', 2, 994941, 994941, '', '994941=2|994942=1', 3, 2, 0)");
        // The two clear calls come after the seed and before the frame is launched.
        com.jalratro.workbench.clientutil.BufferPool.clear();
        com.jalratro.crosslink.product.config.client.SpecHelper.clear();
        InternalOrderFrame[] frame = new InternalOrderFrame[1];
        try {
            frame[0] = launch(InternalOrderFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "newAction", 300);
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            EventQueue.invokeAndWait(() -> master.setString("IBC_NUM", "T994941"));
            act(frame[0], "importIbcAction", 300);
            waitIdle(frame[0]);
            assertNull(shownMessage());
            // Each row of bxiDataSet2 adds "EGN_STR BOX", so the expected text is the two seeded
            // box lines in order with 3 and 2 boxes.
            assertEquals("994941=1|994942=2 3, 994941=2|994942=1 2", onEdt(() -> {
                StorageDataSet bxi = (StorageDataSet) field(frame[0], "bxiDataSet2");
                StringBuilder lines = new StringBuilder();
                for (int i = 0; i < bxi.getRowCount(); i++) {
                    bxi.goToRow(i);
                    lines.append(i > 0 ? ", " : "").append(bxi.getString("EGN_STR")).append(' ')
                            .append(bxi.getBigDecimal("BOX").intValue());
                }
                return lines.toString();
            }));
            // bxiDataSet must also hold exactly 2 rows, so neither box line was imported twice.
            assertEquals(2, (int) onEdt(() -> ((StorageDataSet) field(frame[0], "bxiDataSet")).getRowCount()));
        } finally {
            // The frame is closed only when launch got that far; the seed is deleted either way.
            if (frame[0] != null) {
                close(frame[0]);
            }
            // Deletes box lines, piece lines and the contract before the products, class, colour,
            // specs, warehouses and units, and the type last.
            sql("DELETE FROM IBC_BXI WHERE IBC_NUM = 'T994941'", "DELETE FROM IBC_DTL WHERE IBC_NUM = 'T994941'",
                    "DELETE FROM IBC WHERE IBC_NUM = 'T994941'", "DELETE FROM PRODUCT WHERE PROD_ID IN (994941, 994942)",
                    "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994941", "DELETE FROM COLOR WHERE COLOR_ID = 994941",
                    "DELETE FROM SPEC WHERE SPEC_ID IN (994941, 994942)", "DELETE FROM WAREH_DMODE WHERE WAREH_ID = 994941",
                    "DELETE FROM WAREH WHERE WAREH_ID IN (994941, 994942)", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994941, 994942)",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994941, 994942)",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994941, 994942)", "DELETE FROM IBC_TYPE WHERE IBC_TYPE = 'T994941'");
        }
    }

    /**
     * A checked box contract whose box line (M 1 L 2 x 3 boxes) comes from size assortment T9951A is imported: the line
     * keeps the assortment, and typing the M size over by hand drops it.
     */
    @Test
    public void importedAssortmentLineKeepsItUntilASizeIsTyped() throws Exception {
        desktop();
        sql("INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (994951, 1, 'A'), (994952, 1, 'A')",
                "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (994951, 'ITOD', 'F')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994951, 'T994951', 'T994951', 'A'), "
                + "(994952, 'T994952', 'T994952', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994951, 1, 'T994951', 'F'), "
                + "(994952, 1, 'T994952', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994951, 1, 'WH'), (994952, 1, 'WH')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994951, 'T9951M', 'T9951M', 'M', 'T9951', 'F'), (994952, 'T9951L', 'T9951L', 'L', 'T9951', 'F')",
                "INSERT INTO SAT (SAT_ID, SAT_NUM, SAT_NAME, EGN_STR, SPEC_GRP_ID, UNIT_QTY) VALUES "
                + "(994951, 'T9951A', 'T9951A', '994951=1|994952=2', 'T9951', 3)",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994951, 'T9951C', 'T9951C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (994951, 'T994951', 'T994951', 0, 'T9951', 'T', 'T', 'F', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994951, 'T994951M', 994951, 994951, 994951, '', 'F'), (994952, 'T994951L', 994951, 994951, 994952, '', 'F')",
                "INSERT INTO IBC (UNIT_ID, IBC_NUM, DOC_DATE, BXI_ENABLED, EFFECTIVE, DELIV_WAREH_ID, RCV_WAREH_ID, PROGRESS, "
                + "SUSPENDED, CANCELLED, MULTI_IMPL, IMPL_BY_INS, PLAN_CTRL, TTL_QTY, TTL_VAL, TTL_DELIV_QTY, TTL_DELIV_VAL, OPR_ID, "
                + "CHK_TIME) VALUES (1, 'T994951', CURRENT_DATE, 'T', 'T', 994951, 994952, 'CK', 'F', 'F', 'T', 'T', 'F', "
                + "9, 45, 0, 0, 1, NOW())",
                "INSERT INTO IBC_DTL (UNIT_ID, IBC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, "
                + "TAX, DELIV_QTY, RCV_QTY, ADM_QTY) VALUES (1, 'T994951', 1, 994951, 3, 5, 1, 5, 0, 15, 0, 0, 0, 0), "
                + "(1, 'T994951', 2, 994952, 6, 5, 1, 5, 0, 30, 0, 0, 0, 0)",
                "INSERT INTO IBC_BXI (UNIT_ID, IBC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX, "
                + "DELIV_BOX) VALUES (1, 'T994951', 1, 994951, 994951, '', '994951=1|994952=2', 994951, 3, 3, 0)");
        com.jalratro.workbench.clientutil.BufferPool.clear();
        com.jalratro.crosslink.product.config.client.SpecHelper.clear();
        InternalOrderFrame[] frame = new InternalOrderFrame[1];
        try {
            frame[0] = launch(InternalOrderFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "newAction", 300);
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            // Sets the number of the seeded contract, which has no IBC_TYPE, before the import
            // runs.
            EventQueue.invokeAndWait(() -> master.setString("IBC_NUM", "T994951"));
            act(frame[0], "importIbcAction", 300);
            waitIdle(frame[0]);
            assertNull(shownMessage());
            // "994951 -" means the imported row carried SAT_ID 994951, and after M is typed as 2
            // its SAT_ID is null.
            assertEquals("994951 -", onEdt(() -> {
                com.borland.dx.dataset.DataSet grid = (com.borland.dx.dataset.DataSet) field(frame[0], "bxiDataSet");
                // first() puts the cursor on the single imported box line before it is read and
                // edited.
                grid.first();
                String imported = grid.isNull("SAT_ID") ? "-" : grid.getBigDecimal("SAT_ID").toString();
                // M goes from 1 to 2, so the line's sizes no longer equal the assortment's 1 M and
                // 2 L.
                grid.setBigDecimal(com.jalratro.econnect.ScreenFixture.sizeCell("T9951M"), java.math.BigDecimal.valueOf(2));
                return imported + " " + (grid.isNull("SAT_ID") ? "-" : grid.getBigDecimal("SAT_ID").toString());
            }));
        } finally {
            if (frame[0] != null) {
                close(frame[0]);
            }
            sql("DELETE FROM IBC_BXI WHERE IBC_NUM = 'T994951'", "DELETE FROM IBC_DTL WHERE IBC_NUM = 'T994951'",
                    "DELETE FROM IBC WHERE IBC_NUM = 'T994951'", "DELETE FROM PRODUCT WHERE PROD_ID IN (994951, 994952)",
                    "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994951", "DELETE FROM COLOR WHERE COLOR_ID = 994951",
                    "DELETE FROM SAT WHERE SAT_ID = 994951", "DELETE FROM SPEC WHERE SPEC_ID IN (994951, 994952)",
                    "DELETE FROM WAREH_DMODE WHERE WAREH_ID = 994951", "DELETE FROM WAREH WHERE WAREH_ID IN (994951, 994952)",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994951, 994952)",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994951, 994952)",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994951, 994952)");
        }
    }

    /**
     * A saved order of a box type with two box lines typed with their own sizes (no size assortment) and their piece
     * lines, opened: the box grid shows both lines with their sizes and boxes.
     */
    @Test
    public void savedBoxLinesShowWhenOpened() throws Exception {
        desktop();
        sql("INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (994943, 1, 'A'), (994944, 1, 'A')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994943, 'T994943', 'T994943', 'A'), "
                + "(994944, 'T994944', 'T994944', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994943, 1, 'T994943', 'F'), "
                + "(994944, 1, 'T994944', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994943, 1, 'WH'), (994944, 1, 'WH')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994943, 'T9949M', 'T9949M', 'M', 'T9949', 'F'), (994944, 'T9949L', 'T9949L', 'L', 'T9949', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994943, 'T9949C', 'T9949C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (994943, 'T994943', 'T994943', 0, 'T9949', 'T', 'T', 'F', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994943, 'T994943M', 994943, 994943, 994943, '', 'F'), (994944, 'T994943L', 994943, 994943, 994944, '', 'F')",
                "INSERT INTO IBC (UNIT_ID, IBC_NUM, DOC_DATE, BXI_ENABLED, EFFECTIVE, DELIV_WAREH_ID, RCV_WAREH_ID, PROGRESS, "
                + "SUSPENDED, CANCELLED, MULTI_IMPL, IMPL_BY_INS, PLAN_CTRL, TTL_QTY, TTL_VAL, OPR_ID, CHK_TIME) "
                + "VALUES (1, 'T994943', CURRENT_DATE, 'T', 'T', 994943, 994944, 'CK', 'F', 'F', 'T', 'T', 'F', 15, 75, 1, NOW())",
                "INSERT INTO IBO (UNIT_ID, IBO_NUM, IBC_NUM, DOC_DATE, BXI_ENABLED, DELIV_WAREH_ID, RCV_WAREH_ID, PROGRESS, SUSPENDED, "
                + "CANCELLED, EFFECTIVE, TTL_QTY, TTL_VAL, OPR_ID, OP_TIME) VALUES (1, 'T994943', 'T994943', CURRENT_DATE, 'T', "
                + "994943, 994944, 'PG', 'F', 'F', 'F', 15, 75, 1, NOW())",
                "INSERT INTO IBO_DTL (UNIT_ID, IBO_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL) VALUES "
                + "(1, 'T994943', 1, 994943, 7, 5, 1, 5, 0, 35), (1, 'T994943', 2, 994944, 8, 5, 1, 5, 0, 40)",
                "INSERT INTO IBO_BXI (UNIT_ID, IBO_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX) VALUES "
                + "(1, 'T994943', 1, 994943, 994943, '', '994943=1|994944=2', 3, 3), "
                + "(1, 'T994943', 2, 994943, 994943, '', '994943=2|994944=1', 3, 2)");
        com.jalratro.workbench.clientutil.BufferPool.clear();
        com.jalratro.crosslink.product.config.client.SpecHelper.clear();
        InternalOrderFrame[] frame = new InternalOrderFrame[1];
        try {
            frame[0] = launch(InternalOrderFrame.class);
            waitIdle(frame[0]);
            // Refresh, not import, loads the stored order into the frame.
            act(frame[0], "refreshAction", 300);
            waitIdle(frame[0]);
            assertNull(shownMessage());
            // Each row renders EGN_STR, QTY$SUM and BOX; QTY$SUM is 3 for both lines (1+2 and 2+1
            // pieces a box), and the prefix checks that the master row is T994943.
            assertEquals("T994943: 994943=1|994944=2 3 3, 994943=2|994944=1 3 2", onEdt(() -> {
                StorageDataSet grid = (StorageDataSet) field(frame[0], "bxiDataSet");
                StringBuilder lines = new StringBuilder(((StorageDataSet) field(frame[0], "masterDataSet")).getString("IBO_NUM") + ": ");
                for (int i = 0; i < grid.getRowCount(); i++) {
                    grid.goToRow(i);
                    lines.append(i > 0 ? ", " : "").append(grid.getString("EGN_STR")).append(' ')
                            .append(grid.getBigDecimal("QTY$SUM").intValue()).append(' ').append(grid.getBigDecimal("BOX").intValue());
                }
                return lines.toString();
            }));
        } finally {
            if (frame[0] != null) {
                close(frame[0]);
            }
            sql("DELETE FROM IBO_BXI WHERE IBO_NUM = 'T994943'", "DELETE FROM IBO_DTL WHERE IBO_NUM = 'T994943'",
                    "DELETE FROM IBO WHERE IBO_NUM = 'T994943'", "DELETE FROM IBC WHERE IBC_NUM = 'T994943'",
                    "DELETE FROM PRODUCT WHERE PROD_ID IN (994943, 994944)", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994943",
                    "DELETE FROM COLOR WHERE COLOR_ID = 994943", "DELETE FROM SPEC WHERE SPEC_ID IN (994943, 994944)",
                    "DELETE FROM WAREH WHERE WAREH_ID IN (994943, 994944)", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994943, 994944)",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994943, 994944)",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994943, 994944)");
        }
    }

    // Box grid: a line of a class without a price.

    /**
     * An order imported from a box contract that allows other products (SPL_ENABLED), prices from sales prices: a new box
     * line of a class without a sales price shows the code's message and goes on (M 1 + L 2 x 3 boxes of no value), is
     * deleted, and the order saves with the imported line.
     */
    @Test
    public void boxLineOfAClassWithoutPriceGoesOn() throws Exception {
        // The frame array is declared before the try so finally can close a frame that was
        // launched after seeding.
        InternalOrderFrame[] frame = new InternalOrderFrame[1];
        try {
            // Seeding inside the try means a seed that fails part way still reaches
            // dropPricelessBoxClass.
            seedPricelessBoxClass();
            // The price source is switched to 'SP' and SysParameterHelper cleared before launch;
            // finally sets 'TP' and clears it again.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'SP' WHERE PARM_ID = 'INTERNAL_BUSINESS_PRICE_SOURCE'");
            com.jalratro.workbench.config.client.SysParameterHelper.clear();
            frame[0] = launch(InternalOrderFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "newAction", 300);
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            EventQueue.invokeAndWait(() -> master.setString("IBC_NUM", "T994661"));
            act(frame[0], "importIbcAction", 300);
            waitIdle(frame[0]);
            // Adds a new, empty row to the box grid for the class without a price.
            act(frame[0], "bxiNewAction", 200);
            assertEquals("No sales price found for product T994662. true", onEdt(() -> {
                com.borland.dx.dataset.DataSet grid = (com.borland.dx.dataset.DataSet) field(frame[0], "bxiDataSet");
                String shown = null;
                // Setting class T994662 may throw a DataSetException; its message is kept rather
                // than failing the test, and the row is filled in after it.
                try {
                    grid.setString("PROD_CLS_CODE", "T994662");
                } catch (com.borland.dx.dataset.DataSetException e) {
                    shown = e.getMessage();
                }
                // Colour 994661, M 1, L 2 and 3 boxes match the imported line in everything but
                // the class.
                grid.setBigDecimal("COLOR_ID", java.math.BigDecimal.valueOf(994661));
                grid.setString("COLOR_CODE", "T9946C");
                grid.setBigDecimal(com.jalratro.econnect.ScreenFixture.sizeCell("T9946M"), java.math.BigDecimal.ONE);
                grid.setBigDecimal(com.jalratro.econnect.ScreenFixture.sizeCell("T9946L"), java.math.BigDecimal.valueOf(2));
                grid.setBigDecimal("BOX", java.math.BigDecimal.valueOf(3));
                // The expected "No sales price found for product T994662. true" is the caught
                // message followed by a null BOX_VAL.
                return shown + " " + grid.isNull("BOX_VAL");
            }));
            // Deleting the new box line leaves only the imported one, so the save below stores
            // that line alone.
            act(frame[0], "bxiDeleteAction", 200);
            EventQueue.invokeLater(() -> ((Action) field(frame[0], "saveAction")).actionPerformed(null));
            Thread.sleep(500);
            waitIdle(frame[0]);
            assertNull(shownMessage());
            // Exactly one box line, "994661=1|994662=2 3", must be stored for the order of this
            // contract.
            assertEquals("994661=1|994662=2 3", value("SELECT GROUP_CONCAT(CONCAT(EGN_STR, ' ', CAST(BOX AS SIGNED))) FROM IBO_BXI "
                    + "WHERE IBO_NUM IN (SELECT IBO_NUM FROM IBO WHERE IBC_NUM = 'T994661')"));
        } finally {
            if (frame[0] != null) {
                close(frame[0]);
            }
            // Sets 'TP' back and clears SysParameterHelper again, so later tests do not run with
            // 'SP'.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'TP' WHERE PARM_ID = 'INTERNAL_BUSINESS_PRICE_SOURCE'");
            com.jalratro.workbench.config.client.SysParameterHelper.clear();
            dropPricelessBoxClass();
        }
    }

    /**
     * An order imported from a checked contract of one line at 5: the line's unit price is cleared and the line posts,
     * its final price cleared with it.
     */
    @Test
    public void lineWithItsUnitPriceClearedPosts() throws Exception {
        desktop();
        // One contract line: product 994681, 3 at 5, value 15; the type and the contract have
        // BXI_ENABLED 'F', and no WAREH_DMODE row is seeded here.
        sql("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, ACTIVE) "
                + "VALUES ('T994681', 'T', 'T', 'F', 0, 'F', 'T')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (994681, 1, 'A'), (994682, 1, 'A')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994681, 'T994681', 'T994681', 'A'), "
                + "(994682, 'T994682', 'T994682', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994681, 1, 'T994681', 'F'), "
                + "(994682, 1, 'T994682', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994681, 1, 'WH'), (994682, 1, 'WH')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (994681, 'T994681', 'T994681', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (994681, 'T994681', 994681, 'F')",
                "INSERT INTO IBC (UNIT_ID, IBC_NUM, IBC_TYPE, DOC_DATE, BXI_ENABLED, EFFECTIVE, DELIV_WAREH_ID, RCV_WAREH_ID, PROGRESS, "
                + "SUSPENDED, CANCELLED, SPL_ENABLED, MULTI_IMPL, IMPL_BY_INS, PLAN_CTRL, TTL_QTY, TTL_VAL, TTL_DELIV_QTY, "
                + "TTL_DELIV_VAL, OPR_ID, CHK_TIME) VALUES (1, 'T994681', 'T994681', CURRENT_DATE, 'F', 'T', 994681, 994682, 'CK', "
                + "'F', 'F', 'F', 'T', 'T', 'F', 3, 15, 0, 0, 1, NOW())",
                "INSERT INTO IBC_DTL (UNIT_ID, IBC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, "
                + "TAX, DELIV_QTY, RCV_QTY, ADM_QTY) VALUES (1, 'T994681', 1, 994681, 3, 5, 1, 5, 0, 15, 0, 0, 0, 0)");
        InternalOrderFrame[] frame = new InternalOrderFrame[1];
        try {
            frame[0] = launch(InternalOrderFrame.class);
            waitIdle(frame[0]);
            act(frame[0], "newAction", 300);
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            EventQueue.invokeAndWait(() -> master.setString("IBC_NUM", "T994681"));
            act(frame[0], "importIbcAction", 300);
            waitIdle(frame[0]);
            // "1 true": after post the line count is still 1 and FNL_PRICE is null along with
            // UNIT_PRICE.
            assertEquals("1 true", onEdt(() -> {
                StorageDataSet lines = (StorageDataSet) field(frame[0], "detailDataSet");
                lines.first();
                // setAssignedNull marks UNIT_PRICE as explicitly null, and post then commits the
                // row with it.
                lines.setAssignedNull("UNIT_PRICE");
                lines.post();
                return lines.getRowCount() + " " + lines.isNull("FNL_PRICE");
            }));
        } finally {
            if (frame[0] != null) {
                close(frame[0]);
            }
            // Deletes the contract lines and contract before the product, class, warehouses and
            // units, and the type last.
            sql("DELETE FROM IBC_DTL WHERE IBC_NUM = 'T994681'", "DELETE FROM IBC WHERE IBC_NUM = 'T994681'",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 994681", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 994681",
                    "DELETE FROM WAREH WHERE WAREH_ID IN (994681, 994682)", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994681, 994682)",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994681, 994682)",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994681, 994682)", "DELETE FROM IBC_TYPE WHERE IBC_TYPE = 'T994681'");
        }
    }

    /**
     * A checked box contract T994661 (SPL_ENABLED) of class T994661 at 5, one box line M 1 + L 2 x 3 boxes, and a class
     * T994662 of the same sizes and colour with no price; warehouses 994661 and 994662.
     */
    private static void seedPricelessBoxClass() throws Exception {
        desktop();
        sql("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, BXI_ENABLED, ACTIVE) "
                + "VALUES ('T994661', 'T', 'T', 'T', 0, 'T', 'T')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (994661, 1, 'A'), (994662, 1, 'A')",
                "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (994661, 'ITOD', 'F')",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (994661, 'T994661', 'T994661', 'A'), "
                + "(994662, 'T994662', 'T994662', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (994661, 1, 'T994661', 'F'), "
                + "(994662, 1, 'T994662', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (994661, 1, 'WH'), (994662, 1, 'WH')",
                "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                + "(994661, 'T9946M', 'T9946M', 'M', 'T9946', 'F'), (994662, 'T9946L', 'T9946L', 'L', 'T9946', 'F')",
                "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (994661, 'T9946C', 'T9946C', 'F')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (994661, 'T994661', 'T994661', 0, 'T9946', 'T', 'T', 'F', 'A', 'T'), "
                + "(994662, 'T994662', 'T994662', 0, 'T9946', 'T', 'T', 'F', 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(994661, 'T994661M', 994661, 994661, 994661, '', 'F'), (994662, 'T994661L', 994661, 994661, 994662, '', 'F'), "
                + "(994663, 'T994662M', 994662, 994661, 994661, '', 'F'), (994664, 'T994662L', 994662, 994661, 994662, '', 'F')",
                "INSERT INTO IBC (UNIT_ID, IBC_NUM, IBC_TYPE, DOC_DATE, BXI_ENABLED, EFFECTIVE, DELIV_WAREH_ID, RCV_WAREH_ID, PROGRESS, "
                + "SUSPENDED, CANCELLED, SPL_ENABLED, MULTI_IMPL, IMPL_BY_INS, PLAN_CTRL, TTL_QTY, TTL_VAL, TTL_DELIV_QTY, "
                + "TTL_DELIV_VAL, OPR_ID, CHK_TIME) VALUES (1, 'T994661', 'T994661', CURRENT_DATE, 'T', 'T', 994661, 994662, 'CK', "
                + "'F', 'F', 'T', 'T', 'T', 'F', 9, 45, 0, 0, 1, NOW())",
                "INSERT INTO IBC_DTL (UNIT_ID, IBC_NUM, LINE_NUM, PROD_ID, QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, VAL, "
                + "TAX, DELIV_QTY, RCV_QTY, ADM_QTY) VALUES (1, 'T994661', 1, 994661, 3, 5, 1, 5, 0, 15, 0, 0, 0, 0), "
                + "(1, 'T994661', 2, 994662, 6, 5, 1, 5, 0, 30, 0, 0, 0, 0)",
                "INSERT INTO IBC_BXI (UNIT_ID, IBC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, UNIT_QTY, BOX, DELIV_BOX) "
                + "VALUES (1, 'T994661', 1, 994661, 994661, '', '994661=1|994662=2', 3, 3, 0)");
        // The two clear calls come after the seed, before the caller launches the frame.
        com.jalratro.workbench.clientutil.BufferPool.clear();
        com.jalratro.crosslink.product.config.client.SpecHelper.clear();
    }

    /** Drops the orders of contract T994661 and the seed of seedPricelessBoxClass. */
    private static void dropPricelessBoxClass() throws Exception {
        // Removes the orders of T994661 with their box and piece lines before the contract and its
        // lines. It then removes the products of both classes, the classes, colour, specs,
        // delivery mode, warehouses and units, and the type last.
        sql("DELETE FROM IBO_BXI WHERE IBO_NUM IN (SELECT IBO_NUM FROM IBO WHERE IBC_NUM = 'T994661')",
                "DELETE FROM IBO_DTL WHERE IBO_NUM IN (SELECT IBO_NUM FROM IBO WHERE IBC_NUM = 'T994661')",
                "DELETE FROM IBO WHERE IBC_NUM = 'T994661'", "DELETE FROM IBC_BXI WHERE IBC_NUM = 'T994661'",
                "DELETE FROM IBC_DTL WHERE IBC_NUM = 'T994661'", "DELETE FROM IBC WHERE IBC_NUM = 'T994661'",
                "DELETE FROM PRODUCT WHERE PROD_ID IN (994661, 994662, 994663, 994664)",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (994661, 994662)", "DELETE FROM COLOR WHERE COLOR_ID = 994661",
                "DELETE FROM SPEC WHERE SPEC_ID IN (994661, 994662)", "DELETE FROM WAREH_DMODE WHERE WAREH_ID = 994661",
                "DELETE FROM WAREH WHERE WAREH_ID IN (994661, 994662)", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (994661, 994662)",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (994661, 994662)",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (994661, 994662)", "DELETE FROM IBC_TYPE WHERE IBC_TYPE = 'T994661'");
    }
}
