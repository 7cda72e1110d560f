package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick values of a named parameter. The workbench picks from the code table of the
 * same name; the application installs a picker for its own parameters (see Extensions).
 */
public class ParameterValuePicker {
  public static ParameterValuePicker defaultPicker = new ParameterValuePicker();

  static {
    Extensions.install(ParameterValuePicker.class);
  }

  /**
   * Stores the picked code (or an Object[] of codes when multiSelect) in value; false when nothing
   * was picked or the parameter has no code table.
   */
  public boolean pick(Component parent, String paramName, HashMap<String, String> parameters, boolean multiSelect,
      VariantHolder<Object> value) {
    RecordSet codes = CodeTable.defaultCodeTable.getRecordSet(paramName);
    if (codes == null || codes.recordCount() == 0) {
      return false;
    }
    String[] descriptions = new String[codes.recordCount()];
    for (int i = 0; i < descriptions.length; i++) {
      descriptions[i] = codes.getRecord(i).getField("CODE").getString() + " "
          + codes.getRecord(i).getField("DESCRIPTION").getString();
    }
    JList<String> list = new JList<String>(descriptions);
    list.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        : ListSelectionModel.SINGLE_SELECTION);
    if (JOptionPane.showConfirmDialog(parent, new JScrollPane(list), paramName, JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || list.isSelectionEmpty()) {
      return false;
    }
    List<Object> picked = new ArrayList<Object>();
    for (int index : list.getSelectedIndices()) {
      picked.add(codes.getRecord(index).getField("CODE").getAsObject());
    }
    value.value = multiSelect ? picked.toArray() : picked.get(0);
    return true;
  }
}
