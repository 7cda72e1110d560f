/*
 * Drives the condition dialog of ConditionTreePanel from the test thread. add gives the panel one
 * ConditionItem whose picker writes a fixed value, then clicks the panel's ADD button later on the
 * event thread. It polls for the showing dialog, presses the dialog's "..." button, which runs the
 * picker, and then presses OK. It returns the panel, whose tree root is then the new leaf. One
 * test picks a single date; the other picks an array of two codes and expects them as two leaf
 * values.
 */
package com.jalratro.workbench.panelbase;

import static org.junit.Assert.assertEquals;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.RecordFieldFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

import org.junit.Test;

/** A condition made in the panel's dialog keeps the value picked with the item's picker. */
public class ConditionTreePanelTest {

    @Test
    public void pickedDateMakesTheCondition() throws Exception {
        // A fixed instant; the test only checks that the leaf holds this same value.
        java.util.Date day = new java.util.Date(1781481600000L);
        ConditionItem item = new ConditionItem("OP_DATE", "Date", RecordFieldFormat.DATE, 0, 0, 0, null);
        // The picker writes its choice into the value holder and returns true to accept it, as the
        // "..." button expects.
        item.picker = (i, value) -> {
            value.value = day;
            return true;
        };
        // The panel started empty and got one condition, so the root of its tree is that leaf.
        ConditionLeafNode leaf = (ConditionLeafNode) add(item).getTree().getRoot();
        assertEquals(day, leaf.getValue(0));
    }

    @Test
    public void severalPickedCodesMakeAList() throws Exception {
        ConditionItem item = new ConditionItem("PROD_CODE", "Product", RecordFieldFormat.STRING, 20, 0, 0, null);
        item.picker = (i, value) -> {
            value.value = new Object[] { "P-1", "P-2" };
            return true;
        };
        ConditionLeafNode leaf = (ConditionLeafNode) add(item).getTree().getRoot();
        // Both values are joined so that one assertion checks their order as well.
        assertEquals("P-1;P-2", leaf.getValue(0) + ";" + leaf.getValue(1));
    }

    /** Adds a condition on the item through the dialog: picks its value and confirms. */
    private static ConditionTreePanel add(ConditionItem item) throws Exception {
        ConditionTreePanel panel = new ConditionTreePanel();
        ArrayList<ConditionItem> items = new ArrayList<ConditionItem>();
        items.add(item);
        EventQueue.invokeAndWait(() -> panel.setItems(items));
        // invokeLater rather than invokeAndWait, because the click opens a modal dialog that
        // blocks until it closes; the test thread must stay free to find the dialog and press its
        // buttons.
        EventQueue.invokeLater(() -> button(panel, DataModel.getDefault().getCaption("ADD")).doClick());
        // Tries up to 200 times, 50 ms apart, about 10 s, for the dialog to show.
        for (int i = 0; i < 200; i++) {
            JDialog[] dialog = new JDialog[1];
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        dialog[0] = (JDialog) w;
                    }
                }
            });
            if (dialog[0] != null) {
                EventQueue.invokeAndWait(() -> {
                    button(dialog[0], "...").doClick();
                    // The OK button is found by the look and feel's OptionPane.okButtonText, so
                    // the lookup follows the locale of the dialog.
                    button(dialog[0], UIManager.getString("OptionPane.okButtonText")).doClick();
                });
                break;
            }
            Thread.sleep(50);
        }
        // An empty task: once it runs, the events queued by the clicks have been handled, so the
        // panel is read after the dialog has finished.
        EventQueue.invokeAndWait(() -> {
        });
        return panel;
    }

    /**
     * Depth-first search of the container for a button with exactly this text; null when none
     * matches.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = button((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
