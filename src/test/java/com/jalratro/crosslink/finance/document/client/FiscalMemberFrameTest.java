/*
 * Seeds a unit, company and owner row for 992981, opens the screen and waits until its wireWorker
 * is idle before reading either list. A first refresh gives the baseline row counts of members and
 * candidates. A separate JDBC connection then locks company 1 so the recruit of T992981 cannot
 * finish. With the worker still busy, a second refresh must leave both counts unchanged. Rolling
 * back the lock lets the recruit complete, after which T992981 must be among the members and no
 * message shown. CLEAN runs before the seed and again in finally.
 */
package com.jalratro.crosslink.finance.document.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.clientutil.VisibleWireWorker;

import java.sql.Connection;

import javax.swing.Action;

import org.junit.Test;

/**
 * Fiscal Member as SA: refresh pressed while a recruit is still waiting on the server leaves both
 * lists as they are, and the recruited company then moves from the candidates to the members.
 */
public class FiscalMemberFrameTest {
    /**
     * The same three deletes clear rows left from an earlier run before seeding and remove this
     * test's rows afterwards.
     */
    private static final String[] CLEAN = {"DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 992981",
        "DELETE FROM COMPANY WHERE COMPANY_ID = 992981", "DELETE FROM SYS_UNIT WHERE UNIT_ID = 992981"};

    @Test
    public void refreshDuringRecruitKeepsTheLists() throws Exception {
        sql(CLEAN);
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992981, 'T992981', 'Branch', 'A')",
                "INSERT INTO COMPANY (COMPANY_ID, COMPANY_CODE, COMPANY_NAME) VALUES (992981, 'T992981', 'Branch')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (992981, 1, 'T992981')");
        ScreenFixture.desktop();
        FiscalMemberFrame frame = ScreenFixture.launch(FiscalMemberFrame.class);
        try {
            // Waiting for the worker to go idle means the lists loaded on opening are in place
            // before the data sets are read.
            idle(frame, "wireWorker");
            DataSet members = (DataSet) field(frame, "memberSet");
            DataSet candidates = (DataSet) field(frame, "candidateSet");
            onEdt(() -> {
                ((Action) field(frame, "refreshAction")).actionPerformed(null);
                return null;
            });
            idle(frame, "wireWorker");
            // The baseline is the two row counts as text, so it can be compared with the counts
            // taken during the recruit in one assertEquals.
            String before = onEdt(() -> members.getRowCount() + " " + candidates.getRowCount());
            try (Connection lock = ServerFixture.connect()) {
                // the recruit waits on the session owner's company row while this holds it
                lock.setAutoCommit(false);
                // With autocommit off, the FOR UPDATE lock is held until rollback; the result set
                // is closed at once because only the lock is needed.
                lock.createStatement().executeQuery("SELECT COMPANY_ID FROM COMPANY WHERE COMPANY_ID = 1 FOR UPDATE").close();
                onEdt(() -> {
                    JdbTable table = (JdbTable) field(frame, "candidateTable");
                    // Walks the candidate data set to find the row whose UNIT_NUM is T992981 and
                    // selects that same index in the table, so the recruit acts on that company.
                    for (int i = 0; i < candidates.getRowCount(); i++) {
                        candidates.goToRow(i);
                        if (candidates.getString("UNIT_NUM").equals("T992981")) {
                            table.setRowSelectionInterval(i, i);
                        }
                    }
                    ((Action) field(frame, "recruitAction")).actionPerformed(null);
                    return null;
                });
                // The half second gives the recruit time to reach the locked row before the
                // worker's state is checked.
                Thread.sleep(500);
                assertFalse("the recruit is waiting", onEdt(() -> ((VisibleWireWorker) field(frame, "wireWorker")).isIdle()));
                // The refresh and the count read happen in one onEdt call, so the counts are those
                // right after the refresh action returns, while the recruit is still pending.
                String during = onEdt(() -> {
                    ((Action) field(frame, "refreshAction")).actionPerformed(null);
                    return members.getRowCount() + " " + candidates.getRowCount();
                });
                assertEquals(before, during);
                // Rolling back releases the lock so the pending recruit can go on; the connection
                // is then closed by try-with-resources.
                lock.rollback();
            }
            idle(frame, "wireWorker");
            String after = onEdt(() -> {
                boolean member = false;
                for (int i = 0; i < members.getRowCount(); i++) {
                    members.goToRow(i);
                    // The |= keeps member true once any member row has UNIT_NUM T992981.
                    member |= members.getString("UNIT_NUM").equals("T992981");
                }
                return member + " " + shownMessage();
            });
            assertEquals("true null", after);
        } finally {
            close(frame);
            sql(CLEAN);
        }
    }
}
