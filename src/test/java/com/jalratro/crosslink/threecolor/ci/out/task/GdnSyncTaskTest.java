/*
 * Checks the whole sync life of one goods delivery note: first its delivery, then its reversal.
 * The test points the data id 2 data source at the test InterLink database, starts an HqtSync
 * service and writes an interlink.cfg naming its port into a temp folder. It then seeds a brand,
 * class, product, two mapped shops and a note that moves from CK to DD. Running GdnSyncTask with
 * user.dir on that folder must copy the note, call GdnDeliver and log the copy. Moving the note
 * back to CN and running again must call GdnAbolish and leave neither task nor log. The finally
 * block restores user.dir, stops the service and deletes every seeded row in both databases.
 */
package com.jalratro.crosslink.threecolor.ci.out.task;

import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.workbench.types.Global;

import hqtsync.HqtSyncService;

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
 * The goods delivery note sync task (GdnSyncTask.run through its own service session): a delivered
 * headquarters note (queued by the db trigger when it turns DD) whose product's brand names data
 * id 2 is copied as "@number" into the InterLink database of data id 2, delivered there through
 * the HqtSync service (the stand-in, started here and named in this test's interlink.cfg) and
 * logged; its sync task is gone. Its delivery reversed, the task abolishes it there. Its rows are
 * deleted afterwards.
 */
public class GdnSyncTaskTest {
    /**
     * Data source key prefix for data id 2; url, user and password are set under it below.
     */
    private static final String DS = "datasource.InterLink.DB.Local2.";

    @Test
    public void deliveredNoteIsSyncedThroughHqtSync() throws Exception {
        ClientSession session = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
        Properties settings = ServerFixture.start().getParameters();
        String url = System.getProperty("test.interlink.url", "jdbc:mariadb://localhost:3306/crosslink_interlink2");
        settings.setProperty(DS + "url", url);
        settings.setProperty(DS + "user", settings.getProperty("datasource.crosslink.user"));
        settings.setProperty(DS + "password", settings.getProperty("datasource.crosslink.password"));
        // Created within this test and stopped in finally, so getCalls holds only this test's
        // calls and can be compared as a whole list.
        HqtSyncService hqtSync = new HqtSyncService(0);
        File dir = Files.createTempDirectory("interlink").toFile();
        try (FileWriter cfg = new FileWriter(new File(dir, "interlink.cfg"))) {
            cfg.write("DataId=2\n2=localhost:" + hqtSync.getPort() + "\nSession=CROSSLINK\n");
        }
        // Saved before any change so each run and the finally block can put it back.
        String userDir = System.getProperty("user.dir");
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                Connection il = DriverManager.getConnection(url, settings.getProperty(DS + "user"), settings.getProperty(DS + "password"));
                Statement ist = il.createStatement()) {
            try {
                st.executeUpdate("INSERT INTO BRAND (BRAND_ID, BRAND_NAME, DESCRIPTION) VALUES ('T992451', 'Test', '2')");
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, BRAND_ID, CTRL_UNIT_ID) VALUES (992451, 'T992451', 'T992451', 1)");
                st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992451, 'T992451A', 992451)");
                // For data id 2, HQ shops 992451 and 992452 of unit 1 map to shops 992461 and
                // 992462.
                st.executeUpdate("INSERT INTO UNIT (N_UNIT_ID, N_SHOP_ID, DATA_ID, O_UNIT_ID, O_SHOP_ID, O_SHOP_NUM) VALUES "
                        + "(1, 992451, '2', 1, 992461, 'T992461'), (1, 992452, '2', 1, 992462, 'T992462')");
                // Inserted at CK; the update to DD below fires the trigger that queues the
                // delivery task.
                st.executeUpdate("INSERT INTO GDN (UNIT_ID, GDN_NUM, DELIV_MODE, FSCL_DELIV_MODE, RCV_UNIT_ID, RCV_WAREH_ID, PROGRESS) "
                        + "VALUES (1, 'T992451', 'TRAN', 'TRAN', 1, 992452, 'CK')");
                st.executeUpdate("INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID) VALUES (1, 'T992451', 992451)");
                st.executeUpdate("INSERT INTO STB_DTL (UNIT_ID, STB_NUM, LINE_NUM, PROD_ID, QTY) VALUES (1, 'T992451', 1, 992451, 3)");
                st.executeUpdate("UPDATE GDN SET PROGRESS = 'DD' WHERE UNIT_ID = 1 AND GDN_NUM = 'T992451'");
                // InterLink product id 992461 with the same code T992451A as local product 992451,
                // which the copied detail line must point at.
                ist.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_NUM) VALUES (992461, 'T992451A', 'T992451A')");
                // Cleared so the task reads the unit map again and sees the UNIT rows just
                // inserted.
                ShareSync.unitMapRs = null;
                // The task finds interlink.cfg from the current folder, so user.dir is switched to
                // the temp folder only around each run.
                System.setProperty("user.dir", dir.getPath());
                new GdnSyncTask() {
                    public ClientSession getSession() {
                        return session;
                    }
                }.run();
                System.setProperty("user.dir", userDir);
                // Zero rows means the task row was removed after the delivery succeeded.
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GDN' AND DOC_UNIT_ID = 1 "
                        + "AND DOC_NUM = 'T992451'")) {
                    rs.next();
                    assertEquals("the sync task is done", 0, rs.getInt(1));
                }
                try (ResultSet rs = ist.executeQuery("SELECT A.RCV_WAREH_ID, B.WAREH_ID, C.PROD_ID, C.QTY FROM (GDN A INNER JOIN STB B ON "
                        + "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND "
                        + "B.STB_NUM = C.STB_NUM) WHERE A.UNIT_ID = 1 AND A.GDN_NUM = '@T992451'")) {
                    assertTrue("copied into the InterLink database", rs.next());
                    // Receiving warehouse 992452 maps to 992462, stock warehouse 992451 to 992461,
                    // product 992451 to InterLink product 992461 by code, and quantity 3 is
                    // unchanged.
                    assertEquals(992462, rs.getInt(1));
                    assertEquals(992461, rs.getInt(2));
                    assertEquals(992461, rs.getInt(3));
                    assertEquals(3, rs.getInt(4));
                }
                // Exactly one call so far: GdnDeliver for the @-number under session
                // IN$CROSSLINK$1.
                assertEquals("[GdnDeliver IN$CROSSLINK$1 1 @T992451 -> T:GdnDeliver Gdn 1 @T992451]", hqtSync.getCalls().toString());
                // The log row is keyed by data dictionary CI, data id 2 and the source note, and
                // holds the copy's number.
                try (ResultSet rs = st.executeQuery("SELECT DEST_DOC_NUM FROM INTF_DOC_SYN_LOG WHERE DATA_DICT = 'CI' AND DATA_ID = '2' "
                        + "AND SRC_DOC_TYPE = 'GDN' AND SRC_DOC_UNIT_ID = 1 AND SRC_DOC_NUM = 'T992451'")) {
                    assertTrue("logged", rs.next());
                    assertEquals("@T992451", rs.getString(1));
                }
                // its delivery reversed (DD to CN, queued by the db trigger with action V): the copy is abolished there
                st.executeUpdate("UPDATE GDN SET PROGRESS = 'CN' WHERE UNIT_ID = 1 AND GDN_NUM = 'T992451'");
                // The unit map is not cleared before this second run, so the map read in the first
                // run is reused.
                System.setProperty("user.dir", dir.getPath());
                new GdnSyncTask() {
                    public ClientSession getSession() {
                        return session;
                    }
                }.run();
                System.setProperty("user.dir", userDir);
                // get(1) because the abolish call follows the deliver call recorded by the first
                // run.
                assertEquals("GdnAbolish IN$CROSSLINK$1 1 @T992451 -> T:GdnAbolish Gdn 1 @T992451", hqtSync.getCalls().get(1));
                // Both counts are summed in one query; zero means the abolish task was consumed
                // and the earlier log row removed.
                try (ResultSet rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GDN' AND DOC_UNIT_ID = 1 "
                        + "AND DOC_NUM = 'T992451') + (SELECT COUNT(*) FROM INTF_DOC_SYN_LOG WHERE SRC_DOC_TYPE = 'GDN' AND SRC_DOC_UNIT_ID = 1 "
                        + "AND SRC_DOC_NUM = 'T992451')")) {
                    rs.next();
                    assertEquals("the sync task is done and the log gone", 0, rs.getInt(1));
                }
            } finally {
                // Restores user.dir and the cache even when an assertion failed between a set and
                // its reset.
                System.setProperty("user.dir", userDir);
                ShareSync.unitMapRs = null;
                // Stopped before the deletes, so the service is released even if a delete throws.
                hqtSync.stop();
                st.executeUpdate("DELETE FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GDN' AND DOC_UNIT_ID = 1 AND DOC_NUM = 'T992451'");
                st.executeUpdate("DELETE FROM INTF_DOC_SYN_LOG WHERE SRC_DOC_TYPE = 'GDN' AND SRC_DOC_UNIT_ID = 1 AND SRC_DOC_NUM = 'T992451'");
                // The class insert queued a PROD_CLS item sync task, removed here with the class.
                st.executeUpdate("DELETE FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID = 992451");
                // Each entry is a table plus its number column, so one DELETE text serves the
                // local number and the @-prefixed copy.
                for (String table : new String[] {"GDN WHERE GDN_NUM", "STB WHERE STB_NUM", "STB_DTL WHERE STB_NUM"}) {
                    st.executeUpdate("DELETE FROM " + table + " = 'T992451' AND UNIT_ID = 1");
                    ist.executeUpdate("DELETE FROM " + table + " = '@T992451' AND UNIT_ID = 1");
                }
                // Master rows last, children before the rows they reference.
                st.executeUpdate("DELETE FROM UNIT WHERE DATA_ID = '2' AND O_SHOP_NUM IN ('T992461', 'T992462')");
                st.executeUpdate("DELETE FROM PRODUCT WHERE PROD_ID = 992451");
                st.executeUpdate("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992451");
                st.executeUpdate("DELETE FROM BRAND WHERE BRAND_ID = 'T992451'");
                ist.executeUpdate("DELETE FROM PRODUCT WHERE PROD_ID = 992461");
            }
        }
    }
}
