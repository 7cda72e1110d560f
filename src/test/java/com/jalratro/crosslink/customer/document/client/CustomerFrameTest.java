/*
 * Drives the customer screen through the shared screen fixture. Each test clears its own rows with
 * a list of SQL statements and seeds personnel, customer and other rows. It then launches the
 * screen, triggers its named actions and reads the results from the screen's private data sets on
 * the event thread. open searches the seeded customer by number and waits for the screen to
 * settle. The cleanup runs again in finally so a failing test leaves no rows or switched parameter
 * behind.
 */
package com.jalratro.crosslink.customer.document.client;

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
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.io.ByteArrayInputStream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Customer screen as SA with CUSTOMER_BRAND_CONTROL = T: brands added to a customer and saved can
 * be deleted at once and saved, and the customer reopens with the brands left (issue 73 item 2).
 */
public class CustomerFrameTest {
    /**
     * Runs before each brand or portrait test and in its finally block: brand assignments go
     * before the customer, the customer before its personnel rows, and the brand control parameter
     * is turned back off.
     */
    private static final String[] CLEAN = {"DELETE FROM CUST_BRAND WHERE CUST_ID = 992731",
        "DELETE FROM CUST WHERE CUST_ID = 992731", "DELETE FROM SYS_PRSNL_OWNER WHERE PRSNL_ID = 992731",
        "DELETE FROM SYS_PRSNL WHERE PRSNL_ID = 992731", "DELETE FROM BRAND WHERE BRAND_ID LIKE 'T9927%'",
        "UPDATE SYS_PARAMETER SET PARM_VALUE = 'F' WHERE PARM_ID = 'CUSTOMER_BRAND_CONTROL'"};

    @Test
    public void brandAddedAndSavedCanBeDeletedAtOnce() throws Exception {
        desktop();
        sql(CLEAN);
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, CTRL_UNIT_ID, PRSNL_STATUS) VALUES (992731, 'T992731', 'T992731', 1, 'A')",
                "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (992731, 1, 'T992731', 'F')",
                "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, CST_ADD_UP, PNT_ADD_UP, PNT_AVL) VALUES (992731, 1, 'A', 0, 0, 0)",
                "INSERT INTO BRAND (BRAND_ID, BRAND_NAME, BRAND_STATUS) VALUES ('T9927B', 'G3B', 'A'), "
                + "('T9927C', 'G3C', 'A'), ('T9927D', 'G3D', 'A')",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'CUSTOMER_BRAND_CONTROL'");
        // The helpers are cleared so the screen reads the parameter just switched on and the
        // brands just inserted.
        SysParameterHelper.clear();
        BrandHelper.clear();
        CustomerFrame frame = open();
        try {
            DataSet brands = (DataSet) field(frame, "brandDataSet");
            // Each brand needs a new row from the action before its id is set and posted on the
            // event thread.
            for (String brand : new String[] {"T9927B", "T9927C", "T9927D"}) {
                act(frame, "brandNewAction", 300);
                onEdt(() -> {
                    brands.setString("BRAND_ID", brand);
                    brands.post();
                    return null;
                });
            }
            act(frame, "saveAction", 500);
            waitIdle(frame);
            // No message shown after the save is taken to mean the save went through without
            // error.
            assertNull(onEdt(() -> shownMessage()));
            // Moves to the first brand, T9927B, so the single delete removes it and leaves C and
            // D.
            onEdt(() -> brands.first());
            act(frame, "brandDeleteAction", 300);
            act(frame, "saveAction", 500);
            waitIdle(frame);
            assertNull(onEdt(() -> shownMessage()));
            close(frame);

            frame = open();
            DataSet reopened = (DataSet) field(frame, "brandDataSet");
            // Lists each remaining brand with its PNT_AVL as an integer, joined by commas; the two
            // undeleted brands are expected, each at 0.
            assertEquals("T9927C 0, T9927D 0", onEdt(() -> {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < reopened.getRowCount(); i++) {
                    reopened.goToRow(i);
                    b.append(i == 0 ? "" : ", ").append(reopened.getString("BRAND_ID")).append(' ')
                            .append(reopened.getBigDecimal("PNT_AVL").intValue());
                }
                return b.toString();
            }));
        } finally {
            // frame points at whichever screen was opened last, which is the reopened one if the
            // test got that far.
            close(frame);
            sql(CLEAN);
            SysParameterHelper.clear();
            BrandHelper.clear();
        }
    }

    @Test
    public void portraitThatIsNoImageShowsNoIcon() throws Exception {
        desktop();
        sql(CLEAN);
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, CTRL_UNIT_ID, PRSNL_STATUS) VALUES (992731, 'T992731', 'T992731', 1, 'A')",
                "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (992731, 1, 'T992731', 'F')",
                "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, CST_ADD_UP, PNT_ADD_UP, PNT_AVL) VALUES (992731, 1, 'A', 0, 0, 0)");
        CustomerFrame frame = open();
        try {
            StorageDataSet portrait = (StorageDataSet) field(frame, "portraitDataSet");
            assertNull(onEdt(() -> {
                // The stream holds text bytes rather than an image, and after showRowStatus the
                // label is expected to have no icon.
                portrait.setInputStream("PORTRAIT", new ByteArrayInputStream("not an image".getBytes()));
                frame.showRowStatus();
                return ((JLabel) field(frame, "custImageLabel")).getIcon();
            }));
        } finally {
            close(frame);
            sql(CLEAN);
        }
    }

    @Test
    public void unitHierarchyPickedInTheFilterNarrowsTheList() throws Exception {
        desktop();
        // One customer has UNIT_HIER_ID NULL and the other has DEFAULT, so only the first belongs
        // to the private part.
        String[] clean = {"DELETE FROM CUST WHERE CUST_ID IN (995931, 995932)",
            "DELETE FROM SYS_PRSNL_OWNER WHERE PRSNL_ID IN (995931, 995932)",
            "DELETE FROM SYS_PRSNL WHERE PRSNL_ID IN (995931, 995932)"};
        sql(clean);
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, CTRL_UNIT_ID, PRSNL_STATUS) VALUES "
                + "(995931, 'T995931', 'T995931', 1, 'A'), (995932, 'T995932', 'T995932', 1, 'A')",
                "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES "
                + "(995931, 1, 'T995931', 'F'), (995932, 1, 'T995932', 'F')",
                "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, CST_ADD_UP, PNT_ADD_UP, PNT_AVL, UNIT_HIER_ID) VALUES "
                + "(995931, 1, 'A', 0, 0, 0, NULL), (995932, 1, 'A', 0, 0, 0, 'DEFAULT')");
        CustomerFrame frame = launch(CustomerFrame.class);
        try {
            waitIdle(frame);
            JComboBox<?> levels = (JComboBox<?>) field(frame, "levelBox");
            // The seeded CUSTOMER_SERVICE_SCOPE (P) offers the private part alone: customers of no hierarchy.
            onEdt(() -> {
                // Index 0 is the first level the box offers.
                levels.setSelectedIndex(0);
                return null;
            });
            act(frame, "refreshAction", 500);
            waitIdle(frame);
            DataSet list = (DataSet) field(frame, "masterDataSet");
            assertEquals("T995931", onEdt(() -> {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < list.getRowCount(); i++) {
                    list.goToRow(i);
                    // Only the seeded customers are collected, since the list can also hold other
                    // customers from the database; the one of no hierarchy is expected alone.
                    if (list.getString("CUST_NUM").startsWith("T99593")) {
                        b.append(b.length() == 0 ? "" : ", ").append(list.getString("CUST_NUM"));
                    }
                }
                return b.toString();
            }));
        } finally {
            close(frame);
            sql(clean);
        }
    }

    /**
     * Launches the screen, waits until it is idle, types the seeded customer number and searches,
     * then waits again so the caller gets the screen with that customer loaded.
     */
    private static CustomerFrame open() throws Exception {
        CustomerFrame frame = launch(CustomerFrame.class);
        waitIdle(frame);
        onEdt(() -> {
            ((JTextField) field(frame, "custNumSearchField")).setText("T992731");
            return null;
        });
        act(frame, "searchAction", 500);
        waitIdle(frame);
        return frame;
    }
}
