package com.jalratro.crosslink.sales.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.StorageDataSet;

import java.awt.EventQueue;
import java.math.BigDecimal;

import javax.swing.Action;

import org.junit.Test;

/**
 * The sales contract screen, opened from the desktop: New leaves the type to choose among the seeded
 * contract types (it fills one in only when there is one) and the box lines empty; a saved contract
 * can be confirmed, then checked, and checked it registers its demand under the headquarters' policy.
 */
public class SalesContractFrameTest {

    @Test
    public void newContractLeavesTheTypeToChooseAndNoBoxLine() throws Exception {
        desktop();
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            frame[0] = launch(SalesContractFrame.class);
            Thread.sleep(1500);
            act(frame[0], "newAction", 500);
            assertEquals("", ((StorageDataSet) field(frame[0], "masterDataSet")).getString("SLC_TYPE"));
            assertEquals(0, ((StorageDataSet) field(frame[0], "bxiDataSet")).rowCount());
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
        }
    }

    @Test
    public void savedContractCanBeConfirmedThenChecked() throws Exception {
        desktop();
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (992771, 'T992771', 'T992771', 'A', 1)",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992771, 1, 'T992771', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (992771, 1, 'VE')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992771, 1, 'A')",
                "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (992771, 1, 'A', 'R')",
                "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 992771)",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (992771, 'T992771', 'T992771', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (992771, 'T992771', 992771, 'F')",
                "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                + "VALUES (992771, 'SP', 'R', 1, 0, 12, 1, 12, 'D')");
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            frame[0] = launch(SalesContractFrame.class);
            Thread.sleep(1500);
            act(frame[0], "newAction", 500);
            StorageDataSet master = (StorageDataSet) field(frame[0], "masterDataSet");
            EventQueue.invokeAndWait(() -> {
                master.setString("SLC_TYPE", "STD");
                master.setString("VENDEE_NUM", "T992771");
            });
            act(frame[0], "detailNewAction", 500);
            StorageDataSet detail = (StorageDataSet) field(frame[0], "detailDataSet");
            EventQueue.invokeAndWait(() -> {
                detail.setString("PROD_CODE", "T992771");
                detail.setBigDecimal("QTY", BigDecimal.valueOf(3));
            });
            act(frame[0], "saveAction", 500);
            assertEquals("PG", master.getString("PROGRESS"));
            assertTrue(((Action) field(frame[0], "confirmAction")).isEnabled());
            act(frame[0], "confirmAction", 500);
            assertEquals("CN", master.getString("PROGRESS"));
            assertTrue(((Action) field(frame[0], "checkAction")).isEnabled());
            act(frame[0], "checkAction", 500);
            assertEquals("CK", master.getString("PROGRESS"));
            assertEquals("3", value("SELECT CAST(EXPD_BND_QTY AS SIGNED) FROM DMD WHERE DMD_DOC_TYPE = 'SLC' AND PROD_ID = 992771"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            sql("DELETE FROM DMD_PROP WHERE DMD_DOC_TYPE = 'SLC' AND DMD_DOC_NUM IN (SELECT DMD_DOC_NUM FROM DMD WHERE PROD_ID = 992771)",
                    "DELETE FROM DMD WHERE PROD_ID = 992771",
                    "DELETE FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'SLC' AND TASK_DOC_NUM IN "
                    + "(SELECT SLC_NUM FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992771))",
                    "DELETE FROM SLC WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992771)",
                    "DELETE FROM PSC_DTL WHERE PSC_NUM IN (SELECT PSC_NUM FROM PSC WHERE VENDEE_ID = 992771)",
                    "DELETE FROM PSC WHERE VENDEE_ID = 992771", "DELETE FROM XPL WHERE PROD_CLS_ID = 992771",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 992771", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992771",
                    "DELETE FROM PSA WHERE VENDEE_ID = 992771", "DELETE FROM VENDEE WHERE VENDEE_ID = 992771",
                    "DELETE FROM PARTNER WHERE PTNR_ID = 992771", "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 992771",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992771", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992771");
        }
    }
}
