/*
 * Drives VoucherFrame against the database: saving lines with cash-flow codes and usage-type
 * items, the merged list view, posting and reversal, and the advanced list filter. Each test seeds
 * rows under fixed test IDs with sql and launches the screen. It then sets values directly on
 * masterDataSet, detailDataSet, mergeDataSet and vchItemDataSet and fires the screen's actions on
 * the event thread. Finally it waits idle and reads the stored result with value queries.
 * voucherWithItem prepares the saved voucher the item tests start from, and condition adds a
 * filter through the dialog a user sees. Cleanup lists run before seeding and again in finally,
 * dependent rows first.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.component;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.ConditionTreePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The voucher list as SA filters it with the advanced filter's own dialog: by account number and
 * account name (values of the voucher's lines) and "is null" on the remarks, sorted by account
 * number. It lists the voucher that touches the account, not the one that does not. The cash-flow
 * code typed on a line of the detail view stays when the lines are then edited in the merged list
 * view and the voucher saved (the merged view carries CF_CODE and CF_INVD).
 */
public class VoucherFrameTest {

    /**
     * Other cleanup lists reuse these entries by index. The account book row is deleted only when
     * its AB_TYPE shows that a test inserted it.
     */
    private static final String[] CLEAN = {"DELETE FROM VCH_DTL WHERE UNIT_ID = 1 AND AC_ID IN (992351, 992352)",
        "DELETE FROM VCH WHERE UNIT_ID = 1 AND REMARKS = 'T992351'",
        "DELETE FROM ACCOUNT WHERE AC_ID IN (992351, 992352)", "DELETE FROM AB_PF WHERE UNIT_ID = 1 AND AB_TYPE = 'T992351'"};

    @Test
    public void cashFlowCodeStaysThroughTheMergedView() throws Exception {
        // Cleaning first keeps rows left by an interrupted run from colliding with the fixed IDs
        // inserted below.
        sql(CLEAN);
        // the headquarters' account book, or one of the test's own when it has none
        sql("INSERT INTO AB_PF (UNIT_ID, AB_TYPE, AB_STATUS, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, CUR_FSCL_PERD) "
                + "SELECT 1, 'T992351', 'N', 2026, 1, 2026, 1 FROM DUAL WHERE NOT EXISTS (SELECT UNIT_ID FROM AB_PF WHERE UNIT_ID = 1)",
                "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, CF_INVD, DELETED) "
                + "SELECT 992351, AB_TYPE, 'T992351', 'Cash', 'T', 'D', 1, 'T', 'F' FROM AB_PF WHERE UNIT_ID = 1 UNION ALL "
                + "SELECT 992352, AB_TYPE, 'T992352', 'Sales', 'T', 'C', 1, 'F', 'F' FROM AB_PF WHERE UNIT_ID = 1");
        ScreenFixture.desktop();
        VoucherFrame frame = ScreenFixture.launch(VoucherFrame.class);
        try {
            waitIdle(frame);
            // masterDataSet is read as the field declared on MasterDetailFrame. The detail and
            // merged sets are looked up by name alone.
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            DataSet merged = (DataSet) field(frame, "mergeDataSet");
            // All edits and both actions run in one event-thread task, so the save sees the lines
            // exactly as posted here.
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                master.setString("VCH_KIND", "TF");
                master.setString("REMARKS", "T992351");
                // insertRow(false) adds the line after the current row. One line debits 100 and
                // the other credits 100, so the voucher balances.
                lines.insertRow(false);
                lines.setString("AC_NUM", "T992351");
                lines.setBigDecimal("DB_VAL", new BigDecimal(100));
                // The cash-flow code is typed only in the detail view. The edit in the merged view
                // below must not lose it.
                lines.setString("CF_CODE", "T99");
                lines.post();
                lines.insertRow(false);
                lines.setString("AC_NUM", "T992352");
                lines.setBigDecimal("CR_VAL", new BigDecimal(100));
                lines.post();
                ((JTabbedPane) field(frame, "detailPane")).setSelectedComponent((JPanel) field(frame, "mergePanel"));
                merged.first();
                // This REMARKS change is made only in the merged view, after its tab is selected
                // as a user would select it.
                merged.setString("REMARKS", "merged");
                merged.post();
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            // The screen's last message serves as the assertion message, so a failed save shows
            // its reason. The query finds the line on account 992351 through its voucher's
            // remarks.
            assertEquals(ScreenFixture.shownMessage(), "T99", value("SELECT B.CF_CODE FROM VCH A INNER JOIN VCH_DTL B ON "
                    + "(A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM) WHERE A.UNIT_ID = 1 AND A.REMARKS = 'T992351' AND B.AC_ID = 992351"));
        } finally {
            // Disposal runs on the event thread, and cleanup runs even when the assertion fails.
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            sql(CLEAN);
        }
    }

    /** A line added in the merged list view takes the account typed into it and the next line number. */
    @Test
    public void mergedViewLineTakesAnAccount() throws Exception {
        sql(CLEAN);
        // The account book row is added only when unit 1 has none. Both accounts copy unit 1's
        // AB_TYPE, so they belong to whichever book unit 1 has.
        sql("INSERT INTO AB_PF (UNIT_ID, AB_TYPE, AB_STATUS, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, CUR_FSCL_PERD) "
                + "SELECT 1, 'T992351', 'N', 2026, 1, 2026, 1 FROM DUAL WHERE NOT EXISTS (SELECT UNIT_ID FROM AB_PF WHERE UNIT_ID = 1)",
                "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, CF_INVD, DELETED) "
                + "SELECT 992351, AB_TYPE, 'T992351', 'Cash', 'T', 'D', 1, 'F', 'F' FROM AB_PF WHERE UNIT_ID = 1 UNION ALL "
                + "SELECT 992352, AB_TYPE, 'T992352', 'Sales', 'T', 'C', 1, 'F', 'F' FROM AB_PF WHERE UNIT_ID = 1");
        ScreenFixture.desktop();
        VoucherFrame frame = ScreenFixture.launch(VoucherFrame.class);
        try {
            waitIdle(frame);
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            DataSet merged = (DataSet) field(frame, "mergeDataSet");
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                lines.insertRow(false);
                lines.setString("AC_NUM", "T992351");
                // A single detail line is posted, so the merged view's new line should come next
                // after it.
                lines.setBigDecimal("DB_VAL", new BigDecimal(100));
                lines.post();
                ((JTabbedPane) field(frame, "detailPane")).setSelectedComponent((JPanel) field(frame, "mergePanel"));
                ((Action) field(frame, "mergeNewAction")).actionPerformed(null);
                merged.setString("AC_NUM", "T992352");
                return null;
            });
            // The merged row is read after the event-thread task has returned, so both values are
            // already set.
            assertEquals("2 Sales", merged.getBigDecimal("LINE_NUM").intValue() + " " + merged.getString("AC_NAME"));
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            sql(CLEAN);
        }
    }

    /**
     * A line on an account with two usage types (department and employee) holds one item of each
     * type: the voucher is saved with both items, and posting books the line on each item.
     */
    @Test
    public void lineWithTwoUsageTypesIsSavedAndPosted() throws Exception {
        // Subledger and item rows go first, then lines and vouchers, then the items, usage rows,
        // accounts, period and account book they refer to.
        String[] clean = {"DELETE FROM SUB_LEDG WHERE AC_ITEM_ID IN (992361, 992362)",
            "DELETE FROM VCH_ITEM WHERE UNIT_ID = 1 AND AC_ITEM_ID IN (992361, 992362)", CLEAN[0], CLEAN[1],
            "DELETE FROM AC_ITEM WHERE AC_ITEM_ID IN (992361, 992362)", "DELETE FROM AC_USG WHERE AC_ID = 992361",
            "DELETE FROM ACCOUNT WHERE AC_ID = 992361", "DELETE FROM FSCL_PERD WHERE REMARKS = 'T992361'", CLEAN[2], CLEAN[3]};
        sql(clean);
        // INSERT IGNORE adds a period for unit 0 at the book's current year and period only when
        // none exists. Its REMARKS mark lets cleanup remove only a row this test added. Account
        // 992361 gets two usage types, DEPT and EMPL, with one item of each.
        sql("INSERT INTO AB_PF (UNIT_ID, AB_TYPE, AB_STATUS, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, CUR_FSCL_PERD) "
                + "SELECT 1, 'T992351', 'N', 2026, 1, 2026, 1 FROM DUAL WHERE NOT EXISTS (SELECT UNIT_ID FROM AB_PF WHERE UNIT_ID = 1)",
                "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, CF_INVD, DELETED) "
                + "SELECT 992361, AB_TYPE, 'T992361', 'Expenses', 'T', 'D', 1, 'F', 'F' FROM AB_PF WHERE UNIT_ID = 1 UNION ALL "
                + "SELECT 992352, AB_TYPE, 'T992352', 'Cash', 'T', 'C', 1, 'F', 'F' FROM AB_PF WHERE UNIT_ID = 1",
                "INSERT IGNORE INTO FSCL_PERD (UNIT_ID, FSCL_YEAR, FSCL_PERD, FROM_DATE, TO_DATE, REMARKS) "
                + "SELECT 0, CUR_FSCL_YEAR, CUR_FSCL_PERD, '2000-01-01', '2000-01-31', 'T992361' FROM AB_PF WHERE UNIT_ID = 1",
                "INSERT INTO AC_USG (AC_ID, UNIT_ID, AC_TYPE) VALUES (992361, 1, 'DEPT'), (992361, 1, 'EMPL')",
                "INSERT INTO AC_ITEM (AC_ITEM_ID, UNIT_ID, AC_TYPE, AC_ITEM_NUM, AC_ITEM_NAME, AC_ITEM_STATUS) VALUES "
                + "(992361, 1, 'DEPT', 'T99D01', 'Sales department', 'A'), (992362, 1, 'EMPL', 'T99E01', 'Clerk', 'A')");
        desktop();
        VoucherFrame frame = launch(VoucherFrame.class);
        try {
            waitIdle(frame);
            DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            // vchItemDataSet holds the items of the current line.
            DataSet items = (DataSet) field(frame, "vchItemDataSet");
            onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                master.setString("VCH_KIND", "TF");
                master.setString("REMARKS", "T992351");
                lines.insertRow(false);
                lines.setString("AC_NUM", "T992361");
                lines.setBigDecimal("DB_VAL", new BigDecimal(100));
                // Once AC_NUM is typed, the item set holds one row per usage type of the account.
                // Each row is given the item that matches its AC_TYPE.
                for (items.first(); items.inBounds(); items.next()) {
                    items.setString("AC_ITEM_NUM", items.getString("AC_TYPE").equals("DEPT") ? "T99D01" : "T99E01");
                    items.post();
                }
                // The line is posted only after its items, while it is still the current line.
                lines.post();
                lines.insertRow(false);
                lines.setString("AC_NUM", "T992352");
                lines.setBigDecimal("CR_VAL", new BigDecimal(100));
                lines.post();
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertNull(shownMessage());
            // Two item rows on the first line, one per usage type, show that both items were
            // saved.
            assertEquals("2", value("SELECT COUNT(*) FROM VCH_ITEM A INNER JOIN VCH B ON (A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM) "
                    + "WHERE B.UNIT_ID = 1 AND B.REMARKS = 'T992351' AND A.LINE_NUM = 1"));
            // Confirm, check and post must run in this order. Each is waited out and must show no
            // message, and the failure names the action.
            for (String action : new String[] {"confirmAction", "checkAction", "postAction"}) {
                onEdt(() -> {
                    ((Action) field(frame, action)).actionPerformed(null);
                    return null;
                });
                waitIdle(frame);
                assertNull(action, shownMessage());
            }
            // Posting books the 100 debit once per item, so the subledger holds two rows for the
            // account.
            assertEquals("2", value("SELECT COUNT(*) FROM SUB_LEDG WHERE AC_ID = 992361 AND DB_VAL = 100"));
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            sql(clean);
        }
    }

    /**
     * Posting adds subledger and general ledger rows, so these go first, ahead of items, lines,
     * vouchers and seed rows. The list ends with CLEAN's account book entry.
     */
    private static final String[] ITEM_CLEAN = {"DELETE FROM SUB_LEDG WHERE AC_ITEM_ID IN (992371, 992372)",
        "DELETE FROM GEN_LEDG WHERE AC_ID IN (992371, 992372)", "DELETE FROM VCH_ITEM WHERE UNIT_ID = 1 AND AC_ITEM_ID IN (992371, 992372)",
        "DELETE FROM VCH_DTL WHERE UNIT_ID = 1 AND AC_ID IN (992371, 992372)", "DELETE FROM VCH WHERE UNIT_ID = 1 AND REMARKS = 'T992371'",
        "DELETE FROM AC_ITEM WHERE AC_ITEM_ID IN (992371, 992372)", "DELETE FROM AC_USG WHERE AC_ID = 992371",
        "DELETE FROM ACCOUNT WHERE AC_ID IN (992371, 992372)", "DELETE FROM FSCL_PERD WHERE REMARKS = 'T992371'", CLEAN[3]};

    /** The voucher screen on a new voucher saved with a line on a department account holding item T99D71. */
    private static VoucherFrame voucherWithItem() throws Exception {
        // Cleans before seeding, since the item tests share these IDs.
        sql(ITEM_CLEAN);
        sql("INSERT INTO AB_PF (UNIT_ID, AB_TYPE, AB_STATUS, INIT_FSCL_YEAR, INIT_FSCL_PERD, CUR_FSCL_YEAR, CUR_FSCL_PERD) "
                + "SELECT 1, 'T992351', 'N', 2026, 1, 2026, 1 FROM DUAL WHERE NOT EXISTS (SELECT UNIT_ID FROM AB_PF WHERE UNIT_ID = 1)",
                "INSERT INTO ACCOUNT (AC_ID, AB_TYPE, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, CF_INVD, DELETED) "
                + "SELECT 992371, AB_TYPE, 'T992371', 'Expenses', 'T', 'D', 1, 'F', 'F' FROM AB_PF WHERE UNIT_ID = 1 UNION ALL "
                + "SELECT 992372, AB_TYPE, 'T992372', 'Cash', 'T', 'C', 1, 'F', 'F' FROM AB_PF WHERE UNIT_ID = 1",
                "INSERT IGNORE INTO FSCL_PERD (UNIT_ID, FSCL_YEAR, FSCL_PERD, FROM_DATE, TO_DATE, REMARKS) "
                + "SELECT 0, CUR_FSCL_YEAR, CUR_FSCL_PERD, '2000-01-01', '2000-01-31', 'T992371' FROM AB_PF WHERE UNIT_ID = 1",
                "INSERT INTO AC_USG (AC_ID, UNIT_ID, AC_TYPE) VALUES (992371, 1, 'DEPT')",
                "INSERT INTO AC_ITEM (AC_ITEM_ID, UNIT_ID, AC_TYPE, AC_ITEM_NUM, AC_ITEM_NAME, AC_ITEM_STATUS) VALUES "
                + "(992371, 1, 'DEPT', 'T99D71', 'Sales department', 'A'), (992372, 1, 'DEPT', 'T99D72', 'Buying department', 'A')");
        desktop();
        VoucherFrame frame = launch(VoucherFrame.class);
        waitIdle(frame);
        DataSet master = (DataSet) field(frame, MasterDetailFrame.class, "masterDataSet");
        DataSet lines = (DataSet) field(frame, "detailDataSet");
        DataSet items = (DataSet) field(frame, "vchItemDataSet");
        onEdt(() -> {
            ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
            master.setString("VCH_KIND", "TF");
            master.setString("REMARKS", "T992371");
            lines.insertRow(false);
            lines.setString("AC_NUM", "T992371");
            lines.setBigDecimal("DB_VAL", new BigDecimal(100));
            // The department account has only the DEPT usage type, so the item set has one row and
            // first() reaches it.
            items.first();
            items.setString("AC_ITEM_NUM", "T99D71");
            items.post();
            lines.post();
            lines.insertRow(false);
            lines.setString("AC_NUM", "T992372");
            lines.setBigDecimal("CR_VAL", new BigDecimal(100));
            lines.post();
            ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
            return null;
        });
        waitIdle(frame);
        // Setup stops here if the save showed a message, before any test step runs.
        assertNull(shownMessage());
        // The frame stays open on the saved voucher. Each caller closes it and runs ITEM_CLEAN in
        // its finally.
        return frame;
    }

    /** The item of a saved line changed on the same screen is saved by the next Save. */
    @Test
    public void itemChangedAfterSaveIsSavedAgain() throws Exception {
        VoucherFrame frame = voucherWithItem();
        try {
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            DataSet items = (DataSet) field(frame, "vchItemDataSet");
            onEdt(() -> {
                // Moving to the first line makes the item set show that line's stored item before
                // it is changed.
                lines.first();
                items.first();
                items.setString("AC_ITEM_NUM", "T99D72");
                items.post();
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertNull(shownMessage());
            // GROUP_CONCAT over both item IDs yields only 992372, so the save replaced the old
            // item row rather than adding one.
            assertEquals("992372", value("SELECT GROUP_CONCAT(AC_ITEM_ID) FROM VCH_ITEM WHERE UNIT_ID = 1 AND AC_ITEM_ID IN (992371, 992372)"));
        } finally {
            close(frame);
            sql(ITEM_CLEAN);
        }
    }

    /** A saved line's item changed, then the line deleted (Delete line): Save deletes the line and its stored item. */
    @Test
    public void itemChangedThenLineDeletedIsSaved() throws Exception {
        VoucherFrame frame = voucherWithItem();
        try {
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            DataSet items = (DataSet) field(frame, "vchItemDataSet");
            // detailDeleteAction acts on the current line, which is still the expense line whose
            // item was just changed.
            onEdt(() -> {
                lines.first();
                items.first();
                items.setString("AC_ITEM_NUM", "T99D72");
                items.post();
                ((Action) field(frame, "detailDeleteAction")).actionPerformed(null);
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertNull(shownMessage());
            // Neither the old nor the changed item survives, and the line itself is gone.
            assertEquals("0", value("SELECT COUNT(*) FROM VCH_ITEM WHERE UNIT_ID = 1 AND AC_ITEM_ID IN (992371, 992372)"));
            assertEquals("0", value("SELECT COUNT(*) FROM VCH_DTL WHERE UNIT_ID = 1 AND AC_ID = 992371"));
        } finally {
            close(frame);
            sql(ITEM_CLEAN);
        }
    }

    /** A saved line's item changed, then a merged-tab edit (which re-inserts every item): Save keeps the new item. */
    @Test
    public void itemChangedThenMergedEditIsSaved() throws Exception {
        VoucherFrame frame = voucherWithItem();
        try {
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            DataSet items = (DataSet) field(frame, "vchItemDataSet");
            DataSet merged = (DataSet) field(frame, "mergeDataSet");
            onEdt(() -> {
                lines.first();
                items.first();
                items.setString("AC_ITEM_NUM", "T99D72");
                items.post();
                ((JTabbedPane) field(frame, "detailPane")).setSelectedComponent((JPanel) field(frame, "mergePanel"));
                // Only REMARKS changes on the merged row, yet the item change made in the detail
                // view must still reach the save.
                merged.first();
                merged.setString("REMARKS", "merged");
                merged.post();
                ((Action) field(frame, EntityFrame.class, "saveAction")).actionPerformed(null);
                return null;
            });
            waitIdle(frame);
            assertNull(shownMessage());
            // Only the new item is stored, with no copy of the old one brought back by the
            // re-insert.
            assertEquals("992372", value("SELECT GROUP_CONCAT(AC_ITEM_ID) FROM VCH_ITEM WHERE UNIT_ID = 1 AND AC_ITEM_ID IN (992371, 992372)"));
        } finally {
            close(frame);
            sql(ITEM_CLEAN);
        }
    }

    /**
     * On a saved voucher a line on the department account given item T99D72 and dropped (Delete line) before it is
     * finished, then a line on it with item T99D72 and a cash line typed: Save keeps the new line (number 3) with its
     * one item beside the saved line's.
     */
    @Test
    public void halfTypedLineDroppedTakesItsItems() throws Exception {
        VoucherFrame frame = voucherWithItem();
        try {
            DataSet lines = (DataSet) field(frame, "detailDataSet");
            DataSet items = (DataSet) field(frame, "vchItemDataSet");
            // The steps are: a new expense line with debit 0 and item T99D72, then Delete line on
            // it while it is unfinished, then an expense line of 50 with item T99D72, then a cash
            // credit of 50 to balance. A null entry marks the delete step.
            for (String[] line : new String[][] {{"T992371", "0"}, null, {"T992371", "50"}, {"T992372", "50"}}) {
                act(frame, line == null ? "detailDeleteAction" : "detailNewAction", 0);
                onEdt(() -> {
                    if (line != null) {
                        lines.setString("AC_NUM", line[0]);
                        // The expense account takes its amount as a debit and the cash account as
                        // a credit.
                        lines.setBigDecimal(line[0].equals("T992371") ? "DB_VAL" : "CR_VAL", new BigDecimal(line[1]));
                        // No usage type is seeded for the cash account, so only the expense lines
                        // get items here.
                        for (items.first(); items.inBounds(); items.next()) {
                            items.setString("AC_ITEM_NUM", "T99D72");
                            items.post();
                        }
                    }
                    return null;
                });
            }
            act(frame, "saveAction", 0);
            waitIdle(frame);
            assertNull(shownMessage());
            assertEquals("1 992371,3 992372", value("SELECT GROUP_CONCAT(CONCAT(LINE_NUM, ' ', AC_ITEM_ID) ORDER BY LINE_NUM) "
                    + "FROM VCH_ITEM WHERE UNIT_ID = 1 AND AC_ITEM_ID IN (992371, 992372)"));
        } finally {
            close(frame);
            sql(ITEM_CLEAN);
        }
    }

    /** Reverse on a posted voucher with an item: the reversing voucher carries the item. */
    @Test
    public void postedVoucherWithItemIsReversedWithTheItem() throws Exception {
        VoucherFrame frame = voucherWithItem();
        try {
            // Confirm, check and post bring the voucher to posted before reverse is fired, and
            // each is waited out before the next.
            for (String action : new String[] {"confirmAction", "checkAction", "postAction", "reverseAction"}) {
                act(frame, action, 0);
                waitIdle(frame);
            }
            // Two item rows on 992371 mean the saved voucher's item and the reversing voucher's
            // copy.
            assertEquals("2", value("SELECT COUNT(*) FROM VCH_ITEM WHERE UNIT_ID = 1 AND AC_ITEM_ID = 992371"));
        } finally {
            close(frame);
            sql(ITEM_CLEAN);
        }
    }

    /**
     * Voucher T992681 has lines on both accounts, and T992682 has only a bank line. Filters on the
     * lines' account number and name should keep just T992681.
     */
    @Test
    public void listFiltersByAccountOfTheLines() throws Exception {
        desktop();
        sql("INSERT INTO ACCOUNT (AC_ID, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED) VALUES "
                + "(992681, 'T992681', 'T992681 cash', 'T', 'D', 1, 'F'), (992682, 'T992682', 'T992682 bank', 'T', 'D', 1, 'F')",
                "INSERT INTO VCH (UNIT_ID, VCH_NUM, DOC_DATE, FSCL_DATE, VCH_KIND, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED) VALUES "
                + "(1, 'T992681', '2097-05-02', '2097-05-02', 'TF', 'T', 'PS', 'F', 'F'), "
                + "(1, 'T992682', '2097-05-02', '2097-05-02', 'TF', 'T', 'PS', 'F', 'F')",
                "INSERT INTO VCH_DTL (UNIT_ID, VCH_NUM, LINE_NUM, AC_ID, DB_VAL, CR_VAL) VALUES "
                + "(1, 'T992681', 1, 992681, 70, 0), (1, 'T992681', 2, 992682, 0, 70), (1, 'T992682', 1, 992682, 70, 0)");
        // A one-element array lets the lambdas read a frame assigned later inside try. It also
        // lets finally skip disposal when launch failed.
        VoucherFrame[] frame = new VoucherFrame[1];
        try {
            frame[0] = launch(VoucherFrame.class);
            waitIdle(frame[0]);
            // The conditions and sort below are added only after switching to advanced mode, as a
            // user would.
            EventQueue.invokeAndWait(() -> ((JRadioButton) field(frame[0], "advancedModeRadio")).doClick());
            condition(frame[0], "AC_NUM", "=", "T992681");
            condition(frame[0], "AC_NAME", "=", "T992681 cash");
            // ISN takes an empty value. The seeded vouchers insert no REMARKS, so this condition
            // keeps both.
            condition(frame[0], "REMARKS", "ISN", "");
            EventQueue.invokeAndWait(() -> {
                // Selects the available entry starting with "AC_NUM " and clicks the button found
                // in the sort panel, which adds it as the sort key.
                Container sort = (Container) field(frame[0], "sortListPanel");
                JList<?> available = component(sort, JList.class);
                for (int i = 0; i < available.getModel().getSize(); i++) {
                    if (available.getModel().getElementAt(i).toString().startsWith("AC_NUM ")) {
                        available.setSelectedIndex(i);
                    }
                }
                component(sort, JButton.class).doClick();
            });
            // Refresh runs the list query with the conditions and sort just set.
            act(frame[0], "refreshAction", 0);
            waitIdle(frame[0]);
            assertNull(onEdt(() -> shownMessage()));
            DataSet list = (DataSet) field(frame[0], "masterDataSet");
            // One row is left, and as the current row it is T992681.
            assertEquals(1, (int) onEdt(() -> list.getRowCount()));
            assertEquals("T992681", onEdt(() -> list.getString("VCH_NUM")));
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            // Lines are deleted before their vouchers, and both before the accounts.
            sql("DELETE FROM VCH_DTL WHERE VCH_NUM IN ('T992681', 'T992682')", "DELETE FROM VCH WHERE VCH_NUM IN ('T992681', 'T992682')",
                    "DELETE FROM ACCOUNT WHERE AC_ID IN (992681, 992682)");
        }
    }

    /**
     * Each operator of the condition panel on a value of the lines (a name mapped to ANY(SELECT ...)):
     * V1 has a cash line with an account item and a bank line, V2 a cash line, V3 a bank line. A negative
     * operator lists the vouchers with no line meeting its positive; account name LK 'Cash%' with account
     * item ISN lists V2.
     */
    @Test
    public void listFiltersByEachOperatorOnTheLines() throws Exception {
        desktop();
        // Cleanup matches the test's vouchers by the T99370 prefix. It removes items and lines
        // before vouchers, and those before the item and the accounts.
        String[] clean = {"DELETE FROM VCH_ITEM WHERE UNIT_ID = 1 AND VCH_NUM LIKE 'T99370%'",
            "DELETE FROM VCH_DTL WHERE UNIT_ID = 1 AND VCH_NUM LIKE 'T99370%'", "DELETE FROM VCH WHERE UNIT_ID = 1 AND VCH_NUM LIKE 'T99370%'",
            "DELETE FROM AC_ITEM WHERE AC_ITEM_ID = 993701", "DELETE FROM ACCOUNT WHERE AC_ID IN (993701, 993702)"};
        sql(clean);
        sql("INSERT INTO ACCOUNT (AC_ID, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED) VALUES "
                + "(993701, 'T993701', 'Cash T993701', 'T', 'D', 1, 'F'), (993702, 'T993702', 'Bank T993702', 'T', 'D', 1, 'F')",
                "INSERT INTO AC_ITEM (AC_ITEM_ID, UNIT_ID, AC_ITEM_NUM, AC_ITEM_NAME) VALUES (993701, 1, 'T993701', 'Item T993701')",
                "INSERT INTO VCH (UNIT_ID, VCH_NUM, DOC_DATE, FSCL_DATE, VCH_KIND, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED) VALUES "
                + "(1, 'T993701', '2097-05-02', '2097-05-02', 'TF', 'T', 'PS', 'F', 'F'), (1, 'T993702', '2097-05-02', '2097-05-02', 'TF', 'T', 'PS', 'F', 'F'), "
                + "(1, 'T993703', '2097-05-02', '2097-05-02', 'TF', 'T', 'PS', 'F', 'F')",
                "INSERT INTO VCH_DTL (UNIT_ID, VCH_NUM, LINE_NUM, AC_ID, DB_VAL, CR_VAL) VALUES (1, 'T993701', 1, 993701, 70, 0), "
                + "(1, 'T993701', 2, 993702, 0, 70), (1, 'T993702', 1, 993701, 70, 0), (1, 'T993703', 1, 993702, 70, 0)",
                "INSERT INTO VCH_ITEM (UNIT_ID, VCH_NUM, LINE_NUM, AC_ITEM_ID) VALUES (1, 'T993701', 1, 993701)");
        // Each row gives item, operator, value and the expected voucher numbers in list order. For
        // example, AC_NUM < T993702 matches the cash lines of V1 and V2, and > T993701 matches the
        // bank lines of V1 and V3. <> T993701 lists only V3, the one voucher with no cash line. IN
        // with 'Item T993701;x' lists V1, since no item is named x.
        String[][] checks = {{"AC_NUM", "=", "T993701", "T993701 T993702"}, {"AC_NUM", "<>", "T993701", "T993703"},
            {"AC_NUM", "<", "T993702", "T993701 T993702"}, {"AC_NUM", "<=", "T993701", "T993701 T993702"},
            {"AC_NUM", ">", "T993701", "T993701 T993703"}, {"AC_NUM", ">=", "T993702", "T993701 T993703"},
            {"AC_NAME", "LK", "Cash%", "T993701 T993702"}, {"AC_NAME", "NK", "Cash%", "T993703"},
            {"AC_ITEM_NAME", "IN", "Item T993701;x", "T993701"}, {"AC_ITEM_NAME", "NI", "Item T993701", "T993702 T993703"},
            {"AC_ITEM_NUM", "ISN", "", "T993702 T993703"}, {"AC_ITEM_NUM", "INN", "", "T993701"}, {"AC_NAME", "LK", "Cash%", "T993702"}};
        VoucherFrame[] frame = new VoucherFrame[1];
        try {
            frame[0] = launch(VoucherFrame.class);
            waitIdle(frame[0]);
            EventQueue.invokeAndWait(() -> ((JRadioButton) field(frame[0], "advancedModeRadio")).doClick());
            DataSet list = (DataSet) field(frame[0], "masterDataSet");
            for (String[] check : checks) {
                // Clearing the tree on each pass keeps one check's conditions from carrying into
                // the next.
                EventQueue.invokeAndWait(() -> ((ConditionTreePanel) field(frame[0], "conditionTreePanel")).setTree(null));
                // The VCH_NUM prefix keeps other vouchers in the database out of the expected
                // lists.
                condition(frame[0], "VCH_NUM", "LK", "T99370%");
                condition(frame[0], check[0], check[1], check[2]);
                // The reference comparison picks only the last row. An earlier row has the same
                // contents, so comparing by value would add the item condition to both. With ISN
                // on the item, V1 drops out because its cash line has an item, which leaves V2.
                if (check == checks[checks.length - 1]) {
                    condition(frame[0], "AC_ITEM_NUM", "ISN", "");
                }
                act(frame[0], "refreshAction", 0);
                waitIdle(frame[0]);
                assertNull(onEdt(() -> shownMessage()));
                // The check's values joined by spaces form the failure message. found lists each
                // row's VCH_NUM in order.
                assertEquals(String.join(" ", check), check[3], onEdt(() -> {
                    StringBuilder found = new StringBuilder();
                    for (int i = 0; i < list.getRowCount(); i++) {
                        list.goToRow(i);
                        found.append(i > 0 ? " " : "").append(list.getString("VCH_NUM"));
                    }
                    return found.toString();
                }));
            }
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            sql(clean);
        }
    }

    /** Adds "item operator value" through the condition panel's Add dialog, as a user does. */
    private static void condition(EntityFrame frame, String item, String operator, String value) throws Exception {
        Container panel = (Container) field(frame, "conditionTreePanel");
        // The Add button is found by its caption from the data model, not by its position.
        String add = DataModel.getDefault().getCaption("ADD");
        JButton[] button = new JButton[1];
        // Tries at once, then every 50 ms up to 200 times, roughly ten seconds. If no enabled Add
        // button appears, button stays null and the click below fails.
        for (int i = 0; i < 200 && button[0] == null; i++) { // enabled again once the list has loaded
            Thread.sleep(i == 0 ? 0 : 50);
            button[0] = onEdt(() -> {
                // Every child of the panel's second component is taken as a button, and the Add
                // one counts only while enabled.
                for (Component c : ((Container) panel.getComponent(1)).getComponents()) {
                    if (add.equals(((JButton) c).getText()) && c.isEnabled()) {
                        return (JButton) c;
                    }
                }
                return null;
            });
        }
        // invokeLater, not invokeAndWait, keeps the test thread free while the dialog opened by
        // the click is shown. The dialog is then found by polling.
        EventQueue.invokeLater(() -> button[0].doClick());
        JDialog[] dialog = new JDialog[1];
        // Takes the first showing JDialog among all windows, trying every 50 ms for roughly ten
        // seconds.
        for (int i = 0; i < 200 && dialog[0] == null; i++) {
            Thread.sleep(50);
            dialog[0] = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        return (JDialog) w;
                    }
                }
                return null;
            });
        }
        EventQueue.invokeAndWait(() -> {
            // The option pane's message is the form. Its children 1, 3 and 5 are the item combo,
            // the operator combo and the value field.
            JOptionPane pane = component(dialog[0].getContentPane(), JOptionPane.class);
            Container form = (Container) pane.getMessage();
            @SuppressWarnings("unchecked")
            JComboBox<ConditionItem> items = (JComboBox<ConditionItem>) form.getComponent(1);
            // Selects the entry with the given name. The assertion after the loop fails when no
            // entry has that name.
            for (int i = 0; i < items.getItemCount(); i++) {
                if (items.getItemAt(i).name.equals(item)) {
                    items.setSelectedIndex(i);
                }
            }
            assertEquals(item, ((ConditionItem) items.getSelectedItem()).name);
            ((JComboBox<?>) form.getComponent(3)).setSelectedItem(operator);
            // An operator that is not among the combo's entries leaves the selection unchanged, so
            // this check fails.
            assertEquals(operator, ((JComboBox<?>) form.getComponent(3)).getSelectedItem());
            ((JTextField) form.getComponent(5)).setText(value);
            // Setting OK_OPTION as the pane's value answers the dialog as the OK button would.
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }
}
