/*
 * Turns a color setting into a Color by trying three forms in order: hex through Color.decode, a
 * comma-separated triple, and a public Color constant of that name.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Color;
import java.lang.reflect.Field;

/**
 * Reads a color setting: "#RRGGBB", "0xRRGGBB", "r,g,b" or a name such as RED or lightGray.
 * A blank setting gives null.
 */
public class ColorUtilities {
  public static Color getColor(String setting) {
    if (setting == null || (setting = setting.trim()).length() == 0) {
      return null;
    }
    if (setting.startsWith("#") || setting.toLowerCase().startsWith("0x")) {
      return Color.decode(setting);
    }
    // A comma after the first character selects the triple form, so " 0, 128 ,255" gives
    // Color(0,128,255); fewer than three parts fails with an index error.
    if (setting.indexOf(',') > 0) {
      String[] rgb = setting.split(",");
      return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
    }
    try {
      Field field = Color.class.getField(setting);
      // The type check rejects public constants that are not colors, such as the int OPAQUE that
      // Color inherits.
      if (field.getType() == Color.class) {
        return (Color) field.get(null);
      }
    } catch (NoSuchFieldException | IllegalAccessException e) {
      // Not a color name: reported below.
    }
    throw new IllegalArgumentException("Not a color: " + setting);
  }
}
