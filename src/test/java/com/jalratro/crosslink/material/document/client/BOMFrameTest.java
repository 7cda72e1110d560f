package com.jalratro.crosslink.material.document.client;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.types.Global;

import org.junit.Assume;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;

/**
 * A new BOM on its screen: "New Item" on the empty structure adds a top-level part to the structure
 * tree.
 */
public class BOMFrameTest {

    @Test(timeout = 60000)
    public void newItemAddsATopLevelPart() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
        Consumer.getDefaultConsumer().getSession().getContext().registerTopic("OWNER_ID", Global.HQ_ID);
        BOMFrame[] frame = new BOMFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new BOMFrame());
        SwingUtilities.invokeAndWait(() -> button(frame[0], "NewAction").doClick());
        SwingUtilities.invokeAndWait(() -> button(frame[0], "NewItemAction").doClick());
        int[] parts = new int[1];
        SwingUtilities.invokeAndWait(() -> parts[0] = find(frame[0].getContentPane(), JTree.class).get(0).getRowCount());
        assertEquals(1, parts[0]);
    }

    private static AbstractButton button(Container frame, String action) {
        for (AbstractButton b : find(frame, AbstractButton.class)) {
            if (b.getAction() != null && b.getAction().getClass().getSimpleName().equals(action)) {
                return b;
            }
        }
        throw new AssertionError("No button of " + action);
    }

    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
