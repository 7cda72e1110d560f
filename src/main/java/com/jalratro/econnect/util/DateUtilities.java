/*
 * Calendar-based date helpers that work in the JVM's default time zone and locale.
 */
package com.jalratro.econnect.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Date arithmetic. */
public class DateUtilities {
	private static final Pattern TERM = Pattern.compile("\\s*(\\d+)\\s*([YMWD])\\s*");

	private DateUtilities() {
	}

	/** The date with its time of day removed (midnight). */
	public static Date getDateSection(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * The date moved forward (or back) by a period written as terms of a number and a unit: Y years,
	 * M months, W weeks, D days, e.g. "1Y", "6M", "1Y6M", "30D".
	 */
	public static Date skip(Date date, String period, boolean forward) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Trimmed and upper-cased, so "1y 6m" works; an empty period returns the date unchanged.
		String p = period.trim().toUpperCase();
		Matcher m = TERM.matcher(p);
		int at = 0;
		while (at < p.length()) {
			// Each term must start exactly where the previous one ended, so text such as "1X" or
			// "Y" throws.
			if (!m.find(at) || m.start() != at) {
				throw new IllegalArgumentException("Not a period: " + period);
			}
			int n = Integer.parseInt(m.group(1)) * (forward ? 1 : -1);
			int field = "Y".equals(m.group(2)) ? Calendar.YEAR : "M".equals(m.group(2)) ? Calendar.MONTH : Calendar.DATE;
			// Terms are added in written order, with W as seven days per week; a month step keeps
			// the day where it can, e.g. 31 January plus 1M gives the last day of February.
			c.add(field, "W".equals(m.group(2)) ? n * 7 : n);
			at = m.end();
		}
		return c.getTime();
	}
}
