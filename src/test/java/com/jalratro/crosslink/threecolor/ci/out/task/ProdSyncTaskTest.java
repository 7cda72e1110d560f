/*
 * Checks that ProdSyncTask splits queued product classes by the INTF_MAX_PROD_CLS_ID threshold.
 * The test sets the threshold to 200000, inserts two classes below it and one above with a single
 * product, and suspends the task of one lower class. It then runs the task once with an HQ
 * session. Afterwards only the suspended task may remain queued, the upper class and its product
 * must exist in the InterLink database, and one data id 2 log row must name it. The finally block
 * sets the parameter to 1 and deletes the rows in both databases.
 */
package com.jalratro.crosslink.threecolor.ci.out.task;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The product class sync task (ProdSyncTask.run through its own service session) over the sync
 * tasks queued (db trigger) for new headquarters classes, INTF_MAX_PROD_CLS_ID set to 200000 (an
 * installation whose older classes the other system has): one below it needs no copy and is
 * dropped; one at or above it is copied with its product into the
 * InterLink database of data id 2 (-Dtest.interlink.url, as .ci/run creates it) and logged; a
 * suspended one is left alone. Its rows are deleted afterwards.
 */
public class ProdSyncTaskTest {
    private static final String DS = "datasource.InterLink.DB.Local2.";

    @Test
    public void queuedClassesAreSynced() throws Exception {
        ClientSession session = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
        Properties settings = ServerFixture.start().getParameters();
        String url = System.getProperty("test.interlink.url", "jdbc:mariadb://localhost:3306/crosslink_interlink2");
        settings.setProperty(DS + "url", url);
        settings.setProperty(DS + "user", settings.getProperty("datasource.crosslink.user"));
        settings.setProperty(DS + "password", settings.getProperty("datasource.crosslink.password"));
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                Connection il = DriverManager.getConnection(url, settings.getProperty(DS + "user"), settings.getProperty(DS + "password"));
                Statement ist = il.createStatement()) {
            try {
                st.executeUpdate("UPDATE SYS_PARAMETER SET PARM_VALUE = '200000' WHERE PARM_ID = 'INTF_MAX_PROD_CLS_ID'");
                // Each class insert queues a PROD_CLS task through the trigger; the update below
                // relies on the task for 199902 existing.
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, PROD_CAT_ID, CTRL_UNIT_ID) VALUES "
                        + "(199901, 'T199901', 'Old', 'T1999', 1), (199902, 'T199902', 'Old', 'T1999', 1), "
                        + "(299901, 'T299901', 'New', 'T2999', 1)");
                // The only product, under 299901, the class at or above the threshold.
                st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID) VALUES "
                        + "(299901, 'T299901A', 299901, -1, -1)");
                // Suspending 199902's task keeps it out of the run, so it is the one task expected
                // to survive.
                st.executeUpdate("UPDATE INTF_ITEM_SYN_TASK SET SUSPENDED = 'T' WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID = 199902");
                new ProdSyncTask() {
                    public ClientSession getSession() {
                        return session;
                    }
                }.run();
                // The remaining ids must be exactly "199902": 199901 dropped without a copy,
                // 299901 consumed after copying, 199902 untouched; had none remained, GROUP_CONCAT
                // would give null.
                try (ResultSet rs = st.executeQuery("SELECT GROUP_CONCAT(OBJ_ID) FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = "
                        + "'PROD_CLS' AND OBJ_ID IN (199901, 199902, 299901)")) {
                    rs.next();
                    assertEquals("199902", rs.getString(1));
                }
                // Joined to PRODUCT so the check fails if the class was copied without its
                // product.
                try (ResultSet rs = ist.executeQuery("SELECT A.PROD_CLS_CODE, A.PROD_NAME, B.PROD_CODE FROM PROD_CLS A "
                        + "INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.PROD_CLS_ID = 299901")) {
                    assertTrue("copied into the InterLink database", rs.next());
                    assertEquals("T299901", rs.getString(1));
                    assertEquals("New", rs.getString(2));
                    assertEquals("T299901A", rs.getString(3));
                }
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INTF_ITEM_SYN_LOG WHERE OBJ_TYPE = 'PROD_CLS' "
                        + "AND SRC_ID = 299901 AND DATA_ID = '2'")) {
                    rs.next();
                    assertEquals(1, rs.getInt(1));
                }
            } finally {
                st.executeUpdate("UPDATE SYS_PARAMETER SET PARM_VALUE = '1' WHERE PARM_ID = 'INTF_MAX_PROD_CLS_ID'");
                // The same statements run on both connections, so these four tables must exist in
                // the InterLink database too; products go before their classes.
                for (Statement s : new Statement[] {st, ist}) {
                    s.executeUpdate("DELETE FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID IN (199901, 199902, 299901)");
                    s.executeUpdate("DELETE FROM INTF_ITEM_SYN_LOG WHERE OBJ_TYPE = 'PROD_CLS' AND SRC_ID = 299901");
                    s.executeUpdate("DELETE FROM PRODUCT WHERE PROD_CLS_ID IN (199901, 199902, 299901)");
                    s.executeUpdate("DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (199901, 199902, 299901)");
                }
            }
        }
    }
}
