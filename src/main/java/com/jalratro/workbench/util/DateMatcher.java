/*
 * Checks a reference date against named dates looked up in a map, taking the formula's entries in
 * order and stopping at the first match. Dates are compared by local calendar day through
 * dayNumber, so the time of day never matters. getNearestAnnualDate is a separate helper that
 * moves a yearly date close to a reference.
 */
package com.jalratro.workbench.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Decides whether a date falls within the scope of some named dates (birthday, anniversaries).
 * The formula lists entries separated by ';': {@code NAME:from~to} (days around the named date,
 * inclusive, e.g. "BIRTHDAY:-3~3"), {@code NAME:M} (the same month) or {@code NAME} (that day).
 */
public class DateMatcher {
  private final String formula;

  public DateMatcher(String formula) {
    // A null formula becomes empty, so match then always returns false.
    this.formula = formula == null ? "" : formula;
  }

  /** True when the reference date lies in the scope of any named date the formula lists. */
  public boolean match(Map dates, Date reference) {
    if (reference == null || dates == null) {
      return false;
    }
    long refDay = dayNumber(reference);
    for (String entry : formula.split(";")) {
      entry = entry.trim();
      if (entry.length() == 0) {
        continue;
      }
      int colon = entry.indexOf(':');
      String name = (colon < 0 ? entry : entry.substring(0, colon)).trim();
      String scope = colon < 0 ? "0~0" : entry.substring(colon + 1).trim();
      // The map must hold Date values under the names. A name with no date skips its entry instead
      // of failing.
      Date date = (Date) dates.get(name);
      if (date == null) {
        continue;
      }
      // "M" asks for the same month of the same year as the stored date, not just the same month.
      if (scope.equalsIgnoreCase("M")) {
        Calendar a = calendar(date);
        Calendar b = calendar(reference);
        if (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)) {
          return true;
        }
        continue;
      }
      int tilde = scope.indexOf('~');
      // A single number without '~' means exactly that day offset. A malformed number throws
      // NumberFormatException.
      long from = Long.parseLong(tilde < 0 ? scope : scope.substring(0, tilde).trim());
      long to = tilde < 0 ? from : Long.parseLong(scope.substring(tilde + 1).trim());
      // The offset counts days from the stored date, year included. For example, a stored date of
      // 2024-05-10 with reference 2024-05-08 gives -2, which lies inside -3~3.
      long offset = refDay - dayNumber(date);
      if (offset >= from && offset <= to) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves an annual date (birthday...) to its occurrence nearest the reference date: this year's,
   * last year's or next year's. February 29 falls back to February 28 in other years.
   */
  public static Date getNearestAnnualDate(Date annual, Date reference) {
    Calendar source = calendar(annual);
    Calendar ref = calendar(reference);
    Date best = null;
    long bestDistance = Long.MAX_VALUE;
    // Tries the year before the reference's year, that year and the year after. On a tie the
    // earlier year wins, because only a strictly smaller distance replaces the best. For example,
    // Dec 30 against reference 2025-01-02 gives 2024-12-30, which is 3 days away.
    for (int year = ref.get(Calendar.YEAR) - 1; year <= ref.get(Calendar.YEAR) + 1; year++) {
      Calendar c = Calendar.getInstance();
      c.clear();
      c.set(Calendar.YEAR, year);
      c.set(Calendar.MONTH, source.get(Calendar.MONTH));
      // Year and month are set first so that getActualMaximum sees the right month. Because the
      // calendar was cleared, the result falls at midnight.
      c.set(Calendar.DAY_OF_MONTH, Math.min(source.get(Calendar.DAY_OF_MONTH), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
      long distance = Math.abs(dayNumber(c.getTime()) - dayNumber(reference));
      if (distance < bestDistance) {
        bestDistance = distance;
        best = c.getTime();
      }
    }
    return best;
  }

  private static Calendar calendar(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    return c;
  }

  private static long dayNumber(Date date) {
    Calendar c = calendar(date);
    return java.time.LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)).toEpochDay();
  }
}
