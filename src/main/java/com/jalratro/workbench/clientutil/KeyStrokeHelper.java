/*
 * Parses hot-key settings into KeyStrokes. buildKeyStroke upper-cases the setting and collects
 * modifier masks from every '+' part but the last. keyCode then turns the last part into a
 * KeyEvent code by reflecting on the matching VK_ field.
 */
package com.jalratro.workbench.clientutil;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Reads hot-key settings such as "F9", "ESC", "CTRL+R", "ALT+F1", "SHF+F3" or "^T" (Ctrl+T).
 * Modifiers are CTRL, ALT, SHF (or SHIFT) and META joined with '+'; the key is a KeyEvent VK_
 * name (ESC, DEL, INS, PGUP, PGDN and BS are accepted as short forms).
 */
public class KeyStrokeHelper {
  /** The key stroke of the setting, or null when the setting is blank or not understood. */
  public static KeyStroke buildKeyStroke(String setting) {
    if (setting == null || (setting = setting.trim().toUpperCase()).length() == 0) {
      return null;
    }
    int modifiers = 0;
    // A lone "^" is not a Ctrl prefix; it is looked up as a key name and fails.
    if (setting.length() > 1 && setting.charAt(0) == '^') {
      modifiers = InputEvent.CTRL_DOWN_MASK;
      setting = setting.substring(1);
    }
    // split drops trailing empty parts, so "CTRL+" leaves CTRL as the key name; KeyEvent has no
    // VK_CTRL field, so the result is null.
    String[] parts = setting.split("\\+");
    for (int i = 0; i < parts.length - 1; i++) {
      String modifier = parts[i].trim();
      if (modifier.equals("CTRL")) {
        modifiers |= InputEvent.CTRL_DOWN_MASK;
      } else if (modifier.equals("ALT")) {
        modifiers |= InputEvent.ALT_DOWN_MASK;
      } else if (modifier.equals("SHF") || modifier.equals("SHIFT")) {
        modifiers |= InputEvent.SHIFT_DOWN_MASK;
      } else if (modifier.equals("META")) {
        modifiers |= InputEvent.META_DOWN_MASK;
      } else {
        // An unknown modifier makes the whole setting null rather than being ignored.
        return null;
      }
    }
    // "ALT+SHF+F3" gives VK_F3 with the ALT and SHIFT masks.
    int code = keyCode(parts[parts.length - 1].trim());
    return code == KeyEvent.VK_UNDEFINED ? null : KeyStroke.getKeyStroke(code, modifiers);
  }

  /** The KeyEvent code of a key name ("F9", "ENTER", "7", "ESC"...), VK_UNDEFINED when unknown. */
  static int keyCode(String name) {
    switch (name) {
      case "ESC": name = "ESCAPE"; break;
      case "DEL": name = "DELETE"; break;
      case "INS": name = "INSERT"; break;
      case "PGUP": name = "PAGE_UP"; break;
      case "PGDN": name = "PAGE_DOWN"; break;
      case "BS": name = "BACK_SPACE"; break;
      // Any other name, such as "7" or "ENTER", is used as "VK_" plus the name.
      case ".": name = "PERIOD"; break;
      case "-": name = "MINUS"; break;
      default: break;
    }
    try {
      return KeyEvent.class.getField("VK_" + name).getInt(null);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      return KeyEvent.VK_UNDEFINED;
    }
  }
}
