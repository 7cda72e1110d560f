/*
 * Keeps the elements in an ArrayList in the order first seen. Incoming text is split on the
 * separator and every piece goes through add, which trims it, drops blanks and skips exact
 * repeats. toString joins the elements back with the separator and no spaces, so " A01 , A02,A01"
 * comes out as "A01,A02".
 */
package com.jalratro.workbench.util;

import java.util.ArrayList;

/**
 * A list of distinct, non-blank text elements kept as one separated string, such as a field where
 * several codes are typed as "A01,A02,B07".
 */
public class ElementList {
  private final char separator;
  private final ArrayList<String> elements = new ArrayList<String>();

  public ElementList() {
    this(',', null);
  }

  public ElementList(String text) {
    this(',', text);
  }

  public ElementList(char separator, String text) {
    this.separator = separator;
    load(text);
  }

  /** Adds the elements of the text to the list. */
  public void load(String text) {
    if (text != null) {
      // The separator is quoted, so characters such as '|' or '.' split literally instead of
      // acting as regex.
      for (String element : text.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
        add(element);
      }
    }
  }

  /** Adds one element; blanks and repeats are ignored. */
  public void add(String element) {
    if (element != null && (element = element.trim()).length() > 0 && !elements.contains(element)) {
      elements.add(element);
    }
  }

  public boolean exist(String element) {
    // The query is trimmed too, so " A01" is found. Matching is case-sensitive.
    return element != null && elements.contains(element.trim());
  }

  public int size() {
    return elements.size();
  }

  public String[] elements() {
    return elements.toArray(new String[0]);
  }

  public String toString() {
    return String.join(String.valueOf(separator), elements);
  }
}
