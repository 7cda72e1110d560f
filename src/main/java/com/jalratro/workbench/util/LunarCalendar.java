/*
 * Converts between solar dates and lunar yyyymmdd numbers by computing new moons and solstices
 * directly rather than reading tables. Both directions find month 11 of the relevant lunar year as
 * the new moon on or before a winter solstice, count lunations from it, and use leapIndex to
 * account for the leap month. The astronomy helpers compute in Julian days and convert to and from
 * epoch days at China time.
 */
package com.jalratro.workbench.util;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

/**
 * The Chinese lunisolar calendar, computed from the moon's phases and the sun's longitude in
 * China's time zone (UTC+8): a month starts on the day of a new moon, the eleventh month holds the
 * winter solstice, and in a year of thirteen months the first month without a principal solar term
 * is the leap month. Lunar dates are written as yyyymmdd (a leap month carries its month number).
 */
public class LunarCalendar {
  private static final double SYNODIC = 29.530588861;

  /** The lunar date of a solar date as yyyymmdd. */
  public static int getLunarDate(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    long day = LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)).toEpochDay();
    int year = c.get(Calendar.YEAR);
    // Until the month 11 of this year's solstice begins, the date belongs to the lunar year framed
    // by last year's solstice and this year's.
    long k11 = newMoonBefore(solsticeDay(year - 1));
    long kNext = newMoonBefore(solsticeDay(year));
    int baseYear = year - 1;
    if (day >= newMoonDay(kNext)) {
      k11 = kNext;
      kNext = newMoonBefore(solsticeDay(year + 1));
      baseYear = year;
    }
    int leap = leapIndex(k11, kNext);
    long k = newMoonBefore(day);
    int index = (int) (k - k11);
    // From the leap month onward the index steps back by one, so the leap month repeats the number
    // of the month before it and both produce the same yyyymmdd.
    int ordinal = leap > 0 && index >= leap ? index - 1 : index;
    // Ordinal 0 is month 11, 1 is month 12, 2 is month 1 of the next lunar year and 11 is month
    // 10. For example, ordinal 2 gives (2 + 10) % 12 + 1 = 1.
    int month = (ordinal + 10) % 12 + 1;
    int lunarYear = baseYear + (ordinal >= 2 ? 1 : 0);
    return lunarYear * 10000 + month * 100 + (int) (day - newMoonDay(k) + 1);
  }

  /** The solar date of a lunar date yyyymmdd (the ordinary, not the leap, month). */
  public static Date getSolarDate(int lunarDate) {
    int year = lunarDate / 10000;
    int month = lunarDate / 100 % 100;
    int day = lunarDate % 100;
    if (month < 1 || month > 12 || day < 1 || day > 30) {
      throw new IllegalArgumentException("Not a lunar date: " + lunarDate);
    }
    int solsticeYear = month >= 11 ? year : year - 1;
    long k11 = newMoonBefore(solsticeDay(solsticeYear));
    int leap = leapIndex(k11, newMoonBefore(solsticeDay(solsticeYear + 1)));
    int ordinal = month >= 11 ? month - 11 : month + 1;
    // With leap index 5, month 3 is index 4 and month 4 becomes index 6, stepping over the leap
    // month at 5.
    int index = leap > 0 && ordinal >= leap ? ordinal + 1 : ordinal;
    LocalDate d = LocalDate.ofEpochDay(newMoonDay(k11 + index) + day - 1);
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
    return c.getTime();
  }

  public static String getLunarDateString(int lunarDate) {
    return String.format("Lunar %04d-%02d-%02d", lunarDate / 10000, lunarDate / 100 % 100, lunarDate % 100);
  }

  /** The month index (1-12 after the eleventh month) of the leap month, or 0 in a 12-month year. */
  private static int leapIndex(long k11, long kNext) {
    // Twelve lunations between the two month-11 starts mean no leap month. Thirteen mean one.
    if (kNext - k11 < 13) {
      return 0;
    }
    for (int i = 1; i <= 12; i++) {
      // A month lacks a principal solar term when the sun stays in the same 30-degree sector from
      // its first day to the next month's first day. The loop starts at 1 because month 11 always
      // holds the solstice.
      if (Math.floor(sunAtDay(newMoonDay(k11 + i)) / 30) == Math.floor(sunAtDay(newMoonDay(k11 + i + 1)) / 30)) {
        return i;
      }
    }
    return 0;
  }

  /** The number of the last new moon on or before the day (epoch day, China time). */
  private static long newMoonBefore(long day) {
    // The guess from the mean lunation only has to be close. The two loops then move k until new
    // moon k is on or before the day and new moon k + 1 falls after it.
    long k = (long) Math.floor((day - 10957 - 5.6) / SYNODIC);
    while (newMoonDay(k + 1) <= day) {
      k++;
    }
    while (newMoonDay(k) > day) {
      k--;
    }
    return k;
  }

  /** The epoch day (China time) of new moon number k (k = 0 near 2000-01-06). */
  private static long newMoonDay(long k) {
    double t = k / 1236.85;
    // Starts from the mean new moon and adds periodic terms in the sun's anomaly m, the moon's
    // anomaly mp, its argument of latitude f and the node om. e weights the terms that carry m.
    double jde = 2451550.09766 + SYNODIC * k + 0.00015437 * t * t - 0.00000015 * t * t * t;
    double e = 1 - 0.002516 * t - 0.0000074 * t * t;
    double m = rad(2.5534 + 29.1053567 * k - 0.0000014 * t * t);
    double mp = rad(201.5643 + 385.81693528 * k + 0.0107582 * t * t + 0.00001238 * t * t * t);
    double f = rad(160.7108 + 390.67050284 * k - 0.0016118 * t * t - 0.00000227 * t * t * t);
    double om = rad(124.7746 - 1.56375588 * k + 0.0020672 * t * t);
    jde += -0.40720 * Math.sin(mp) + 0.17241 * e * Math.sin(m) + 0.01608 * Math.sin(2 * mp)
        + 0.01039 * Math.sin(2 * f) + 0.00739 * e * Math.sin(mp - m) - 0.00514 * e * Math.sin(mp + m)
        + 0.00208 * e * e * Math.sin(2 * m) - 0.00111 * Math.sin(mp - 2 * f) - 0.00057 * Math.sin(mp + 2 * f)
        + 0.00056 * e * Math.sin(2 * mp + m) - 0.00042 * Math.sin(3 * mp) + 0.00042 * e * Math.sin(m + 2 * f)
        + 0.00038 * e * Math.sin(m - 2 * f) - 0.00024 * e * Math.sin(2 * mp - m) - 0.00017 * Math.sin(om)
        - 0.00007 * Math.sin(mp + 2 * m) + 0.00004 * Math.sin(2 * mp - 2 * f) + 0.00004 * Math.sin(3 * m)
        + 0.00003 * Math.sin(mp + m - 2 * f) + 0.00003 * Math.sin(2 * mp + 2 * f)
        - 0.00003 * Math.sin(mp + m + 2 * f) + 0.00003 * Math.sin(mp - m + 2 * f)
        - 0.00002 * Math.sin(mp - m - 2 * f) - 0.00002 * Math.sin(3 * mp + m) + 0.00002 * Math.sin(4 * mp);
    // Subtracts deltaT to reach universal time, adds 8 hours for China, and adds 0.5 because
    // Julian days begin at noon. As a result, universal Julian day 2440587.5 lands on epoch day 0.
    return (long) Math.floor(jde - deltaT(jde) + 0.5 + 8.0 / 24) - 2440588;
  }

  /** The epoch day (China time) of the winter solstice of a year. */
  private static long solsticeDay(int year) {
    double jd = LocalDate.of(year, 12, 21).toEpochDay() + 2440587.5;
    for (int i = 0; i < 5; i++) {
      double diff = 270 - sunLongitude(jd);
      diff -= 360 * Math.floor((diff + 180) / 360);
      // Each step takes the longitude gap, wrapped into -180..180 degrees, times the days the sun
      // needs per degree. Five steps from December 21 close in on longitude 270.
      jd += diff * 365.2422 / 360;
    }
    return (long) Math.floor(jd - deltaT(jd) + 0.5 + 8.0 / 24) - 2440588;
  }

  /** The sun's apparent longitude at the start (China time) of an epoch day. */
  private static double sunAtDay(long day) {
    // Converts the start of the China day to a universal-time Julian day, then adds deltaT because
    // sunLongitude expects ephemeris time.
    double jd = day + 2440587.5 - 8.0 / 24;
    return sunLongitude(jd + deltaT(jd));
  }

  /** The sun's apparent longitude in degrees at a Julian ephemeris day. */
  private static double sunLongitude(double jde) {
    double t = (jde - 2451545) / 36525;
    double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
    double m = rad(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
    double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
        + (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
    // Mean longitude plus the equation of center c gives the true longitude. The last two terms
    // correct for aberration and nutation, and the result is then wrapped into 0..360.
    double lambda = l0 + c - 0.00569 - 0.00478 * Math.sin(rad(125.04 - 1934.136 * t));
    return lambda - 360 * Math.floor(lambda / 360);
  }

  /** Terrestrial minus universal time in days (a smooth fit, good to about a minute here). */
  private static double deltaT(double jd) {
    double y = 2000 + (jd - 2451545) / 365.25 - 2000;
    return (62.92 + 0.32217 * y + 0.005589 * y * y) / 86400;
  }

  private static double rad(double degrees) {
    return Math.toRadians(degrees % 360);
  }
}
