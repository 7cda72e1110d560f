package com.jalratro.crosslink.pricing.sales.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.savedLinesDeletedAndChanged;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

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
            assertEquals("T996902 20, T996903 25", savedLinesDeletedAndChanged(frame, "SPN_NUM", "T996901",
                    new String[] {"T996901", "T996902", "T996903"}, new BigDecimal(25)));
        } finally {
            close(frame);
            sql(CLEAN);
        }
    }
}
