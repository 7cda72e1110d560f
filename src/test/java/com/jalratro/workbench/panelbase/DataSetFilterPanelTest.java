/*
 * Builds a one-row dataset whose timestamp falls in the afternoon, loads the panel's filter fields
 * from the config named after this test, and sets only the to-date, with no time, to that same
 * day. The panel must then both match the row in memory and build a filter tree whose upper bound
 * lies after the row's time.
 */
package com.jalratro.workbench.panelbase;

import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;

import java.sql.Timestamp;

import org.junit.Test;

/** A range filter on a timestamp column takes in the whole of its to-date. */
public class DataSetFilterPanelTest {

    @Test
    public void toDateTakesRowsLaterThatDay() {
        StorageDataSet rows = new StorageDataSet();
        rows.setColumns(new Column[] { new Column("OP_TIME", "Time", Variant.TIMESTAMP) });
        rows.open();
        rows.insertRow(false);
        Timestamp afternoon = Timestamp.valueOf("2026-12-15 15:30:00");
        rows.setTimestamp("OP_TIME", afternoon);
        rows.post();
        DataSetFilterPanel panel = new DataSetFilterPanel();
        panel.loadConfig(rows, "com/jalratro/workbench/panelbase/DataSetFilterPanelTest#panel");
        // Only the date is set. The afternoon row still has to fall inside the range.
        panel.getFilterDataSet().setDate("OP_TIME#TO_DATE", java.sql.Date.valueOf("2026-12-15"));
        assertTrue(panel.match(rows));
        ConditionLeafNode to = (ConditionLeafNode) ((ConditionJointNode) panel.buildFilterTree().getRoot()).getChildren().get(0);
        // The first child of the root holds the to-date bound. It must be later than the row's
        // time, not the start of that day.
        assertTrue(((java.util.Date) to.getValue(0)).after(afternoon));
    }
}
