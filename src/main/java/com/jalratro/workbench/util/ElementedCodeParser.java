/*
 * Walks the rule's parts from left to right, keeping one position in the code. A literal must
 * appear exactly at that position and is stepped over. An element part takes a substring, which is
 * stored under its name. Any mismatch, overrun or leftover text throws IllegalArgumentException.
 */
package com.jalratro.workbench.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Splits a code into the elements a coding rule names. The rule joins parts with '+': an element
 * name, optionally with "=width" for a fixed width, or a quoted literal such as '-'. For example
 * "PROD_CLS_CODE+'-'+COLOR_CODE+'-'+EDITION" parses "A100-01-2" into PROD_CLS_CODE=A100,
 * COLOR_CODE=01, EDITION=2. An element without a width runs to the next literal or to the end.
 */
public class ElementedCodeParser {
  public static HashMap<String, String> parse(String rule, String code) {
    ArrayList<String> parts = new ArrayList<String>();
    for (String part : rule.split("\\+")) {
      parts.add(part.trim());
    }
    HashMap<String, String> elements = new HashMap<String, String>();
    int pos = 0;
    for (int i = 0; i < parts.size(); i++) {
      String part = parts.get(i);
      if (isLiteral(part)) {
        String literal = part.substring(1, part.length() - 1);
        if (!code.startsWith(literal, pos)) {
          throw new IllegalArgumentException("Code " + code + " does not follow the coding rule " + rule);
        }
        pos += literal.length();
        continue;
      }
      String name = part;
      int width = 0;
      int eq = part.lastIndexOf('=');
      if (eq > 0) {
        name = part.substring(0, eq).trim();
        // Anything after '@' in the width is dropped. A width that is not all digits counts as no
        // width.
        String format = part.substring(eq + 1).replaceAll("@.*", "").trim();
        width = format.matches("\\d+") ? Integer.parseInt(format) : 0;
      }
      int end;
      if (width > 0) {
        end = pos + width;
      } else if (i + 1 < parts.size() && isLiteral(parts.get(i + 1))) {
        String next = parts.get(i + 1);
        // Uses the first occurrence of the next literal. In "A100-01-2", COLOR_CODE starts at 5
        // and ends at the '-' at 7, giving "01". If there is no occurrence, indexOf returns -1,
        // which the check below rejects.
        end = code.indexOf(next.substring(1, next.length() - 1), pos);
      } else {
        // An element followed by another element, or by nothing, takes all of the remaining text.
        end = code.length();
      }
      if (end < pos || end > code.length()) {
        throw new IllegalArgumentException("Code " + code + " does not follow the coding rule " + rule);
      }
      // If an element name repeats, the later value replaces the earlier one.
      elements.put(name, code.substring(pos, end));
      pos = end;
    }
    // Text left after the last part means the code is longer than the rule allows.
    if (pos != code.length()) {
      throw new IllegalArgumentException("Code " + code + " does not follow the coding rule " + rule);
    }
    return elements;
  }

  private static boolean isLiteral(String part) {
    return part.length() >= 2 && part.startsWith("'") && part.endsWith("'");
  }
}
