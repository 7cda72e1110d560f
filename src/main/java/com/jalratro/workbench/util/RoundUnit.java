/*
 * Parses the rule once into scale, mode and breakpoint. round applies them to the absolute value
 * and then restores the sign, so -1.235 rounds exactly like 1.235 with the sign added back. The
 * static round builds a new RoundUnit on every call.
 */
package com.jalratro.workbench.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A rounding rule written as {@code scale[:mode[:breakpoint]]}. The scale is the number of
 * decimals kept (negative for tens, hundreds...). Mode 0 rounds up from the breakpoint digit
 * (5 by default, so "2" is half-up to cents); mode 4 carries away from zero unless the dropped
 * part is below a tenth of the last kept digit; mode 5 truncates toward zero.
 */
public class RoundUnit {
  public static final int MODE_BREAKPOINT = 0;
  public static final int MODE_CARRY = 4;
  public static final int MODE_TRUNCATE = 5;

  private int scale = 2;
  private int mode = MODE_BREAKPOINT;
  private int breakpoint = 5;

  public RoundUnit(String rule) {
    String[] parts = rule.trim().split(":");
    // The scale part is always required. An empty mode or breakpoint part, as in "2::7", keeps its
    // default, and a non-numeric part throws NumberFormatException.
    scale = Integer.parseInt(parts[0].trim());
    if (parts.length > 1 && parts[1].trim().length() > 0) {
      mode = Integer.parseInt(parts[1].trim());
    }
    if (parts.length > 2 && parts[2].trim().length() > 0) {
      breakpoint = Integer.parseInt(parts[2].trim());
    }
    if (mode != MODE_BREAKPOINT && mode != MODE_CARRY && mode != MODE_TRUNCATE) {
      throw new IllegalArgumentException("Unknown rounding mode in rule: " + rule);
    }
    if (breakpoint < 1 || breakpoint > 9) {
      throw new IllegalArgumentException("Breakpoint must be a digit 1-9 in rule: " + rule);
    }
  }

  public int getScale() {
    return scale;
  }

  public int getMode() {
    return mode;
  }

  public int getBreakpoint() {
    return breakpoint;
  }

  public BigDecimal round(BigDecimal value) {
    if (value == null) {
      return null;
    }
    BigDecimal magnitude = value.abs();
    BigDecimal result;
    // With scale 2, 1.231 becomes 123.1 + 0.9 = 124.0 and then 1.24. By contrast, 1.2305 gives
    // 123.95 and stays 1.23.
    if (mode == MODE_CARRY) {
      // floor(|v| * 10^s + 0.9) / 10^s, the same arithmetic the pricing SQL uses.
      result = magnitude.movePointRight(scale).add(new BigDecimal("0.9"))
          .setScale(0, RoundingMode.FLOOR).movePointLeft(scale);
    } else if (mode == MODE_TRUNCATE) {
      // At scale 2, 1.239 becomes 1.23, and -1.239 becomes -1.23.
      result = magnitude.setScale(scale, RoundingMode.DOWN);
    } else {
      // Shifting by (breakpoint - 5) tenths of the last kept digit turns half-up into
      // "round up from the breakpoint digit".
      BigDecimal offset = BigDecimal.valueOf(breakpoint - 5).movePointLeft(scale + 1);
      // Breakpoint 7 at scale 2 gives an offset of 0.002. So 1.237 becomes 1.235 and rounds to
      // 1.24, while 1.236 becomes 1.234 and stays 1.23.
      result = magnitude.subtract(offset).setScale(scale, RoundingMode.HALF_UP);
      if (result.signum() < 0) {
        result = result.abs();
      }
    }
    if (scale < 0) {
      // A negative scale leaves results such as 1.2E+3. setScale(0) writes them as 1200 without
      // changing the value.
      result = result.setScale(0);
    }
    return value.signum() < 0 ? result.negate() : result;
  }

  public static BigDecimal round(String rule, BigDecimal value) {
    return new RoundUnit(rule).round(value);
  }
}
