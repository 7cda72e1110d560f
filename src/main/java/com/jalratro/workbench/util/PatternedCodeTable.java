/*
 * Parses the table string once into three parallel lists and a default. The same index holds one
 * entry's text patterns, number patterns and value. get scans the entries in written order,
 * testing text keys by position with glob and number keys by position with matchNumbers. The first
 * matching entry wins, so more specific entries must come first.
 */
package com.jalratro.workbench.util;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A code table written in one parameter string: each entry maps patterns of text keys and ranges
 * of number keys to a code.
 * <p>
 * Format: entries separated by ';'. An entry without '=' is the default entry. A keyed entry is
 * {@code texts['@'numbers]=value}, where texts are glob patterns separated by ',' ('*' any run,
 * '?' one character, alternatives joined by '|') and numbers are ranges separated by ','
 * ({@code *}, an exact number, or {@code lo~hi} meaning lo &lt;= n &lt; hi with either side open).
 * A key without a pattern matches anything. Example: {@code "GOLD,*@0~1000=0.95;GOLD@1000~=0.9;1"}.
 */
public class PatternedCodeTable {
  private final ArrayList<String[]> textPatterns = new ArrayList<String[]>();
  private final ArrayList<String[]> numberPatterns = new ArrayList<String[]>();
  private final ArrayList<String> values = new ArrayList<String>();
  private String defaultValue = null;

  public PatternedCodeTable(String table) {
    if (table == null) {
      return;
    }
    for (String entry : table.split(";")) {
      // Only the first '=' splits key from value, so a value may contain '='. No value can contain
      // ';'.
      int eq = entry.indexOf('=');
      if (eq < 0) {
        // Only the first default entry counts; blank entries are skipped.
        if (defaultValue == null && entry.trim().length() > 0) {
          defaultValue = entry.trim();
        }
        continue;
      }
      String keys = entry.substring(0, eq);
      // The first '@' divides text keys from number keys. For example, "GOLD@1000~" gives the
      // texts "GOLD" and the numbers "1000~".
      int at = keys.indexOf('@');
      String texts = at >= 0 ? keys.substring(0, at) : keys;
      String numbers = at >= 0 ? keys.substring(at + 1) : "";
      // The -1 limit keeps empty positions, as in "GOLD,,X", and an empty position matches any
      // key.
      textPatterns.add(texts.trim().length() == 0 ? new String[0] : texts.split(",", -1));
      numberPatterns.add(numbers.trim().length() == 0 ? new String[0] : numbers.split(",", -1));
      values.add(entry.substring(eq + 1).trim());
    }
  }

  /**
   * Returns the value of the first entry whose patterns match the keys, else the default entry,
   * else null.
   */
  public String get(String[] texts, BigDecimal[] numbers) {
    // With the example table, texts {"GOLD"} and number 500 match the first entry and give "0.95".
    // The number 1500 fails 0~1000 but fits 1000~, giving "0.9". Texts {"SILVER"} match no entry
    // and give the default "1".
    for (int i = 0; i < values.size(); i++) {
      if (matchTexts(textPatterns.get(i), texts) && matchNumbers(numberPatterns.get(i), numbers)) {
        return values.get(i);
      }
    }
    return defaultValue;
  }

  private static boolean matchTexts(String[] patterns, String[] texts) {
    for (int i = 0; i < patterns.length; i++) {
      // A missing key, because texts is null or too short, matches only "*" or an empty
      // alternative.
      String value = texts != null && i < texts.length ? texts[i] : null;
      boolean matched = false;
      for (String alternative : patterns[i].trim().split("\\|")) {
        alternative = alternative.trim();
        if (alternative.equals("*") || alternative.length() == 0
            || (value != null && glob(alternative, 0, value, 0))) {
          matched = true;
          break;
        }
      }
      if (!matched) {
        return false;
      }
    }
    return true;
  }

  private static boolean glob(String p, int pi, String s, int si) {
    while (pi < p.length()) {
      char c = p.charAt(pi);
      if (c == '*') {
        // '*' tries every split of the rest, from none of it up to all of it, and backtracks on
        // failure. For example, "G*D" matches "GOLD" when the star takes "OL". Matching is
        // case-sensitive.
        for (int k = si; k <= s.length(); k++) {
          if (glob(p, pi + 1, s, k)) {
            return true;
          }
        }
        return false;
      }
      if (si >= s.length() || (c != '?' && c != s.charAt(si))) {
        return false;
      }
      pi++;
      si++;
    }
    return si == s.length();
  }

  private static boolean matchNumbers(String[] patterns, BigDecimal[] numbers) {
    for (int i = 0; i < patterns.length; i++) {
      String pattern = patterns[i].trim();
      if (pattern.equals("*") || pattern.length() == 0) {
        continue;
      }
      BigDecimal value = numbers != null && i < numbers.length ? numbers[i] : null;
      if (value == null) {
        return false;
      }
      int tilde = pattern.indexOf('~');
      if (tilde < 0) {
        // compareTo ignores scale, so the pattern "1" matches 1.00. A malformed number throws
        // NumberFormatException here, at lookup, not when the table is built.
        if (value.compareTo(new BigDecimal(pattern)) != 0) {
          return false;
        }
        continue;
      }
      String low = pattern.substring(0, tilde).trim();
      String high = pattern.substring(tilde + 1).trim();
      // Low is inclusive and high is exclusive, so 1000 falls in 1000~ and not in 0~1000.
      if ((low.length() > 0 && value.compareTo(new BigDecimal(low)) < 0)
          || (high.length() > 0 && value.compareTo(new BigDecimal(high)) >= 0)) {
        return false;
      }
    }
    return true;
  }
}
