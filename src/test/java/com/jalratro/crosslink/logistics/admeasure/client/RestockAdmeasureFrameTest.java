/*
 * Seeds a warehouse 992251 with 5 on hand of one product and a shop 992252 whose stock limit for
 * that product is minimum 2 and best 4, plus a restock contract type. On the restock screen it
 * sets the warehouse, the type and the shop, and asks for suggestions in static, minimum-stock
 * mode, expecting one. It then takes the suggestion, saves, and reads back the plan's product and
 * the shop's allocated quantity by SQL. cleanUp runs before the seed and after the class, so a
 * failed run leaves nothing behind for the next.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ServerFixture;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * A restock plan made on its screen: a shop below its minimum stock is suggested, the suggestion is
 * taken and the plan saved, with the planned product and the shop's line of it.
 */
public class RestockAdmeasureFrameTest {

    @AfterClass
    public static void cleanUp() throws Exception {
        // Allocation rows, plan lines and plan shops go before the plan, and stock, limits and
        // products go before their class, warehouse, shop and units.
        sql("DELETE FROM ADP_DTL_ALLOC WHERE RCV_UNIT_ID = 992252", "DELETE FROM ADP_DTL WHERE PROD_ID = 992251",
                "DELETE FROM ADP_SHOP WHERE SHOP_ID = 992252", "DELETE FROM ADP WHERE WAREH_ID = 992251",
                "DELETE FROM IBC_TYPE WHERE IBC_TYPE = 'T99225'", "DELETE FROM WAREH_STK_LMT WHERE WAREH_ID = 992252",
                "DELETE FROM WAREH_STK WHERE WAREH_ID = 992251", "DELETE FROM PRODUCT WHERE PROD_ID = 992251",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992251", "DELETE FROM SHOP WHERE SHOP_ID = 992252",
                "DELETE FROM WAREH WHERE WAREH_ID = 992251", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (992251, 992252)",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (992251, 992252)",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (992251, 992252)");
    }

    @Test
    public void suggestedRestockIsSavedAsPlan() throws Exception {
        // Cleans first as well, since a run that stopped before @AfterClass would otherwise leave
        // rows that clash with the inserts.
        cleanUp();
        // The shop has a stock limit row but no WAREH_STK row of its own, while the warehouse has
        // 5 of the product to supply. The type's DESCRIPTION 'T99225 restock' is the text the
        // combo box items are matched against below.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992251, 'T992251', 'T992251', 'A'), "
                + "(992252, 'T992252', 'T992252', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992251, 1, 'T992251', 'F'), "
                + "(992252, 1, 'T992252', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992251, 1, 'WH'), (992252, 1, 'SH')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                + "AST_ADOPTED) VALUES (992251, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, UNIT_STATUS) VALUES (992252, 1, 'A', 'A')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, STK_ADOPTED, QTY_DIGIT) VALUES "
                + "(992251, 'T992251', 'T992251', 'T', 0)",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                + "(992251, 'T992251', 992251, 0, 0, 'E1', 'F')",
                "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                + "(992251, 992251, 5, 0, 0, 0, 0)",
                "INSERT INTO WAREH_STK_LMT (WAREH_ID, PROD_ID, MIN_STK, BEST_STK) VALUES (992252, 992251, 2, 4)",
                "INSERT INTO IBC_TYPE (IBC_TYPE, DESCRIPTION, DELIV_WAREH_REQD, RCV_WAREH_REQD, DR_DIFF_JGD, MULTI_IMPL, "
                + "IMPL_BY_INS, IS_SPOT, FIXED_UNIT_PRICE, SPL_ENABLED, PLAN_CTRL, BXI_ENABLED, ACTIVE) VALUES "
                + "('T99225', 'T99225 restock', 'T', 'F', 'D', 'F', 'T', 'F', 'F', 'F', 'F', 'F', 'T')");
        desktop();
        RestockAdmeasureFrame frame = launch(RestockAdmeasureFrame.class);
        idle(frame, "wireWorker");
        onEdt(() -> {
            ((DataSet) field(frame, "masterDataSet")).setString("WAREH_NUM", "T992251");
            JComboBox<?> types = (JComboBox<?>) field(frame, "ibcTypeBox");
            // The loop does not stop at a match, so the last item whose text matches is the one
            // selected.
            for (int i = 0; i < types.getItemCount(); i++) {
                if ("T99225 restock".equals(String.valueOf(types.getItemAt(i)))) {
                    types.setSelectedIndex(i);
                }
            }
            ((Action) field(frame, "shopNewAction")).actionPerformed(null);
            DataSet shops = (DataSet) field(frame, "shopDataSet");
            shops.setString("SHOP_NUM", "T992252");
            shops.post();
            ((AbstractButton) field(frame, "staticModeRadio")).doClick();
            ((AbstractButton) field(frame, "minStockRadio")).doClick();
            ((Action) field(frame, "suggestionRefreshAction")).actionPerformed(null);
            return null;
        });
        // The suggestion refresh runs on wireWorker, so the test pauses and waits for it before
        // counting rows.
        Thread.sleep(500);
        idle(frame, "wireWorker");
        // The one product below the shop's minimum gives exactly one suggestion.
        assertEquals(1, (int) onEdt(() -> ((DataSet) field(frame, "suggestionDataSet")).getRowCount()));
        onEdt(() -> {
            ((JTable) field(frame, "suggestionTable")).setRowSelectionInterval(0, 0);
            ((Action) field(frame, "suggestionSelectAllAction")).actionPerformed(null);
            ((Action) field(frame, "saveAction")).actionPerformed(null);
            return null;
        });
        Thread.sleep(500);
        idle(frame, "wireWorker");
        // ADP_DTL and ADP_DTL_ALLOC are joined by plan only, not by line, which gives one row here
        // because the plan holds a single product.
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                ResultSet r = st.executeQuery("SELECT B.PROD_ID, C.QTY FROM ADP A INNER JOIN ADP_DTL B ON (A.UNIT_ID = B.UNIT_ID "
                        + "AND A.ADP_NUM = B.ADP_NUM) INNER JOIN ADP_DTL_ALLOC C ON (A.UNIT_ID = C.UNIT_ID AND A.ADP_NUM = "
                        + "C.ADP_NUM) WHERE A.WAREH_ID = 992251 AND C.RCV_UNIT_ID = 992252")) {
            assertEquals(true, r.next());
            assertEquals(992251, r.getInt(1));
            // The allocated 2 equals the shop's MIN_STK, not its BEST_STK of 4, in line with the
            // minimum-stock choice made above.
            assertEquals(2, r.getInt(2));
        }
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }
}
