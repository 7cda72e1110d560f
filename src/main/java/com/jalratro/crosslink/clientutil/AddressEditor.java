/*
 * Replaces the default address editor with this one only when the ADDRESS_EDITOR_AREA_TYPE system
 * parameter is non-empty; both edit overloads forward to AddressEditDialog with the inherited
 * formula.
 */
package com.jalratro.crosslink.clientutil;

import com.jalratro.crosslink.client.AddressEditDialog;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.Component;
import java.util.HashMap;

public class AddressEditor extends com.jalratro.workbench.clientutil.AddressEditor {
  static {
    if (SysParameterHelper.getValue("ADDRESS_EDITOR_AREA_TYPE").length() > 0)
      defaultEditor = new AddressEditor();
  }
  
  /**
   * Hands the holder to the dialog unchanged and returns the dialog's boolean as is.
   */
  public boolean edit(Component parent, String title, String address,
      VariantHolder<String> holder) {
    return AddressEditDialog.edit(parent, title, formula, address, holder);
  }

  @Override
  public HashMap<String, String> edit(Component parent, String title,
      HashMap<String, String> address) {
    return AddressEditDialog.edit(parent, title, formula, address);
  }
}
