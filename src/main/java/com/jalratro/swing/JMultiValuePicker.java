/*
 * Holds an offered array and a picked list, shown as comma-separated text in a read-only field.
 * The button opens an OK/Cancel dialog of check boxes built from the offered values; OK replaces
 * the picked list with the checked ones in offered order, Cancel leaves it unchanged. The setters
 * keep the picked list a subset of the offered values, compared with equals.
 */
package com.jalratro.swing;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.BoxLayout;

/**
 * Picks several values out of a list: a read-only field shows the picked values, a button opens
 * the list with a check box per value.
 */
public class JMultiValuePicker extends JPanel {
  private static final long serialVersionUID = 1L;

  private final JTextField field = new JTextField(20);
  private final JButton button = new JButton("...");
  /**
   * A cloned array, so later changes to the caller's array do not affect the picker.
   */
  private Object[] selectable = new Object[0];
  private final List<Object> selected = new ArrayList<Object>();

  public JMultiValuePicker() {
    super(new BorderLayout());
    field.setEditable(false);
    button.setMargin(new Insets(0, 2, 0, 2));
    add(field, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        choose();
      }
    });
  }

  /** The values offered (null for none); values no longer offered are unpicked. */
  public void setSelectableItems(Object[] items) {
    selectable = items == null ? new Object[0] : items.clone();
    // retainAll keeps the picked values still offered, in their old order; e.g. picked [A, C] with
    // a new offer [C, D] leaves [C].
    selected.retainAll(Arrays.asList(selectable));
    showSelection();
  }

  public Object[] getSelectedItems() {
    return selected.toArray();
  }

  /** Picks the given values (those offered), in the order they are offered. */
  public void setSelectedItems(Object[] items) {
    List<Object> wanted = items == null ? new ArrayList<Object>() : Arrays.asList(items);
    selected.clear();
    // Looping over the offered values rather than the wanted ones drops values not offered and
    // yields offered order; e.g. offered [A, B, C] and wanted [C, A, X] picks [A, C].
    for (Object item : selectable) {
      if (wanted.contains(item)) {
        selected.add(item);
      }
    }
    showSelection();
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    field.setEnabled(enabled);
    button.setEnabled(enabled);
  }

  private void choose() {
    JPanel list = new JPanel();
    list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
    JCheckBox[] boxes = new JCheckBox[selectable.length];
    for (int i = 0; i < selectable.length; i++) {
      // Boxes start checked for values already picked, so cancelling or confirming unchanged keeps
      // the picks.
      boxes[i] = new JCheckBox(String.valueOf(selectable[i]), selected.contains(selectable[i]));
      list.add(boxes[i]);
    }
    if (JOptionPane.showConfirmDialog(this, new JScrollPane(list), null, JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
      selected.clear();
      for (int i = 0; i < boxes.length; i++) {
        if (boxes[i].isSelected()) {
          selected.add(selectable[i]);
        }
      }
      showSelection();
    }
  }

  private void showSelection() {
    StringBuilder text = new StringBuilder();
    for (Object item : selected) {
      // The separator goes before every item but the first.
      text.append(text.length() > 0 ? ", " : "").append(item);
    }
    field.setText(text.toString());
  }
}
