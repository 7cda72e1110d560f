/*
 * Drives the Purchase Contract Generate screen from the desktop and checks the contracts it writes
 * for vendor 993711. seed inserts the vendor, the warehouse, the contract types, the product class
 * and two demand lines. run opens the screen, picks the demand mode and contract type, and runs
 * refresh, select all, a typed vendor row, allocate all and generate, in that order. cleanUp
 * removes everything seeded or generated and restores the saved parameter. generate, seed, run and
 * cleanUp are package-visible, so the batch adjust test builds on the same contract. The box case
 * adds box types, sizes, eigen strings and box demand before seed, and removes them before
 * cleanUp.
 */
package com.jalratro.crosslink.purchase.order.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.clientutil.BufferPool;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JRadioButton;

import org.junit.Test;

/**
 * Purchase Contract Generate from the desktop on two demand lines (3 and 5 pieces): Select all,
 * a vendor typed in, Allocate all and Generate make one contract of that vendor with both
 * quantities, under the headquarters' seeded supply and demand policy.
 */
public class PurchaseContractGenerateFrameTest {

    @Test
    public void twoDemandLinesMakeOneContract() throws Exception {
        ScreenFixture.desktop();
        // Saved before seed sets the parameter to 'T', so the finally can restore it.
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        try {
            generate();
            // Exactly one contract must hold both demand lines.
            assertEquals("1", value("SELECT COUNT(*) FROM PSC WHERE VENDER_ID = 993711"));
            // Its quantities must be 3 and 5, in product order.
            assertEquals("3 5", value("SELECT GROUP_CONCAT(CAST(B.QTY AS SIGNED) ORDER BY B.PROD_ID SEPARATOR ' ') "
                    + "FROM PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.VENDER_ID = 993711 "
                    + "GROUP BY A.PSC_NUM"));
        } finally {
            cleanUp(absentable);
        }
    }

    /**
     * Box mode (a contract type of boxes): the checked sales contract's box demand (two lines typed by sizes, M 1 + L 2 x 3
     * and M 2 + L 1 x 2, no assortment, and one of the assortment S1, M 2 + L 2 x 1; their eigen strings registered as the
     * sales contract's save does) listed, allocated and generated makes the vendor's box contract, checked: its three box
     * lines, its pieces M 9 and L 10, its 6 boxes bound to the demand.
     */
    @Test
    public void boxDemandMakesTheBoxContract() throws Exception {
        ScreenFixture.desktop();
        String absentable = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
        try {
            // Type T993713 has BXI_ENABLED 'T'. Sizes M (993713) and L (993714) share group T9937,
            // and each eigen string lists spec=pieces per box, as its EGN_TBL_DTL rows repeat. The
            // three DMD_BXI rows ask for 3 boxes of 1 M + 2 L, 2 boxes of 2 M + 1 L, and 1 box of
            // assortment 993713, which is 2 M + 2 L.
            sql("INSERT INTO PSC_TYPE (PSC_TYPE, IS_PU_ITMD, IS_SL_ITMD, MULTI_IMPL, IMPL_BY_INS, IS_SPOT, IS_CMS, SPL_ENABLED, "
                    + "BXI_ENABLED) VALUES ('T993713', 'F', 'F', 'F', 'F', 'T', 'F', 'F', 'T')",
                    "INSERT INTO PUC_TYPE (PUC_TYPE, DESCRIPTION, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) "
                    + "VALUES ('T993713', 'T993713', 'T993713', 'D', 'F', 'T')",
                    "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                    + "(993713, 'T9937M', 'T9937M', 'M', 'T9937', 'F'), (993714, 'T9937L', 'T9937L', 'L', 'T9937', 'F')",
                    "INSERT INTO SAT (SAT_ID, SAT_NUM, SAT_NAME, EGN_STR, TTL_QTY, SPEC_GRP_ID) VALUES "
                    + "(993713, 'T9937S', 'T9937S', '993713=2|993714=2', 4, 'T9937')",
                    "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (993713, 'T9937C', 'T9937C', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, MULTI_COLOR, MULTI_SPEC, "
                    + "MULTI_EDITION, PROD_STATUS, SHARED) VALUES (993713, 'T993713', 'T993713', 0, 'T9937', 'T', 'T', 'F', 'A', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(993713, 'T993713M', 993713, 993713, 993713, '', 'F'), (993714, 'T993713L', 993713, 993713, 993714, '', 'F')",
                    "INSERT INTO EGN_TBL (EGN_STR, DESCRIPTION, TTL_QTY) VALUES ('993713=1|993714=2', 'T', 3), "
                    + "('993713=2|993714=1', 'T', 3), ('993713=2|993714=2', 'T', 4)",
                    "INSERT INTO EGN_TBL_DTL (EGN_STR, SPEC_ID, QTY) VALUES ('993713=1|993714=2', 993713, 1), ('993713=1|993714=2', "
                    + "993714, 2), ('993713=2|993714=1', 993713, 2), ('993713=2|993714=1', 993714, 1), ('993713=2|993714=2', 993713, "
                    + "2), ('993713=2|993714=2', 993714, 2)",
                    "INSERT INTO DMD_BXI (UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, "
                    + "DMD_BOX, STK_BOX, EXPD_EXT_BOX, EXT_BOX, EXPD_BND_BOX, BND_BOX, CLOSED) VALUES "
                    + "(1, 'SLC', 'T993713', 993713, 993713, '', '993713=1|993714=2', NULL, 3, 3, 0, 0, 0, 3, 0, 'F'), "
                    + "(1, 'SLC', 'T993713', 993713, 993713, '', '993713=2|993714=1', NULL, 3, 2, 0, 0, 0, 2, 0, 'F'), "
                    + "(1, 'SLC', 'T993713', 993713, 993713, '', '993713=2|993714=2', 993713, 4, 1, 0, 0, 0, 1, 0, 'F')");
            // seed adds the vendor, the warehouse and the parameter, and run then generates in the
            // box type.
            seed();
            run("T993713");
            String psc = "(SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711)";
            // Traced: boxes 3 + 2 + 1 = 6; M 1x3 + 2x2 + 2x1 = 9; L 2x3 + 1x2 + 2x1 = 10. The
            // query puts the progress and the bound box sum first. Each PSC_BXI line follows as
            // eigen string, assortment or '-', and boxes, and last come the pieces per product
            // from PSC_DTL.
            assertEquals("CK 6: 993713=1|993714=2 - 3, 993713=2|993714=1 - 2, 993713=2|993714=2 993713 1 / 993713 9, 993714 10",
                    value("SELECT CONCAT((SELECT CONCAT(MAX(A.PROGRESS), ' ', ROUND(SUM(C.BOX))) FROM (PSC A INNER JOIN PUC B ON "
                    + "(A.PSC_NUM = B.PSC_NUM)) INNER JOIN SD_BND_BXI C ON (B.PUC_NUM = C.SUP_DOC_NUM) WHERE A.VENDER_ID = 993711), "
                    + "': ', GROUP_CONCAT(CONCAT(EGN_STR, ' ', COALESCE(SAT_ID, '-'), ' ', ROUND(BOX)) ORDER BY EGN_STR SEPARATOR "
                    + "', '), ' / ', (SELECT GROUP_CONCAT(CONCAT(PROD_ID, ' ', ROUND(QTY)) ORDER BY PROD_ID SEPARATOR ', ') FROM "
                    + "PSC_DTL WHERE PSC_NUM IN " + psc + ")) FROM PSC_BXI WHERE PSC_NUM IN " + psc));
        } finally {
            // Box rows go first, while PSC and PUC still exist for the subqueries, and EGN_TBL_DTL
            // goes before EGN_TBL; cleanUp then removes the contract and the rest.
            String psc = "(SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711)";
            sql("DELETE FROM SD_BND_BXI WHERE DMD_DOC_NUM = 'T993713'",
                    "DELETE FROM SUP_BXI WHERE SUP_DOC_NUM IN (SELECT PUC_NUM FROM PUC WHERE PSC_NUM IN " + psc + ")",
                    "DELETE FROM PSC_BXI WHERE PSC_NUM IN " + psc, "DELETE FROM DMD_BXI WHERE DMD_DOC_NUM = 'T993713'",
                    "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 993713", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 993713",
                    "DELETE FROM COLOR WHERE COLOR_ID = 993713", "DELETE FROM SAT WHERE SAT_ID = 993713",
                    "DELETE FROM SPEC WHERE SPEC_ID IN (993713, 993714)", "DELETE FROM PUC_TYPE WHERE PUC_TYPE = 'T993713'",
                    "DELETE FROM PSC_TYPE WHERE PSC_TYPE = 'T993713'", "DELETE FROM EGN_TBL_DTL WHERE SPEC_ID IN (993713, 993714)",
                    "DELETE FROM EGN_TBL WHERE EGN_STR LIKE '993713=%'");
            cleanUp(absentable);
        }
    }

    /**
     * Makes the contract of vendor 993711 through the Generate screen: products T993711 and T993712
     * (class T993711, QTY_DIGIT 0) with 3 and 5 pieces, warehouse T993712.
     */
    static void generate() throws Exception {
        // seed must precede run, which lists the demand that seed inserted.
        seed();
        run("T993711");
    }

    /** The vendor, warehouse, type, products and demand lines generate() takes. */
    static void seed() throws Exception {
        // The parameter is set to 'T' for the generation. The demand lines ask for 3 of 993711 and
        // 5 of 993712 under document T993711, with equal expected bound and ext quantities and
        // nothing bound yet.
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'",
                "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (993711, 'T993711', 'T993711', 'A'), "
                + "(993712, 'T993712', 'T993712', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (993711, 1, 'T993711', 'F'), "
                + "(993712, 1, 'T993712', 'F')",
                "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (993711, 1, 'VD'), (993712, 1, 'WH')",
                "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (993711, 1, 'A')",
                "INSERT INTO VENDER (VENDER_ID, OWNER_ID, VDR_STATUS) VALUES (993711, 1, 'A')",
                "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (993712, 1, 'A')",
                "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (993712, 'PURC', 'F')",
                "INSERT INTO PSC_TYPE (PSC_TYPE, IS_PU_ITMD, IS_SL_ITMD, MULTI_IMPL, IMPL_BY_INS, IS_SPOT, IS_CMS, SPL_ENABLED) "
                + "VALUES ('T993711', 'F', 'F', 'F', 'F', 'T', 'F', 'F')",
                "INSERT INTO PUC_TYPE (PUC_TYPE, DESCRIPTION, PSC_TYPE, PU_BRDG_MODE, AC_REQD, ACTIVE) "
                + "VALUES ('T993711', 'T993711', 'T993711', 'D', 'F', 'T')",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_STATUS, SHARED, QTY_DIGIT) "
                + "VALUES (993711, 'T993711', 'T993711', 'A', 'T', 0)",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (993711, 'T993711', 993711), "
                + "(993712, 'T993712', 993711)",
                "INSERT INTO DMD (UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_ID, DMD_QTY, EXPD_BND_QTY, EXPD_EXT_QTY, BND_QTY) "
                + "VALUES (1, 'SLC', 'T993711', 993711, 3, 3, 3, 0), (1, 'SLC', 'T993711', 993712, 5, 5, 5, 0)");
    }

    /**
     * The screen's job in the given purchase contract type (its lookups read afresh): Refresh, Select All, the vendor,
     * Allocate All, Generate.
     */
    static void run(String pucType) throws Exception {
        // Both caches are cleared so that types and specs inserted just before are picked up.
        BufferPool.clear();
        SpecHelper.clear();
        // A one-element array lets the finally lambda dispose a screen assigned inside try, and
        // skip dispose when the launch failed.
        PurchaseContractGenerateFrame[] opened = new PurchaseContractGenerateFrame[1];
        try {
            PurchaseContractGenerateFrame frame = opened[0] = ScreenFixture.launch(PurchaseContractGenerateFrame.class);
            idle(frame, "wireWorker");
            // The mode and the contract type are set before the refresh, so the source is loaded
            // for them.
            onEdt(() -> {
                ((JRadioButton) field(frame, "sdbModeRadio")).setSelected(true);
                ((DataSet) field(frame, "configSet")).setString("PUC_TYPE", pucType);
                return null;
            });
            act(frame, "sourceRefreshAction", 200);
            idle(frame, "wireWorker");
            act(frame, "sourceSelectAllAction", 0);
            // A new vendor row gets the unit numbers seed gave the vendor and the warehouse, and
            // is posted before allocation.
            act(frame, "venderNewAction", 0);
            onEdt(() -> {
                DataSet venders = (DataSet) field(frame, "venderDataSet");
                venders.setString("VENDER_NUM", "T993711");
                venders.setString("VDE_WAREH_NUM", "T993712");
                venders.post();
                return null;
            });
            act(frame, "demandAllocateAllAction", 0);
            // Generate is followed by an idle on wireWorker before the finally disposes the
            // screen.
            act(frame, "generateAction", 200);
            idle(frame, "wireWorker");
        } finally {
            // Runs even on failure: every showing dialog is disposed, then the screen itself.
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        w.dispose();
                    }
                }
                if (opened[0] != null) {
                    opened[0].dispose();
                }
                return null;
            });
        }
    }

    /** Deletes what generate() made, and the contracts of its vendor, and restores the parameter. */
    static void cleanUp(String absentable) throws Exception {
        // puc holds the subquery of PSC numbers, and pucNum the PUC numbers under them. Both read
        // PSC and PUC, so every row found through them is deleted before PUC and PSC themselves.
        // Deleting by VENDER_ID also removes the vendor's adjustment contracts.
        String puc = "(SELECT PSC_NUM FROM PSC WHERE VENDER_ID = 993711)";
        String pucNum = "(SELECT PUC_NUM FROM PUC WHERE PSC_NUM IN " + puc + ")";
        // Children go before parents all the way down to the units, and the parameter is set back
        // last to the value the caller saved.
        sql("DELETE FROM SD_BND WHERE UNIT_ID = 1 AND DMD_DOC_NUM = 'T993711'",
                "DELETE FROM SUP_PROP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN " + pucNum,
                "DELETE FROM SUP WHERE UNIT_ID = 1 AND SUP_DOC_TYPE = 'PUC' AND SUP_DOC_NUM IN " + pucNum,
                "DELETE FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'PUC' AND TASK_DOC_NUM IN " + pucNum,
                "DELETE FROM PSC_DTL WHERE PSC_NUM IN " + puc,
                "DELETE FROM PUC WHERE PSC_NUM IN " + puc,
                "DELETE FROM PSC WHERE VENDER_ID = 993711",
                "DELETE FROM DMD WHERE UNIT_ID = 1 AND DMD_DOC_NUM = 'T993711'",
                "DELETE FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID = 993711",
                "DELETE FROM PRODUCT WHERE PROD_CLS_ID = 993711",
                "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 993711",
                "DELETE FROM PUC_TYPE WHERE PUC_TYPE = 'T993711'",
                "DELETE FROM PSC_TYPE WHERE PSC_TYPE = 'T993711'",
                "DELETE FROM WAREH_RMODE WHERE WAREH_ID = 993712",
                "DELETE FROM WAREH WHERE WAREH_ID = 993712",
                "DELETE FROM VENDER WHERE VENDER_ID = 993711",
                "DELETE FROM PARTNER WHERE PTNR_ID = 993711",
                "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID IN (993711, 993712)",
                "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (993711, 993712)",
                "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (993711, 993712)",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = '" + absentable + "' WHERE PARM_ID = 'PURCHASE_PRICE_ABSENTABLE'");
    }
}
