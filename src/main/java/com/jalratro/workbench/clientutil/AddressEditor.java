/*
 * Offers two Swing dialogs, one for a free-text address and one with a field per part. It also has
 * static helpers that turn a field list into (column, part) pairs and copy values between a row
 * and a part map. The usual order is getAddress, then edit, then setAddress with the returned map.
 * defaultEditor is assigned before Extensions.install runs, because static initializers run in
 * textual order.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Edits postal addresses. An address is a map of parts (POSTCODE, PROVINCE, CITY, DISTRICT,
 * ADDRESS); getAddress/setAddress move it between a row and the map by a field list such as
 * "POSTCODE;PROVINCE" (column = part) or "TO_PSTD:POSTCODE;TO_ADDR:ADDRESS" (column:part).
 * The application may install a richer editor (see Extensions).
 */
public class AddressEditor {
  /**
   * Public and not final, so it can be replaced with another editor instance.
   */
  public static AddressEditor defaultEditor = new AddressEditor();

  static {
    Extensions.install(AddressEditor.class);
  }

  /** The address parts this editor offers, separated by ';'. */
  protected String formula = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";

  /** Edits an address held as one text; the title is a caption key. */
  public boolean edit(Component parent, String title, String address, VariantHolder<String> holder) {
    // A null address opens an empty four-line, forty-column wrapping area.
    JTextArea area = new JTextArea(address == null ? "" : address, 4, 40);
    area.setLineWrap(true);
    if (JOptionPane.showConfirmDialog(parent, new JScrollPane(area), DataModel.getDefault().getCaption(title),
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
      return false;
    }
    // The holder is written only on OK; on cancel it keeps its old value and false is returned.
    holder.value = area.getText().trim();
    return true;
  }

  /**
   * Edits the parts of an address; returns the new parts (String values), or null when cancelled.
   * The result is a raw map because the screens keep it as a map of strings or of objects.
   */
  @SuppressWarnings("rawtypes")
  public HashMap edit(Component parent, String title, HashMap<String, String> address) {
    JPanel form = new JPanel(new GridBagLayout());
    LinkedHashMap<String, JTextField> fields = new LinkedHashMap<String, JTextField>();
    int row = 0;
    // Builds one labelled row per part in formula order, with the caption looked up by part name.
    // The LinkedHashMap keeps that order when reading the fields back.
    for (String part : formula.split(";")) {
      JTextField field = new JTextField(address.get(part) == null ? "" : address.get(part), 30);
      fields.put(part, field);
      form.add(new JLabel(DataModel.getDefault().getCaption(part)), new GridBagConstraints(0, row, 1, 1, 0, 0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 5), 0, 0));
      form.add(field, new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST,
          GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 2), 0, 0));
    }
    if (JOptionPane.showConfirmDialog(parent, form, DataModel.getDefault().getCaption(title),
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
      return null;
    }
    // Starts from a copy of the input, so parts outside formula survive and the caller's map is
    // not changed. For example, {POSTCODE="1", EXTRA="x"} comes back with EXTRA="x" plus every
    // formula part, each trimmed.
    HashMap<String, String> result = new HashMap<String, String>(address);
    for (Map.Entry<String, JTextField> entry : fields.entrySet()) {
      result.put(entry.getKey(), entry.getValue().getText().trim());
    }
    return result;
  }

  /** The address parts held in the row's columns (parts whose column the row lacks are left out). */
  public static HashMap<String, String> getAddress(ReadRow row, String fields) {
    HashMap<String, String> address = new HashMap<String, String>();
    for (String[] item : items(fields)) {
      // Columns the row lacks are skipped, and a null column value becomes "". With
      // "TO_PSTD:POSTCODE", column TO_PSTD is stored under key POSTCODE.
      if (row.hasColumn(item[0]) != null) {
        address.put(item[1], row.isNull(item[0]) ? "" : row.getString(item[0]));
      }
    }
    return address;
  }

  /** Writes the address parts back into the row's columns. */
  public static void setAddress(ReadWriteRow row, String fields, Map<String, ?> address) {
    for (String[] item : items(fields)) {
      // Only parts present in the map are written, so absent keys leave their columns alone; a key
      // mapped to null sets the column to null.
      if (row.hasColumn(item[0]) != null && address.containsKey(item[1])) {
        Object value = address.get(item[1]);
        row.setString(item[0], value == null ? null : value.toString());
      }
    }
  }

  /**
   * Splits on ';' and drops blank items, then splits each item at its first colon, trimming both
   * sides. For example, " TO_ADDR : ADDRESS ;;CITY" gives [TO_ADDR, ADDRESS] and [CITY, CITY].
   */
  private static java.util.List<String[]> items(String fields) {
    java.util.ArrayList<String[]> items = new java.util.ArrayList<String[]>();
    for (String item : fields.split(";")) {
      item = item.trim();
      if (item.length() > 0) {
        int colon = item.indexOf(':');
        items.add(colon < 0 ? new String[] { item, item }
            : new String[] { item.substring(0, colon).trim(), item.substring(colon + 1).trim() });
      }
    }
    return items;
  }
}
