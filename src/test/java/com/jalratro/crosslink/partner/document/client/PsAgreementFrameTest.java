/*
 * Turns on contract types and price scope for agreement discount lines, then enters a new
 * agreement with two discount lines on the screen. It saves, refreshes, locates the agreement
 * again and reads the lines back. Fixture rows are committed through ScreenFixture.sql, so CLEAN
 * runs before, to clear rows from an earlier run, and again in finally. Edits and actions run on
 * the event dispatch thread through onEdt, with waitIdle between steps so the screen's work
 * finishes before the next one.
 */
package com.jalratro.crosslink.partner.document.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.math.BigDecimal;

import javax.swing.Action;

import org.junit.Test;

/**
 * The agreement screen with contract types and price scope on for discounts: two discount lines of
 * one type with different price bands are saved, and show both after Refresh.
 */
public class PsAgreementFrameTest {

    /**
     * Child rows are deleted before the rows they refer to, and both parameters are set back to F,
     * undoing the test's update.
     */
    private static final String[] CLEAN = {"DELETE FROM PSA_DR WHERE VENDEE_ID = 992731",
        "DELETE FROM CHA WHERE VENDEE_ID = 992731", "DELETE FROM PSA WHERE VENDEE_ID = 992731",
        "DELETE FROM VENDEE WHERE VENDEE_ID = 992731", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992731",
        "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992731", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992731",
        "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID IN ('PSA_DR_PSC_TYPE_ENABLED', 'PSA_DR_PRICE_SCOPE_ENABLED')"};

    @Test
    public void twoPriceBandsOfOneTypeAreSaved() throws Exception {
        sql(CLEAN);
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992731, 'T992731', 'T992731', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992731, 1, 'T992731', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992731, 1, 'VE')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (992731, 1, 'A', 'R')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID IN ('PSA_DR_PSC_TYPE_ENABLED', 'PSA_DR_PRICE_SCOPE_ENABLED')");
        // Called after the parameter update so the screen reads the values just written, and again
        // in finally after CLEAN resets them.
        SysParameterHelper.clear();
        desktop();
        PsAgreementFrame frame = launch(PsAgreementFrame.class);
        try {
            waitIdle(frame);
            // masterDataSet is read as declared on MasterDetailFrame, and the actions as declared
            // on EntityFrame.
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                master.setString("VENDEE_NUM", "T992731");
                master.setBigDecimal("DFLT_TAX_RATE", BigDecimal.ONE);
                // Each band is {min price, max price, rate in percent}; a min of 0 is left unset,
                // and movePointLeft(2) turns 95 into 0.95.
                for (int[] band : new int[][] {{0, 100, 95}, {100, 200, 90}}) {
                    lines.insertRow(false);
                    lines.setString("PSC_TYPE", "STD");
                    if (band[0] > 0) {
                        lines.setBigDecimal("MIN_PRICE", new BigDecimal(band[0]));
                    }
                    lines.setBigDecimal("MAX_PRICE", new BigDecimal(band[1]));
                    lines.setBigDecimal("DISC_RATE", new BigDecimal(band[2]).movePointLeft(2));
                    lines.post();
                }
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            // No shown message means the save raised no error.
            assertNull(shownMessage());
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "refreshAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertTrue(onEdt(() -> {
                DataRow row = new DataRow(master, "VENDEE_ID");
                row.setBigDecimal("VENDEE_ID", new BigDecimal(992731));
                // Locate returns whether a head row for the fixture vendee was found.
                return master.locate(row, Locate.FIRST);
            }));
            waitIdle(frame);
            // Both lines keep type STD, and the first line's unset minimum is expected to read
            // back as 0; stripTrailingZeros prints a rate such as 0.90 as 0.9.
            assertEquals("STD 0-100 0.95, STD 100-200 0.9", onEdt(() -> {
                StringBuilder b = new StringBuilder();
                // first, inBounds and next visit every line of the located agreement in the data
                // set's order.
                for (lines.first(); lines.inBounds(); lines.next()) {
                    b.append(b.length() == 0 ? "" : ", ").append(lines.getString("PSC_TYPE")).append(' ')
                            .append(lines.getBigDecimal("MIN_PRICE").intValue()).append('-')
                            .append(lines.getBigDecimal("MAX_PRICE").intValue()).append(' ')
                            .append(lines.getBigDecimal("DISC_RATE").stripTrailingZeros().toPlainString());
                }
                return b.toString();
            }));
        } finally {
            close(frame);
            sql(CLEAN);
            SysParameterHelper.clear();
        }
    }
}
