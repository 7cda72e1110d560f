package com.jalratro.crosslink.threecolor.ci.out.task;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;

/**
 * The product class sync task (ProdSyncTask.run through its own service session): the sync task
 * queued (db trigger) for a new class below INTF_MAX_PROD_CLS_ID (200000 when unset) needs no copy
 * and is dropped; a suspended one is left alone. Its rows are deleted afterwards.
 */
public class ProdSyncTaskTest {

    @Test
    public void pendingTaskOfAnOldClassIsDropped() throws Exception {
        ClientSession session = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
            try {
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, CTRL_UNIT_ID) VALUES "
                        + "(199901, 'T199901', 1), (199902, 'T199902', 1)");
                st.executeUpdate("UPDATE INTF_ITEM_SYN_TASK SET SUSPENDED = 'T' WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID = 199902");
                new ProdSyncTask() {
                    public ClientSession getSession() {
                        return session;
                    }
                }.run();
                try (ResultSet rs = st.executeQuery("SELECT GROUP_CONCAT(OBJ_ID) FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = "
                        + "'PROD_CLS' AND OBJ_ID IN (199901, 199902)")) {
                    rs.next();
                    assertEquals("199902", rs.getString(1));
                }
            } finally {
                st.executeUpdate("DELETE FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID IN (199901, 199902)");
                st.executeUpdate("DELETE FROM PROD_CLS WHERE PROD_CLS_ID IN (199901, 199902)");
            }
        }
    }
}
