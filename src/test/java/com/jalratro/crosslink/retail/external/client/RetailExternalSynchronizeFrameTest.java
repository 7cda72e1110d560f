/*
 * Seeds external system code T9928 with three shops, 992801 to 992803, opens the synchronize
 * frame, and picks T9928 in its combo in @Before, which then checks that all three shops are
 * selectable. The test double-clicks rows, and lists renders both data sets as one string that
 * each step is checked against. @After closes the frame and deletes the same rows that @Before
 * cleared at its start.
 */
package com.jalratro.crosslink.retail.external.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.workbench.config.client.SysCodeHelper;

import java.awt.event.MouseEvent;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * External Product Synchronize as SA: the shops of the chosen external system move between the
 * selectable and the selected list.
 */
public class RetailExternalSynchronizeFrameTest {
    private ExternalProductSynchronizeFrame frame;

    @Before
    public void openWithShops() throws Exception {
        // Removes rows left by an earlier failed run, which would clash with the inserts below.
        cleanUp();
        sql("INSERT INTO SYS_CODE_DTL (CODE_TYPE, UNIT_ID, CODE, DESCRIPTION, SEQ_NUM) VALUES ('EX_SYS_ID', 0, 'T9928', 'T9928', 1)");
        for (int id = 992801; id <= 992803; id++) {
            sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (" + id + ", 'T" + id + "', 'T" + id + "', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (" + id + ", 1, 'T" + id + "', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (" + id + ", 1, 'SH')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS, EX_SYS_ID) VALUES (" + id + ", 1, 'A', 'T9928')");
        }
        ScreenFixture.desktop();
        // The external systems' list is read again, now including T9928.
        SysCodeHelper.clear(); // the external systems' list is read again, with T9928
        frame = ScreenFixture.launch(ExternalProductSynchronizeFrame.class);
        idle(frame, "worker");
        // Selects the combo entry whose CodeValue code is T9928, wherever that entry falls in the
        // list.
        onEdt(() -> {
            JComboBox combo = (JComboBox) field(frame, "exSysIdCombo");
            for (int i = 0; i < combo.getItemCount(); i++) {
                if ("T9928".equals(((CodeValue) combo.getItemAt(i)).code)) {
                    combo.setSelectedIndex(i);
                }
            }
            return null;
        });
        idle(frame, "worker");
        // Exactly the three seeded shops are selectable and none are selected, which is the
        // starting state every test relies on.
        assertEquals("992801;992802;992803 |", lists());
    }

    @After
    public void closeAndCleanUp() throws Exception {
        if (frame != null) {
            ScreenFixture.close(frame);
        }
        cleanUp();
    }

    /** A double-click on a shop of one list moves that shop to the other list. */
    @Test
    public void doubleClickMovesTheClickedShop() throws Exception {
        // Row 1 of the selectable list is 992802.
        doubleClick("unselectedTable", 1);
        assertEquals("992801;992803 | 992802", lists());
        doubleClick("selectedTable", 0);
        // Row 0 of the selected list is 992802; it goes back to the end of the selectable list,
        // after 992803.
        assertEquals("992801;992803;992802 |", lists());
    }

    private void doubleClick(String table, int row) throws Exception {
        onEdt(() -> {
            JdbTable t = (JdbTable) field(frame, table);
            t.setRowSelectionInterval(row, row);
            // The click lands one pixel inside the cell at this row and column 0, so the table
            // resolves the event to that row.
            java.awt.Rectangle cell = t.getCellRect(row, 0, true);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 1, cell.y + 1, 2, false));
            return null;
        });
    }

    /** The shop ids of the selectable list, then of the selected list. */
    private String lists() throws Exception {
        // Produces "unselected |" followed by " selected" only when the selected list has rows,
        // for example "992801;992803 | 992802".
        return onEdt(() -> ids((DataSet) field(frame, "unselShopDataSet")) + " |"
                + (((DataSet) field(frame, "selShopDataSet")).getRowCount() == 0 ? ""
                        : " " + ids((DataSet) field(frame, "selShopDataSet"))));
    }

    private static String ids(DataSet ds) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ds.getRowCount(); i++) {
            // goToRow moves the data set's current row, so after this loop the cursor sits on the
            // last row.
            ds.goToRow(i);
            // toBigInteger drops any fraction digits, so each id prints as a whole number, joined
            // with ";".
            sb.append(sb.length() > 0 ? ";" : "").append(ds.getBigDecimal("SHOP_ID").toBigInteger());
        }
        return sb.toString();
    }

    private static void cleanUp() throws Exception {
        sql("DELETE FROM SHOP WHERE SHOP_ID BETWEEN 992801 AND 992803",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID BETWEEN 992801 AND 992803",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID BETWEEN 992801 AND 992803",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID BETWEEN 992801 AND 992803",
                "DELETE FROM SYS_CODE_DTL WHERE CODE_TYPE = 'EX_SYS_ID' AND CODE = 'T9928'");
    }
}
