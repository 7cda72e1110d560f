/*
 * Drives the BOM screen through Swing. The first test builds the frame itself and clicks buttons
 * found by the class name of their action. The other two launch the frame on the desktop through
 * ScreenFixture and fire actions reached by field name. Database fixtures here are committed rows,
 * not a rolled-back transaction, so each test deletes its rows in a finally block. Swing
 * components and data sets are touched only on the event dispatch thread, while the test thread
 * waits on those calls or sleeps.
 */
package com.jalratro.crosslink.material.document.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.types.Global;

import org.junit.Assume;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import static org.junit.Assert.assertEquals;

/**
 * A new BOM on its screen: "New Item" on the empty structure adds a top-level part to the structure
 * tree; a second part of the same name is refused with a message naming the component's name.
 */
public class BOMFrameTest {

    @Test(timeout = 60000)
    public void newItemAddsATopLevelPart() throws Exception {
        // Skipped on a machine without a display, where the frame cannot be built.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        // The session context gets the user and owner topics before any frame is created.
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("OWNER_ID", Global.HQ_ID);
        // One-element arrays carry results out of the lambdas run on the event dispatch thread.
        BOMFrame[] frame = new BOMFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new BOMFrame());
        // New must run before New Item, which adds a part to the new, empty structure.
        SwingUtilities.invokeAndWait(() -> button(frame[0], "NewAction").doClick());
        SwingUtilities.invokeAndWait(() -> button(frame[0], "NewItemAction").doClick());
        int[] parts = new int[1];
        // The first tree found in the content pane is taken as the structure tree; one row is
        // expected for the single added part.
        SwingUtilities.invokeAndWait(() -> parts[0] = find(frame[0].getContentPane(), JTree.class).get(0).getRowCount());
        assertEquals(1, parts[0]);
    }

    /**
     * Two new parts of the same name (issue 69): the next New Item refuses the second with a message naming the
     * component's name, in a dialog titled as the screen.
     */
    @Test(timeout = 120000)
    public void samePartNameIsRefused() throws Exception {
        ScreenFixture.desktop();
        ScreenFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, PROD_STATUS, SHARED) "
                + "VALUES (996991, 'T996991', 'T996991', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (996991, 'T996991', 996991, 'F')");
        BOMFrame frame = ScreenFixture.launch(BOMFrame.class);
        try {
            ScreenFixture.waitIdle(frame);
            ScreenFixture.act(frame, "newAction", 300);
            DataSet detail = (DataSet) ScreenFixture.field(frame, "detailDataSet");
            // Both parts get the same material code T996991 and quantity 1, and both keep the
            // default name that the expected message gives as "New Part".
            for (int i = 0; i < 2; i++) {
                ScreenFixture.act(frame, "newItemAction", 100);
                ScreenFixture.onEdt(() -> {
                    detail.setString("MTRL_CODE", "T996991");
                    detail.setBigDecimal("COMP_QTY", BigDecimal.ONE);
                    return null;
                });
            }
            // Posted with invokeLater instead of run and waited on, so the test thread is free
            // while the refusal message shows; the sleep gives the message time to appear.
            EventQueue.invokeLater(() -> ((Action) ScreenFixture.field(frame, "newItemAction")).actionPerformed(null));
            Thread.sleep(500);
            // The expected text is the message, a space, then the dialog's title, which equals the
            // frame's title.
            assertEquals("Component name New Part already exists. " + frame.getTitle(),
                    ScreenFixture.onEdt(() -> ScreenFixture.shownMessage() + " " + ScreenFixture.shownTitle()));
        } finally {
            ScreenFixture.close(frame);
            // PRODUCT is deleted first because its row names the PROD_CLS row through PROD_CLS_ID.
            ScreenFixture.sql("DELETE FROM PRODUCT WHERE PROD_ID = 996991", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 996991");
        }
    }

    /**
     * Returns the first button, in depth-first order, whose action's simple class name matches;
     * buttons without an action are skipped, and no match fails the test with an AssertionError.
     */
    private static AbstractButton button(Container frame, String action) {
        for (AbstractButton b : find(frame, AbstractButton.class)) {
            if (b.getAction() != null && b.getAction().getClass().getSimpleName().equals(action)) {
                return b;
            }
        }
        throw new AssertionError("No button of " + action);
    }

    /**
     * Collects every descendant of root that is an instance of type, depth first in component
     * order; root itself is never included.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            // A match is still searched in turn, so components nested inside a matching container
            // are found too.
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** A BOM opened from the list, then New (issue 77 item 4): the new BOM's structure tree is empty. */
    @Test(timeout = 120000)
    public void newAfterAnOpenedBomShowsAnEmptyTree() throws Exception {
        ScreenFixture.desktop();
        // The same deletes run before the inserts, clearing rows left by an earlier run, and again
        // in finally; detail rows go before their BOM head.
        String[] drop = { "DELETE FROM BOM_DTL WHERE BOM_ID = 996993", "DELETE FROM BOM WHERE BOM_ID = 996993" };
        ScreenFixture.sql(drop);
        ScreenFixture.sql("INSERT INTO BOM (UNIT_ID, BOM_ID, BOM_NUM, BOM_STATUS, CALCULATED) VALUES (1, 996993, 'T996993', 'A', 'F')",
                "INSERT INTO BOM_DTL (COMP_ID, COMP_NAME, COMP_LVL, COMP_TYPE, BOM_QTY_BASE, COMP_QTY, WST_RATE, UNIT_ID, BOM_ID) "
                + "VALUES (996993, 'T996993', 1, 'M', 'S', 1, 0, 1, 996993)");
        BOMFrame frame = ScreenFixture.launch(BOMFrame.class);
        try {
            ScreenFixture.waitIdle(frame);
            // Refresh loads the list so the fixture BOM can be located by its number.
            ScreenFixture.act(frame, "refreshAction", 300);
            ScreenFixture.waitIdle(frame);
            DataSet master = (DataSet) ScreenFixture.field(frame, "masterDataSet");
            ScreenFixture.onEdt(() -> {
                DataRow key = new DataRow(master, "BOM_NUM");
                key.setString("BOM_NUM", "T996993");
                return master.locate(key, Locate.FIRST);
            });
            ScreenFixture.waitIdle(frame);
            JTree tree = (JTree) ScreenFixture.field(frame, "structureTree");
            // The opened BOM shows its one component under the tree root; after New the root is
            // expected to have no children.
            assertEquals(1, (int) ScreenFixture.onEdt(() -> ((TreeNode) tree.getModel().getRoot()).getChildCount()));
            ScreenFixture.act(frame, "newAction", 300);
            assertEquals(0, (int) ScreenFixture.onEdt(() -> ((TreeNode) tree.getModel().getRoot()).getChildCount()));
        } finally {
            ScreenFixture.close(frame);
            ScreenFixture.sql(drop);
        }
    }
}
