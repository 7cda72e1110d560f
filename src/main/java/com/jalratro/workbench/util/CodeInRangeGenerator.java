/*
 * Holds the shared prefix, the digit width and the numeric bounds of a code range, and hands out
 * the codes in order through fetch, padding each number back to the width. The constructor takes
 * the prefix to be everything before from's trailing digits, and rejects a to that cannot share
 * that prefix.
 */
package com.jalratro.workbench.util;

import java.math.BigInteger;

/**
 * Generates every code from one code to another, inclusive, where both have the same length and
 * the same non-digit prefix and differ in their trailing digits, e.g. "VIP0098" to "VIP0102".
 */
public class CodeInRangeGenerator {
  private final String prefix;
  private final int width;
  private BigInteger next;
  private final BigInteger first;
  private final BigInteger last;

  public CodeInRangeGenerator(String from, String to) {
    int digits = 0;
    // Counts digits from the end. "VIP0098" gives 4, so the prefix is "VIP" and the width is 4. An
    // all-digit code gets an empty prefix.
    while (digits < from.length() && Character.isDigit(from.charAt(from.length() - 1 - digits))) {
      digits++;
    }
    prefix = from.substring(0, from.length() - digits);
    width = digits;
    if (digits == 0 || to.length() != from.length() || !to.startsWith(prefix)
        || !to.substring(prefix.length()).chars().allMatch(Character::isDigit)) {
      throw new IllegalArgumentException("Codes do not form a range: " + from + " - " + to);
    }
    first = next = new BigInteger(from.substring(prefix.length()));
    last = new BigInteger(to.substring(prefix.length()));
  }

  /** The next code of the range, or null when the range is used up. */
  public String fetch() {
    // If to is below from, fetch returns null at once and size returns 0.
    if (next.compareTo(last) > 0) {
      return null;
    }
    String digits = next.toString();
    next = next.add(BigInteger.ONE);
    // Pads the number back with zeros, so 99 becomes "VIP0099" and the width never shrinks.
    return prefix + "0".repeat(width - digits.length()) + digits;
  }

  /** How many codes the whole range holds. */
  public long size() {
    BigInteger count = last.subtract(first).add(BigInteger.ONE);
    return count.signum() < 0 ? 0 : count.longValue();
  }
}
