/*
 * Creates a current account group on the screen and checks that it reads back from the database.
 * The test seeds two units, each owned by owner 1 and each with a current account, then types one
 * group line per unit number and saves. It then opens a fresh screen to check the stored lines.
 * Data set edits run on the event thread through onEdt, and waitIdle between steps lets each
 * action finish loading before the next read. CLEAN runs before seeding and again in finally.
 */
package com.jalratro.crosslink.finance.document.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;

import org.junit.Test;

/**
 * Current account group as SA: a new group takes the owner's accounts typed on its lines, is saved
 * and reopened with them (issue 70 item 2).
 */
public class CurrentAccountGroupFrameTest {
    /**
     * Deletes run dependents first: map rows, the group, the accounts, the owner rows, then the
     * units they all refer to.
     */
    private static final String[] CLEAN = {"DELETE FROM CA_GRP_MAP WHERE CA_ID IN (992701, 992702)",
        "DELETE FROM CA_GRP WHERE CA_GRP_NUM = 'T992701'", "DELETE FROM CA WHERE CA_ID IN (992701, 992702)",
        "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID IN (992701, 992702)",
        "DELETE FROM SYS_UNIT WHERE UNIT_ID IN (992701, 992702)"};

    @Test
    public void newGroupTakesTypedAccountsAndReopensWithThem() throws Exception {
        desktop();
        sql(CLEAN);
        // Each unit gets an owner row under owner 1 and a current account under unit 1 whose
        // CA_UNIT_ID points at it. The lines typed later find these accounts by unit number.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (992701, 'T992701', 'Vendor 1', 'A'), "
                + "(992702, 'T992702', 'Vendor 2', 'A')",
                "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992701, 1, 'T992701', 'F'), "
                + "(992702, 1, 'T992702', 'F')",
                "INSERT INTO CA (UNIT_ID, CA_ID, CA_UNIT_ID, CA_TYPE, CA_STATUS) VALUES (1, 992701, 992701, 'G', 'A'), "
                + "(1, 992702, 992702, 'G', 'A')");
        CurrentAccountGroupFrame frame = launch(CurrentAccountGroupFrame.class);
        try {
            waitIdle(frame);
            act(frame, "newAction", 300);
            DataSet master = (DataSet) field(frame, "masterDataSet");
            DataSet detail = (DataSet) field(frame, "detailDataSet");
            onEdt(() -> {
                master.setString("CA_GRP_NUM", "T992701");
                master.setString("CA_GRP_NAME", "Vendors");
                return null;
            });
            // Each line is posted before the next detailNewAction, so the values typed on it are
            // kept.
            for (String account : new String[] {"T992701", "T992702"}) {
                act(frame, "detailNewAction", 300);
                onEdt(() -> {
                    detail.setString("CA_TYPE", "G");
                    detail.setString("CA_UNIT_NUM", account);
                    detail.post();
                    return null;
                });
            }
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            close(frame);

            // A new screen reads the group back from the database, not from the first screen's
            // data sets. Because frame is reassigned, finally closes this second screen.
            frame = launch(CurrentAccountGroupFrame.class);
            waitIdle(frame);
            act(frame, "refreshAction", 500);
            waitIdle(frame);
            DataSet list = (DataSet) field(frame, "masterDataSet");
            onEdt(() -> {
                // The empty-bodied loop stops on the row with the test's group number. If there is
                // none, it ends out of bounds and the check below fails.
                for (list.first(); list.inBounds() && !list.getString("CA_GRP_NUM").equals("T992701"); list.next()) {
                }
                return null;
            });
            waitIdle(frame);
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            // The expected names are the seeded UNIT_NAME values, so the lines must show names
            // looked up from the stored unit numbers.
            assertEquals("T992701 Vendor 1, T992702 Vendor 2", onEdt(() -> {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < lines.getRowCount(); i++) {
                    lines.goToRow(i);
                    b.append(i == 0 ? "" : ", ").append(lines.getString("CA_UNIT_NUM")).append(' ')
                            .append(lines.getString("CA_UNIT_NAME"));
                }
                return b.toString();
            }));
        } finally {
            close(frame);
            sql(CLEAN);
        }
    }
}
