/*
 * Asks in a dialog for one line of text and asks again until the text matches the pattern or the
 * user cancels. The limit method, also used by AreaInputDialog, installs a document filter that
 * converts case and cuts input at the length limit on both typing and pasting.
 */
package com.jalratro.workbench.client;

import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Asks for a one-line text of at most maxLength characters, in the given character case and,
 * when a pattern (regular expression) is given, matching it.
 */
public class FieldInputDialog {
  /** The text entered, or null when cancelled; caption is a caption key such as "CUO_DTL.REMARKS". */
  public static String input(Component parent, String caption, String value, CharacterCase characterCase,
      int maxLength, String pattern) {
    JTextField field = new JTextField(value == null ? "" : value, 30);
    limit(field, maxLength, characterCase);
    String title = DataModel.getDefault().getCaption(caption);
    // The same field is shown again after an error, so the user corrects the refused text instead
    // of starting over.
    while (JOptionPane.showConfirmDialog(parent, field, title, JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
      // matches requires the whole text to match; e.g. pattern "[0-9]+" refuses "12a".
      if (pattern == null || field.getText().matches(pattern)) {
        return field.getText();
      }
      JOptionPane.showMessageDialog(parent, "The value does not have the required form: " + field.getText(), title,
          JOptionPane.ERROR_MESSAGE);
    }
    return null;
  }

  /** Keeps the text within maxLength characters (0 or less: no limit) and in the character case. */
  static void limit(JTextComponent text, final int maxLength, final CharacterCase characterCase) {
    ((AbstractDocument) text.getDocument()).setDocumentFilter(new DocumentFilter() {
      public void replace(FilterBypass fb, int offset, int length, String s, AttributeSet attrs)
          throws BadLocationException {
        // Case is converted before cutting, so the limit counts converted characters.
        if (s != null && characterCase != null) {
          s = characterCase.apply(s);
        }
        if (s != null && maxLength > 0) {
          // room is the limit minus what stays after the replaced characters go; e.g. limit 10, 8
          // characters in the document, 2 of them replaced: room is 4, so pasting "ABCDEF" inserts
          // "ABCD".
          int room = maxLength - (fb.getDocument().getLength() - length);
          // With a document already over the limit room is negative, and Math.max makes the insert
          // empty while the replaced text is still removed.
          s = s.substring(0, Math.max(0, Math.min(room, s.length())));
        }
        super.replace(fb, offset, length, s, attrs);
      }

      public void insertString(FilterBypass fb, int offset, String s, AttributeSet attrs) throws BadLocationException {
        // Inserts go through replace with nothing replaced, so both rules live in one place.
        replace(fb, offset, 0, s, attrs);
      }
    });
  }
}
