/*
 * Adapts ParameterValuePicker.defaultPicker to ConditionValuePickable. It stores the owner
 * component, parameter type, parameter map and multi-select flag, and pick() passes all of them
 * on, together with the holder for the chosen value.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.awt.Component;
import java.util.HashMap;

/**
 * Picks the value of a filter condition through the ParameterValuePicker of a parameter type.
 * Parameters are given as a map or as "NAME=value;NAME=value".
 */
public class ConditionValuePicker implements ConditionValuePickable {
  protected Component ownerComponent;
  protected String type;
  protected HashMap<String, String> parameters;
  protected boolean multiSelect;

  public ConditionValuePicker(Component ownerComponent, String type, HashMap<String, String> parameters,
      boolean multiSelect) {
    this.ownerComponent = ownerComponent;
    this.type = type;
    // A given map is kept by reference, not copied; null becomes an empty map, so pick() never
    // passes null.
    this.parameters = parameters == null ? new HashMap<String, String>() : parameters;
    this.multiSelect = multiSelect;
  }

  public ConditionValuePicker(Component ownerComponent, String type, String parameters, boolean multiSelect) {
    this(ownerComponent, type, parse(parameters), multiSelect);
  }

  /**
   * The condition item is not used, so the same type and parameters apply to every item this
   * picker serves.
   */
  public boolean pick(ConditionItem item, VariantHolder<Object> selectedValue) {
    return ParameterValuePicker.defaultPicker.pick(ownerComponent, type, parameters, multiSelect, selectedValue);
  }

  private static HashMap<String, String> parse(String text) {
    HashMap<String, String> map = new HashMap<String, String>();
    if (text != null) {
      for (String pair : text.split(";")) {
        int eq = pair.indexOf('=');
        // Pairs without '=' or with an empty name are dropped. The value is split at the first
        // '=', so "A=1=2" gives A the value "1=2", and a repeated name keeps its last value.
        if (eq > 0) {
          map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
      }
    }
    return map;
  }
}
