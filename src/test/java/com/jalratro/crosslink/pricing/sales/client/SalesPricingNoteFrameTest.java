package com.jalratro.crosslink.pricing.sales.client;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.math.BigDecimal;

import javax.swing.Action;

import org.junit.Test;

/**
 * A sales pricing note saved with three lines (numbered by the database) has at once a line deleted
 * and another changed: saved, it shows the same after Refresh.
 */
public class SalesPricingNoteFrameTest {

    private static final String[] CLEAN = {"DELETE FROM SPN_DTL WHERE PROD_CLS_ID IN (996901, 996902, 996903)",
        "DELETE FROM SPN_SCP WHERE SPN_NUM IN (SELECT SPN_NUM FROM SPN WHERE REMARKS = 'T996901')",
        "DELETE FROM SPN WHERE REMARKS = 'T996901'", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (996901, 996902, 996903)"};

    @Test
    public void savedLinesAreDeletedAndChangedAtOnce() throws Exception {
        sql(CLEAN);
        sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, LST_PRICE, PROD_STATUS, SHARED) VALUES "
                + "(996901, 'T996901', 'T996901', 10, 'A', 'T'), (996902, 'T996902', 'T996902', 20, 'A', 'T'), "
                + "(996903, 'T996903', 'T996903', 30, 'A', 'T')");
        desktop();
        SalesPricingNoteFrame frame = launch(SalesPricingNoteFrame.class);
        try {
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                master.setString("REMARKS", "T996901");
                for (String code : new String[] {"T996901", "T996902", "T996903"}) {
                    lines.insertRow(false);
                    lines.setString("PROD_CLS_CODE", code);
                    lines.post();
                }
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertNull(shownMessage());
            onEdt(() -> {
                lines.first();
                ((Action) field(frame, MasterDetailFrame.class, "detailDeleteAction")).actionPerformed(null);
                lines.last();
                lines.setBigDecimal("FNL_PRICE", new BigDecimal(25));
                lines.post();
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertNull(shownMessage());
            String spnNum = value("SELECT SPN_NUM FROM SPN WHERE REMARKS = 'T996901'");
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "refreshAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertTrue(onEdt(() -> {
                DataRow row = new DataRow(master, "SPN_NUM");
                row.setString("SPN_NUM", spnNum);
                return master.locate(row, Locate.FIRST);
            }));
            waitIdle(frame);
            assertEquals("T996902 20, T996903 25", onEdt(() -> {
                StringBuilder b = new StringBuilder();
                for (lines.first(); lines.inBounds(); lines.next()) {
                    b.append(b.length() == 0 ? "" : ", ").append(lines.getString("PROD_CLS_CODE")).append(' ')
                            .append(lines.getBigDecimal("FNL_PRICE").stripTrailingZeros().toPlainString());
                }
                return b.toString();
            }));
        } finally {
            close(frame);
            sql(CLEAN);
        }
    }
}
