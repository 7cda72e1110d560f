/*
 * Tests the product category screen on the desktop against the live database, using rows it always
 * deletes afterwards. Each test first polls until the tree has a root, which means the opening
 * fetch and the load it posts have both run, and then waits for the wire worker to go idle. Only
 * after that does it act on the screen or read its fields.
 */
package com.jalratro.crosslink.product.config.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;

import java.awt.Window;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTree;

import org.junit.Test;

/**
 * Product Category from the desktop: a new category saved leaves the screen unchanged, so Close
 * closes it without asking whether to save. A category whose parent is not loaded does not hide
 * the categories after it.
 */
public class ProductCategoryFrameTest {

    @Test
    public void savedScreenClosesWithoutAsking() throws Exception {
        // The first test saves a new category through the screen and then checks that Close ends
        // the screen without asking anything.
        ScreenFixture.desktop();
        ProductCategoryFrame frame = ScreenFixture.launch(ProductCategoryFrame.class);
        try {
            // the opening fetch, then the load it posts, which builds the tree
            for (int i = 0; i < 200 && onEdt(() -> ((JTree) field(frame, "tree")).getModel().getRoot() == null); i++) {
                Thread.sleep(50);
            }
            // Waiting for the worker as well as for the root makes sure the whole load has
            // finished before the new item is created.
            idle(frame, "wireWorker");
            act(frame, "newItemAction", 0);
            onEdt(() -> {
                ((DataSet) field(frame, "dataSet")).setString("PROD_CAT_ID", "T993751");
                return null;
            });
            // The save runs on the wire worker, so the database is read only after the worker is
            // idle again.
            act(frame, "saveAction", 200);
            idle(frame, "wireWorker");
            // The new category has no parent, so it is saved at level 1.
            assertEquals("1", value("SELECT PROD_CAT_LVL FROM PROD_CAT WHERE PROD_CAT_ID = 'T993751'"));
            // If the screen still counted as changed, Close would ask whether to save and the next
            // assertion would fail.
            assertFalse("changed after the save", onEdt(() -> (Boolean) field(frame, "dirty")));
            act(frame, "closeAction", 0);
            assertTrue(frame.isClosed());
        } finally {
            // Any dialog still showing, such as a question left open by a failed assertion, is
            // disposed with the frame so later tests do not find it.
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        w.dispose();
                    }
                }
                frame.dispose();
                return null;
            });
            sql("DELETE FROM PROD_CAT WHERE PROD_CAT_ID = 'T993751'");
        }
    }

    /**
     * The second test checks that an orphan category does not hide the category that sorts after
     * it.
     */
    @Test
    public void categoryAfterAnOrphanIsShown() throws Exception {
        // T89B's parent T890 does not exist; sorted by level and parent, T89C comes after it
        sql("INSERT INTO PROD_CAT (PROD_CAT_ID, PROD_CAT_NAME, PROD_CAT_LVL, PARN_CAT_ID) VALUES"
                + " ('T89A', 'Top', 1, NULL), ('T89B', 'Orphan', 2, 'T890'), ('T89C', 'Child', 2, 'T89A')");
        ScreenFixture.desktop();
        ProductCategoryFrame frame = ScreenFixture.launch(ProductCategoryFrame.class);
        try {
            for (int i = 0; i < 200 && onEdt(() -> ((JTree) field(frame, "tree")).getModel().getRoot() == null); i++) {
                Thread.sleep(50);
            }
            idle(frame, "wireWorker");
            // nodeMap holds the tree nodes by category id, so T89C being in it means the load went
            // past the orphan.
            assertTrue("T89C in the tree", onEdt(() -> ((Map<?, ?>) field(frame, "nodeMap")).containsKey("T89C")));
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            sql("DELETE FROM PROD_CAT WHERE PROD_CAT_ID IN ('T89A', 'T89B', 'T89C')");
        }
    }
}
