/*
 * Wraps a ConditionTreePanel in an OK/Cancel dialog and copies the edited tree back into the
 * caller's ConditionTree only when the panel can build it without error.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

/** Edits a condition tree in a modal dialog with a ConditionTreePanel. */
public class ConditionTreeDialog {
    private ConditionTreeDialog() {
    }

    /**
     * Shows the tree over the items; on OK the edited conditions replace those of tree and true is
     * returned, on cancel (or when not editable) the tree stays and false is returned.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static boolean show(Component parent, String title, ArrayList items, ConditionTree tree, boolean editable,
            Object options) {
        // A new panel is made on every call; setItems runs before setTree because setItems clears
        // the tree.
        ConditionTreePanel panel = new ConditionTreePanel();
        panel.setItems((ArrayList<ConditionItem>) items);
        panel.setTree(tree);
        panel.setPreferredSize(new Dimension(500, 300));
        // On OK with editable set, a tree that fails to build shows the error and reopens the same
        // panel with the user's edits kept. When editable is false, OK closes the dialog just like
        // cancel.
        while (JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && editable) {
            try {
                // Only the root is copied, so the caller keeps its own ConditionTree object.
                tree.setRoot(panel.getTree().getRoot());
                return true;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parent, ExceptionFormat.format(e), title, JOptionPane.ERROR_MESSAGE);
            }
        }
        return false;
    }
}
