/*
 * Opens the commissioned warehouse frame on the desktop as SA after seeding two warehouses, each
 * tied to its own fiscal unit. It switches the frame to advanced mode and adds the fiscal unit
 * code to the sort list through the panel's own widgets, then refreshes. It reads the master data
 * set back in row order and keeps only the seeded warehouses. Private fields are reached through
 * ScreenFixture.field, and every UI step runs on the event thread with waitIdle between steps.
 * CLEAN runs before the test and again in finally.
 */
package com.jalratro.crosslink.finance.document.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.Container;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JRadioButton;

import org.junit.Test;

/**
 * Commissioned Warehouse as SA: the list sorted on the fiscal unit's code (advanced mode) shows each
 * warehouse's fiscal unit code and name in that order.
 */
public class CommissionedWarehouseFrameTest {
    /**
     * Deletes run children first. Units 992341 and 992342 are plain fiscal units with no owner or
     * classification rows, so only the two warehouse units need those deletes.
     */
    private static final String[] CLEAN = {"DELETE FROM WAREH WHERE WAREH_ID IN (992343, 992344)",
        "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (992343, 992344)",
        "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (992343, 992344)",
        "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (992341, 992342, 992343, 992344)"};

    @Test
    public void listSortsOnTheFiscalUnit() throws Exception {
        sql(CLEAN);
        // The codes are chosen so that the two sorts disagree. Warehouse 992343 has fiscal unit
        // T99234Z and warehouse 992344 has T99234A, so warehouse order puts Z first while fiscal
        // code order puts A first.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992341, 'T99234Z', 'Fiscal Z', 'A'), "
                + "(992342, 'T99234A', 'Fiscal A', 'A'), (992343, 'T992343', 'T992343', 'A'), (992344, 'T992344', 'T992344', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992343, 1, 'T992343'), (992344, 1, 'T992344')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992343, 1, 'DW'), (992344, 1, 'DW')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS, FSCL_UNIT_ID) VALUES (992343, 1, 'A', 992341), "
                + "(992344, 1, 'A', 992342)");
        ScreenFixture.desktop();
        CommissionedWarehouseFrame frame = ScreenFixture.launch(CommissionedWarehouseFrame.class);
        try {
            waitIdle(frame);
            onEdt(() -> {
                ((JRadioButton) field(frame, EntityFrame.class, "advancedModeRadio")).doClick();
                Object panel = field(frame, EntityFrame.class, "sortListPanel");
                JList<?> available = (JList<?>) field(panel, "availableList");
                for (int i = 0; i < available.getModel().getSize(); i++) {
                    // The trailing space stops a longer column name that shares this prefix from
                    // matching. If several entries match, the last one stays selected.
                    if (available.getModel().getElementAt(i).toString().startsWith("FSCL_UNIT_CODE ")) {
                        available.setSelectedIndex(i);
                    }
                }
                // the sort list panel's buttons below its lists: Add first
                ((JButton) ((Container) ((Container) panel).getComponent(1)).getComponent(0)).doClick();
                return null;
            });
            waitIdle(frame);
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "refreshAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            // No error message may have been shown by the sorted refresh.
            assertNull(ScreenFixture.shownMessage());
            DataSet list = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            String shown = onEdt(() -> {
                StringBuilder s = new StringBuilder();
                // Walks every row but keeps only the seeded warehouses by their T99234 number
                // prefix, so other warehouses in the list do not affect the result.
                for (list.first(); list.inBounds(); list.next()) {
                    if (list.getString("WAREH_NUM").startsWith("T99234")) {
                        s.append(list.getString("FSCL_UNIT_CODE")).append(' ').append(list.getString("FSCL_UNIT_NAME")).append(';');
                    }
                }
                return s.toString();
            });
            // A before Z means the rows came back ordered by fiscal unit code, not by warehouse.
            assertEquals("T99234A Fiscal A;T99234Z Fiscal Z;", shown);
        } finally {
            // Disposes the frame on the event thread even when an assertion failed, before the
            // seed rows are removed.
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            sql(CLEAN);
        }
    }
}
