/*
 * Shows a wrapping text area in an OK/Cancel dialog titled by the caption looked up through the
 * default DataModel, limiting its length with FieldInputDialog's document filter.
 */
package com.jalratro.workbench.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks for a multi-line text (remarks) of at most maxLength characters.
 */
public class AreaInputDialog {
  /** The text entered, or null when cancelled; caption is a caption key such as "DPB.REMARKS". */
  public static String input(Component parent, String caption, String value, int maxLength) {
    JTextArea area = new JTextArea(value == null ? "" : value, 5, 40);
    area.setLineWrap(true);
    // No character case is passed, so the text keeps the case typed; a maxLength of 0 or less sets
    // no limit.
    FieldInputDialog.limit(area, maxLength, null);
    if (JOptionPane.showConfirmDialog(parent, new JScrollPane(area), DataModel.getDefault().getCaption(caption),
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
      return null;
    }
    // The text is returned as typed, line breaks included.
    return area.getText();
  }
}
