/*
 * Shared SimpleDateFormat patterns: a four-digit year, a 24-hour clock, and dash and colon
 * separators.
 */
package com.jalratro.workbench.clientutil;

/**
 * The date and time patterns (SimpleDateFormat) the client shows and parses.
 */
public interface Pattern {
  String DATE = "yyyy-MM-dd";
  String TIME = "HH:mm:ss";
  String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";
}
