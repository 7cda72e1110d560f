/*
 * Runs the point settle job over a one-member hierarchy that has no point documents, with
 * PA_XU_TX_ENABLED forced to F. The job must succeed and write yesterday as that unit's last
 * settle date. Setup uses the transaction's connection and everything is rolled back.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.PointSettleJobHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import static org.junit.Assert.assertTrue;

/**
 * The pointSettleJob over a hierarchy whose member unit has no point document (settled from the
 * documents, PA_XU_TX_ENABLED = F) marks that unit settled. Rolled back.
 */
public class PointSettleJobTest {

    @Test
    public void unitWithoutDocumentsIsMarkedSettled() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, ROOT_UNIT_ID) VALUES ('T992693', 'T992693', 1)");
                // Unit 992693 is the only member under root 1, and no unit row is inserted for it.
                st.executeUpdate("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES "
                        + "('T992693', 1, NULL, ''), ('T992693', 992693, 1, '1|')");
                // The job is pointed at this pay mode through POINT_PAY_MODE_CODE, so it finds one
                // whatever else is configured.
                st.executeUpdate("INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, EX_PMTD, GIVE_CHG, FIXED, DELETED) "
                        + "VALUES (992693, 'T992693', 'T992693', 'F', 'F', 'F', 'F')");
                st.executeUpdate("UPDATE SYS_PARAMETER SET PARM_VALUE = 'T992693' WHERE PARM_ID = 'POINT_PAY_MODE_CODE'");
                // Delete then insert makes the value F whether or not the row existed before.
                st.executeUpdate("DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'PA_XU_TX_ENABLED'");
                st.executeUpdate("INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE, DESCRIPTION) VALUES ('PA_XU_TX_ENABLED', 'F', 'Test')");
            }
            // No DAYS_DELAYED is given, unlike the deposit job.
            HashMap<String, Object> scope = new HashMap<String, Object>();
            scope.put("GLOBAL", false);
            scope.put("UNIT_HIER_ID", "T992693");
            VariantHolder<String> message = new VariantHolder<String>();
            assertTrue(message.value, WaiterFactory.getWaiter(PointSettleJobHome.class).settle(scope, message));
            try (Statement st = TxUnit.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT LAST_STL_DATE FROM PST_CTRL WHERE UNIT_HIER_ID = 'T992693' AND UNIT_ID = 992693 "
                         + "AND LAST_STL_DATE = CURDATE() - INTERVAL 1 DAY")) {
                assertTrue(rs.next());
            }
            TxUnit.setRollback();
            return null;
        });
    }
}
