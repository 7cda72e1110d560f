package com.jalratro.crosslink.finance.generalledger.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.junit.Test;

/**
 * Voucher as SA: the cash-flow code typed on a line of the detail view stays when the lines are then
 * edited in the merged list view and the voucher saved (the merged view carries CF_CODE and CF_INVD).
 */
public class VoucherFrameTest {
    private static final String[] CLEAN = {"DELETE FROM VCH_DTL WHERE UNIT_ID = 1 AND AC_ID IN (992351, 992352)",
        "DELETE FROM VCH WHERE UNIT_ID = 1 AND REMARKS = 'T992351'",
        "DELETE FROM ACCOUNT WHERE AC_ID IN (992351, 992352)", "DELETE FROM AB_PF WHERE UNIT_ID = 1 AND AB_TYPE = 'T992351'"};

    @Test
    public void cashFlowCodeStaysThroughTheMergedView() throws Exception {
        sql(CLEAN);
        // the headquarters' account book, or one of the test's own when it has none
        sql("INSERT INTO AB_PF (UNIT_ID, AB_TYPE, AB_STATUS, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, CUR_FSCL_PERD) "
                + "SELECT 1, 'T992351', 'N', 2026, 1, 2026, 1 FROM DUAL WHERE NOT EXISTS (SELECT UNIT_ID FROM AB_PF WHERE UNIT_ID = 1)",
                "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, CF_INVD, DELETED) "
                + "SELECT 992351, AB_TYPE, 'T992351', 'Cash', 'T', 'D', 1, 'T', 'F' FROM AB_PF WHERE UNIT_ID = 1 UNION ALL "
                + "SELECT 992352, AB_TYPE, 'T992352', 'Sales', 'T', 'C', 1, 'F', 'F' FROM AB_PF WHERE UNIT_ID = 1");
        ScreenFixture.desktop();
        VoucherFrame frame = ScreenFixture.launch(VoucherFrame.class);
        try {
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            DataSet merged = (DataSet) field(frame, "mergeDataSet");
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                master.setString("VCH_KIND", "TF");
                master.setString("REMARKS", "T992351");
                lines.insertRow(false);
                lines.setString("AC_NUM", "T992351");
                lines.setBigDecimal("DB_VAL", new BigDecimal(100));
                lines.setString("CF_CODE", "T99");
                lines.post();
                lines.insertRow(false);
                lines.setString("AC_NUM", "T992352");
                lines.setBigDecimal("CR_VAL", new BigDecimal(100));
                lines.post();
                ((JTabbedPane) field(frame, "detailPane")).setSelectedComponent((JPanel) field(frame, "mergePanel"));
                merged.first();
                merged.setString("REMARKS", "merged");
                merged.post();
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertEquals(ScreenFixture.shownMessage(), "T99", value("SELECT B.CF_CODE FROM VCH A INNER JOIN VCH_DTL B ON "
                    + "(A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM) WHERE A.UNIT_ID = 1 AND A.REMARKS = 'T992351' AND B.AC_ID = 992351"));
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            sql(CLEAN);
        }
    }
}
