/*
 * Inserts two failed interface document tasks straight into EXT_INTF_DOC_TASK, runs the reset task
 * once with a session it hands in, and reads the statuses back in document number order. One task
 * has been tried 3 times and must come back PEND; the other has been tried 50 times and must stay
 * FAIL. The rows are written on a separate JDBC connection, not inside a rolled-back server call,
 * so the finally block deletes them whether or not the assertion holds.
 */
package com.jalratro.crosslink.victor.task;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;

/**
 * The reset task of the interface monitor (ExtInterfaceDocTaskResetTask.run through its own
 * service session): failed interface document tasks go back to pending, except those already
 * tried 50 times. Its rows are deleted afterwards.
 */
public class ExtInterfaceDocTaskResetTaskTest {

    @Test
    public void failedTasksArePendingAgain() throws Exception {
        // The reset task is given this SA and HQ session in place of its own.
        ClientSession session = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
            try {
                // Both rows are FAIL; only IMPL_TIMES differs, 3 for T992701 and 50 for T992702.
                st.executeUpdate("INSERT INTO EXT_INTF_DOC_TASK (INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, "
                        + "TASK_DOC_NUM, IMPL_TIMES, HANDLED_STATUS) VALUES ('T9927', '1', 'PUC', 1, 'T992701', 3, 'FAIL'), "
                        + "('T9927', '1', 'PUC', 1, 'T992702', 50, 'FAIL')");
                // The anonymous subclass overrides getSession only, so run keeps its own logic.
                new ExtInterfaceDocTaskResetTask() {
                    public ClientSession getSession() {
                        return session;
                    }
                }.run();
                StringBuilder states = new StringBuilder();
                // Ordering by TASK_DOC_NUM puts T992701 first, fixing the order of the states
                // string.
                try (ResultSet rs = st.executeQuery("SELECT HANDLED_STATUS FROM EXT_INTF_DOC_TASK WHERE INTF_DICT = 'T9927' "
                        + "ORDER BY TASK_DOC_NUM")) {
                    while (rs.next()) {
                        states.append(rs.getString(1)).append(' ');
                    }
                }
                // T992701 went back to PEND and T992702, at 50 tries, stayed FAIL.
                assertEquals("PEND FAIL ", states.toString());
            } finally {
                // Removes the rows by their INTF_DICT so no later run finds them.
                st.executeUpdate("DELETE FROM EXT_INTF_DOC_TASK WHERE INTF_DICT = 'T9927'");
            }
        }
    }
}
