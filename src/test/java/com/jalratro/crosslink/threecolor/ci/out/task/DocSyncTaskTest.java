/*
 * Tests that the ci.out document sync tasks copy a queued receipt note or sales return into the
 * InterLink database and report it to the sync service. The class setup starts the fixture server
 * and an HqtSyncService, points a Local2 datasource at the InterLink database, and writes
 * interlink.cfg into a temp folder. Each test seeds master rows with master, moves the document's
 * PROGRESS so a trigger queues a task, and runs the task through run. It then checks the task row,
 * the copied rows and the recorded service calls, and deletes every seeded row in finally.
 */
package com.jalratro.crosslink.threecolor.ci.out.task;

import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.workbench.types.Global;

import hqtsync.HqtSyncService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ci.out document tasks over what the db triggers queue: a goods receipt note received (CN to
 * RD: action R) and a sales return contract checked (its RTC CN to CK: action C; its return type
 * mapped in INTF_CI_RTC_TYPE_MAP), of a product
 * whose brand names data id 2, are copied as "@number" into the InterLink database of data id 2
 * (-Dtest.interlink.url, as .ci/run creates it) and taken by the HqtSync service (the stand-in,
 * started here and named in this test's interlink.cfg) through GrnSyncTask and SrcSyncTask run with
 * their own service session; their sync tasks are gone. Their rows are deleted afterwards.
 */
public class DocSyncTaskTest {
    /**
     * Prefix of the datasource keys for data id 2; the tests read back the same keys to open their
     * own InterLink connection.
     */
    private static final String DS = "datasource.InterLink.DB.Local2.";
    private static HqtSyncService hqtSync;
    private static File dir;
    private static String url;
    /**
     * Parameters of the running fixture server, with the DS datasource keys added to them in
     * startHqtSync.
     */
    private static Properties settings;
    /**
     * SA session for HQ, returned by the getSession override of each task the tests build.
     */
    private static ClientSession session;

    @BeforeClass
    public static void startHqtSync() throws Exception {
        session = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
        settings = ServerFixture.start().getParameters();
        url = System.getProperty("test.interlink.url", "jdbc:mariadb://localhost:3306/crosslink_interlink2");
        // The InterLink datasource reuses the crosslink user and password, so both databases must
        // accept the same credentials.
        settings.setProperty(DS + "url", url);
        settings.setProperty(DS + "user", settings.getProperty("datasource.crosslink.user"));
        settings.setProperty(DS + "password", settings.getProperty("datasource.crosslink.password"));
        hqtSync = new HqtSyncService(0);
        dir = Files.createTempDirectory("interlink").toFile();
        try (FileWriter cfg = new FileWriter(new File(dir, "interlink.cfg"))) {
            // The config names data id 2, maps that id to the port the service reports, and sets
            // the session name, which shows up as CROSSLINK in the expected call strings.
            cfg.write("DataId=2\n2=localhost:" + hqtSync.getPort() + "\nSession=CROSSLINK\n");
        }
    }

    @AfterClass
    public static void stopHqtSync() {
        hqtSync.stop();
    }

    /** Runs the task in the folder of interlink.cfg, the unit map read afresh. */
    private static void run(Runnable task) {
        String userDir = System.getProperty("user.dir");
        // Clearing the cached unit map before the task forces it to reread the UNIT rows this test
        // just seeded. Clearing it again afterwards keeps one test's mapping out of the next test.
        ShareSync.unitMapRs = null;
        System.setProperty("user.dir", dir.getPath());
        try {
            task.run();
        } finally {
            // Restored in finally so a failing task does not leave user.dir pointing at the temp
            // folder for later tests.
            System.setProperty("user.dir", userDir);
            ShareSync.unitMapRs = null;
        }
    }

    private static int count(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            // Aggregate queries always return one row, so the result of next is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    /** The remarks (the failure) of the document's sync task, null when none is left. */
    private static String remarks(Statement st, String type, String num) throws Exception {
        // With no matching rows, HAVING drops the single aggregate row and the method returns
        // null. A task still present with empty remarks yields 'left', so the assertion still
        // fails and shows a message.
        try (ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(REMARKS), 'left') FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = '" + type
                + "' AND DOC_NUM = '" + num + "' HAVING COUNT(*) > 0")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A brand naming data id 2, its product here and there, and two warehouses of HQ mapped. */
    private static void master(Statement st, Statement ist, int id) throws Exception {
        // The brand DESCRIPTION '2' is the data id that routes the product to InterLink 2.
        st.executeUpdate("INSERT INTO BRAND (BRAND_ID, BRAND_NAME, DESCRIPTION) VALUES ('T" + id + "', 'Test', '2')");
        st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, BRAND_ID, CTRL_UNIT_ID) VALUES (" + id + ", 'T" + id
                + "', 'T" + id + "', 1)");
        st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (" + id + ", 'T" + id + "A', " + id + ")");
        // For id n, shops n and n+1 of unit 1 map to shops n+10 and n+11 there. With n = 992461,
        // warehouse 992462 becomes 992472.
        st.executeUpdate("INSERT INTO UNIT (N_UNIT_ID, N_SHOP_ID, DATA_ID, O_UNIT_ID, O_SHOP_ID, O_SHOP_NUM) VALUES (1, " + id
                + ", '2', 1, " + (id + 10) + ", 'T" + (id + 10) + "'), (1, " + (id + 1) + ", '2', 1, " + (id + 11) + ", 'T" + (id + 11) + "')");
        // The InterLink product n+10 has the same code as the local product n, so the task can
        // resolve 992461 to 992471.
        ist.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_NUM) VALUES (" + (id + 10) + ", 'T" + id + "A', 'T" + id + "A')");
    }

    private static void clean(Statement st, Statement ist, int id) throws Exception {
        // UNIT rows are found by their mapped shop numbers, because the second test changes their
        // unit ids.
        st.executeUpdate("DELETE FROM UNIT WHERE DATA_ID = '2' AND O_SHOP_NUM IN ('T" + (id + 10) + "', 'T" + (id + 11) + "')");
        // Also clears any item sync task left for the product class.
        st.executeUpdate("DELETE FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID = " + id);
        st.executeUpdate("DELETE FROM PRODUCT WHERE PROD_ID = " + id);
        st.executeUpdate("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = " + id);
        st.executeUpdate("DELETE FROM BRAND WHERE BRAND_ID = 'T" + id + "'");
        ist.executeUpdate("DELETE FROM PRODUCT WHERE PROD_ID = " + (id + 10));
    }

    @Test
    public void receivedNoteIsSynced() throws Exception {
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                Connection il = DriverManager.getConnection(url, settings.getProperty(DS + "user"), settings.getProperty(DS + "password"));
                Statement ist = il.createStatement()) {
            try {
                master(st, ist, 992461);
                // The note starts at CN, so the later update to RD is the transition that queues
                // action R.
                st.executeUpdate("INSERT INTO GRN (UNIT_ID, GRN_NUM, RCV_MODE, FSCL_RCV_MODE, DELIV_UNIT_ID, DELIV_WAREH_ID, PROGRESS) "
                        + "VALUES (1, 'T992461', 'PURC', 'PURC', 1, 992462, 'CN')");
                st.executeUpdate("INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID) VALUES (1, 'T992461', 992461)");
                st.executeUpdate("INSERT INTO STB_DTL (UNIT_ID, STB_NUM, LINE_NUM, PROD_ID, QTY) VALUES (1, 'T992461', 1, 992461, 3)");
                st.executeUpdate("UPDATE GRN SET PROGRESS = 'RD' WHERE UNIT_ID = 1 AND GRN_NUM = 'T992461'");
                // Checked before the task runs, so a failure here points at the trigger and not at
                // the task.
                assertEquals("queued", 1, count(st, "SELECT COUNT(*) FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GRN' AND DOC_NUM = 'T992461' "
                        + "AND DOC_ACTION = 'R'"));
                // The anonymous subclass only supplies the shared session; everything else is the
                // task's own behaviour.
                run(new GrnSyncTask() {
                    public ClientSession getSession() {
                        return session;
                    }
                });
                assertEquals("the sync task is done", null, remarks(st, "GRN", "T992461"));
                try (ResultSet rs = ist.executeQuery("SELECT A.DELIV_WAREH_ID, B.WAREH_ID, C.PROD_ID, C.QTY FROM (GRN A INNER JOIN STB B ON "
                        + "(A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND "
                        + "B.STB_NUM = C.STB_NUM) WHERE A.UNIT_ID = 1 AND A.GRN_NUM = '@T992461'")) {
                    assertTrue("copied into the InterLink database", rs.next());
                    // Mapped through master's UNIT rows: delivery warehouse 992462 becomes 992472,
                    // STB warehouse 992461 becomes 992471, and product 992461 resolves to 992471
                    // by code. The quantity stays 3.
                    assertEquals("992472 992471 992471 3", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
                }
                assertTrue(hqtSync.getCalls().toString(), hqtSync.getCalls().contains("GrnReceive IN$CROSSLINK$1 1 @T992461 -> T:GrnReceive Grn 1 @T992461"));
            } finally {
                st.executeUpdate("DELETE FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GRN' AND DOC_NUM = 'T992461'");
                st.executeUpdate("DELETE FROM INTF_DOC_SYN_LOG WHERE SRC_DOC_TYPE = 'GRN' AND SRC_DOC_NUM = 'T992461'");
                for (String table : new String[] {"GRN WHERE GRN_NUM", "STB WHERE STB_NUM", "STB_DTL WHERE STB_NUM"}) {
                    // Each entry completes the statement, for example DELETE FROM STB WHERE
                    // STB_NUM = 'T992461' AND UNIT_ID = 1. The copy carries the '@' prefix.
                    st.executeUpdate("DELETE FROM " + table + " = 'T992461' AND UNIT_ID = 1");
                    ist.executeUpdate("DELETE FROM " + table + " = '@T992461' AND UNIT_ID = 1");
                }
                clean(st, ist, 992461);
            }
        }
    }

    /** A note delivered by its own unit, that unit mapped to another id there: both take that id once. */
    @Test
    public void receivedNoteOfItsOwnDeliveringUnitIsSynced() throws Exception {
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                Connection il = DriverManager.getConnection(url, settings.getProperty(DS + "user"), settings.getProperty(DS + "password"));
                Statement ist = il.createStatement()) {
            try {
                master(st, ist, 992491);
                // Both UNIT rows now map local unit 992491 to 992495 there. The note's own unit
                // and its delivering unit must therefore both come out as 992495.
                st.executeUpdate("UPDATE UNIT SET N_UNIT_ID = 992491, O_UNIT_ID = 992495 WHERE DATA_ID = '2' AND O_SHOP_NUM IN ('T992501', 'T992502')");
                st.executeUpdate("INSERT INTO GRN (UNIT_ID, GRN_NUM, RCV_MODE, FSCL_RCV_MODE, DELIV_UNIT_ID, DELIV_WAREH_ID, PROGRESS) "
                        + "VALUES (992491, 'T992491', 'PURC', 'PURC', 992491, 992492, 'CN')");
                st.executeUpdate("INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID) VALUES (992491, 'T992491', 992491)");
                st.executeUpdate("INSERT INTO STB_DTL (UNIT_ID, STB_NUM, LINE_NUM, PROD_ID, QTY) VALUES (992491, 'T992491', 1, 992491, 3)");
                st.executeUpdate("UPDATE GRN SET PROGRESS = 'RD' WHERE UNIT_ID = 992491 AND GRN_NUM = 'T992491'");
                run(new GrnSyncTask() {
                    public ClientSession getSession() {
                        return session;
                    }
                });
                assertEquals("the sync task is done", null, remarks(st, "GRN", "T992491"));
                try (ResultSet rs = ist.executeQuery("SELECT DELIV_UNIT_ID, DELIV_WAREH_ID FROM GRN WHERE UNIT_ID = 992495 AND GRN_NUM = '@T992491'")) {
                    assertTrue("copied into the InterLink database", rs.next());
                    // Delivery warehouse 992492 is shop n+1 and maps to 992502 (T992502). The
                    // delivering unit maps to 992495 just as the owning unit does.
                    assertEquals("992495 992502", rs.getInt(1) + " " + rs.getInt(2));
                }
            } finally {
                st.executeUpdate("DELETE FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GRN' AND DOC_NUM = 'T992491'");
                st.executeUpdate("DELETE FROM INTF_DOC_SYN_LOG WHERE SRC_DOC_TYPE = 'GRN' AND SRC_DOC_NUM = 'T992491'");
                for (String table : new String[] {"GRN WHERE GRN_NUM", "STB WHERE STB_NUM", "STB_DTL WHERE STB_NUM"}) {
                    st.executeUpdate("DELETE FROM " + table + " = 'T992491' AND UNIT_ID = 992491");
                    // The InterLink copy sits under the mapped unit 992495, not 992491.
                    ist.executeUpdate("DELETE FROM " + table + " = '@T992491' AND UNIT_ID = 992495");
                }
                clean(st, ist, 992491);
            }
        }
    }

    @Test
    public void checkedSalesReturnContractIsSynced() throws Exception {
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                Connection il = DriverManager.getConnection(url, settings.getProperty(DS + "user"), settings.getProperty(DS + "password"));
                Statement ist = il.createStatement()) {
            try {
                master(st, ist, 992481);
                // Maps return type T9924 to N. Nulling the cached map makes the task read the new
                // value.
                st.executeUpdate("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T9924=N' WHERE PARM_ID = 'INTF_CI_RTC_TYPE_MAP'");
                ShareSync.intfRtcDocTypeMap = null;
                st.executeUpdate("INSERT INTO RTC (RTC_NUM, RTC_TYPE, VENDEE_ID, VDE_WAREH_ID, VENDER_ID, VDR_WAREH_ID, PROGRESS, CANCELLED) "
                        + "VALUES ('T992481', 'T9924', 1, 992481, 1, 992482, 'CN', 'F')");
                st.executeUpdate("INSERT INTO RTC_DTL (RTC_NUM, UNIT_ID, LINE_NUM, PROD_ID, QTY, VAL) VALUES ('T992481', 1, 1, 992481, 2, 20)");
                st.executeUpdate("INSERT INTO SRC (UNIT_ID, SRC_NUM, RTC_NUM) VALUES (1, 'T992481', 'T992481')");
                st.executeUpdate("UPDATE RTC SET PROGRESS = 'CK' WHERE RTC_NUM = 'T992481'");
                assertEquals("queued", 1, count(st, "SELECT COUNT(*) FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'SRC' AND DOC_NUM = 'T992481' "
                        + "AND DOC_ACTION = 'C'"));
                run(new SrcSyncTask() {
                    public ClientSession getSession() {
                        return session;
                    }
                });
                assertEquals("the sync task is done", null, remarks(st, "SRC", "T992481"));
                // A checked sales return arrives in InterLink as a CRN with the same '@' number.
                assertEquals("copied into the InterLink database", 1, count(ist, "SELECT COUNT(*) FROM CRN WHERE UNIT_ID = 1 AND CRN_NUM = '@T992481'"));
                assertTrue(hqtSync.getCalls().toString(), hqtSync.getCalls().contains("CrnCheck IN$CROSSLINK$1 1 @T992481 -> T:CrnCheck Crn 1 @T992481"));
                // The sync log links the source SRC number to the destination number '@T992481'.
                assertEquals("logged", 1, count(st, "SELECT COUNT(*) FROM INTF_DOC_SYN_LOG WHERE SRC_DOC_TYPE = 'SRC' AND SRC_DOC_NUM = 'T992481' "
                        + "AND DEST_DOC_NUM = '@T992481'"));
            } finally {
                // Resets the type map to empty and clears the cache again, so later tests run
                // without the T9924 mapping.
                st.executeUpdate("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID = 'INTF_CI_RTC_TYPE_MAP'");
                ShareSync.intfRtcDocTypeMap = null;
                st.executeUpdate("DELETE FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'SRC' AND DOC_NUM = 'T992481'");
                st.executeUpdate("DELETE FROM INTF_DOC_SYN_LOG WHERE SRC_DOC_TYPE = 'SRC' AND SRC_DOC_NUM = 'T992481'");
                st.executeUpdate("DELETE FROM SRC WHERE SRC_NUM = 'T992481'");
                st.executeUpdate("DELETE FROM RTC_DTL WHERE RTC_NUM = 'T992481'");
                st.executeUpdate("DELETE FROM RTC WHERE RTC_NUM = 'T992481'");
                // Detail rows are removed before the header on the InterLink side.
                ist.executeUpdate("DELETE FROM CRN_DTL WHERE CRN_NUM = '@T992481'");
                ist.executeUpdate("DELETE FROM CRN WHERE CRN_NUM = '@T992481'");
                clean(st, ist, 992481);
            }
        }
    }
}
