/*
 * Static helpers that restyle labels as links, map digit keys onto combo box items and open
 * addresses in the browser.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Small look-and-feel helpers of the client.
 */
public class UIHelper {
  /** Shows (or stops showing) a label as a hyperlink: blue and underlined. */
  @SuppressWarnings("unchecked")
  public static void enableHyperlink(JLabel label, boolean enabled) {
    // Works on a copy of the font's attributes, so the label's current font is left as it is.
    Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>(
        (Map<TextAttribute, Object>) label.getFont().getAttributes());
    // When disabled, -1 takes the place of UNDERLINE_ON and turns the underline off.
    attributes.put(TextAttribute.UNDERLINE, enabled ? TextAttribute.UNDERLINE_ON : -1);
    label.setFont(Font.getFont(attributes));
    // When disabled, the label goes back to the look and feel's label color.
    label.setForeground(enabled ? Color.BLUE : UIManager.getColor("Label.foreground"));
  }

  /**
   * Lets a combo box be driven from a numeric keypad: typing digit n selects the n-th item (0 the
   * tenth).
   */
  public static void enableComponentHotKeys(JComponent component) {
    if (component instanceof JComboBox) {
      ((JComboBox<?>) component).setKeySelectionManager(new JComboBox.KeySelectionManager() {
        public int selectionForKey(char key, javax.swing.ComboBoxModel model) {
          // '3' gives index 2, the third item, and '0' gives 9; a non-digit, or an index past the
          // end of the list, returns -1, which selects nothing.
          int index = key == '0' ? 9 : key - '1';
          return key >= '0' && key <= '9' && index < model.getSize() ? index : -1;
        }
      });
    }
  }

  /** Opens the address in the system's web browser. */
  public static void openWebsite(String address) {
    try {
      Desktop.getDesktop().browse(new URI(address.indexOf("://") < 0 ? "http://" + address : address));
    } catch (Exception e) {
      throw new IllegalStateException("Cannot open " + address + ": " + e.getMessage(), e);
    }
  }
}
