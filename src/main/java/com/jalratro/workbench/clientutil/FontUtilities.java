/*
 * Builds a Font by starting from the base font's family, style and size and letting each
 * comma-separated part of the setting override one of them.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Font;

/**
 * Derives a font from a setting such as "BOLD,18", "Serif,ITALIC,12" or "14": a number sets the
 * size, PLAIN/BOLD/ITALIC/BOLDITALIC the style, anything else the family; unset parts come from
 * the base font. A blank setting gives the base font.
 */
public class FontUtilities {
  public static Font getFont(String setting, Font base) {
    if (setting == null || setting.trim().length() == 0) {
      return base;
    }
    String family = base == null ? Font.DIALOG : base.getFamily();
    int style = base == null ? Font.PLAIN : base.getStyle();
    // Without a base font the start is Dialog, plain, size 12.
    float size = base == null ? 12 : base.getSize2D();
    for (String part : setting.split(",")) {
      part = part.trim();
      // Only plain non-negative numbers count as a size, so "12pt" or "-2" would become the
      // family. Later parts win, so "BOLD,ITALIC" gives italic.
      if (part.matches("\\d+(\\.\\d+)?")) {
        size = Float.parseFloat(part);
      } else if (part.equalsIgnoreCase("PLAIN")) {
        style = Font.PLAIN;
      } else if (part.equalsIgnoreCase("BOLD")) {
        style = Font.BOLD;
      } else if (part.equalsIgnoreCase("ITALIC")) {
        style = Font.ITALIC;
      } else if (part.equalsIgnoreCase("BOLDITALIC")) {
        style = Font.BOLD | Font.ITALIC;
      } else if (part.length() > 0) {
        family = part;
      }
    }
    // Created at size 1 and then derived because the Font constructor takes an integer size, while
    // deriveFont keeps a size such as 12.5.
    return new Font(family, style, 1).deriveFont(size);
  }
}
