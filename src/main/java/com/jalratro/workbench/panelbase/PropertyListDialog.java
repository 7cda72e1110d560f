/*
 * Shows a PropertyListPanel built from the definitions and filled from the values in an OK/Cancel
 * dialog, and keeps asking until the input verifies or the user gives up. The values are only
 * written after verify() succeeds.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;

import javax.swing.JScrollPane;

/** Asks for the attribute values of an object in a modal dialog with a PropertyListPanel. */
public class PropertyListDialog {
    private PropertyListDialog() {
    }

    /**
     * Shows the attributes (definitions) with the values; on OK (after the values passed
     * verification) they are stored into values and true is returned, on cancel false.
     */
    public static boolean show(Component parent, String title, RecordSet definitions, RecordSet values,
            boolean editable, Object options) {
        PropertyListPanel panel = new PropertyListPanel();
        panel.build(definitions);
        panel.load(values);
        panel.setEditable(editable);
        // After each failed verification the same panel is shown again, so the user's entries
        // survive. Any answer other than OK, such as Cancel or closing the dialog, ends the loop
        // with false.
        while (JOptionPane.showConfirmDialog(parent, new JScrollPane(panel), title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // A read-only panel is never verified or stored, so OK simply returns true.
            if (!editable) {
                return true;
            }
            try {
                panel.verify();
                panel.store(values);
                return true;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parent, e.getMessage(), title == null
                        ? DataModel.getDefault().getCaption("ATTRIBUTE") : title, JOptionPane.ERROR_MESSAGE);
            }
        }
        return false;
    }
}
