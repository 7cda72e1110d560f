/*
 * String constants for the GMN_PROG code type and its three progress values: pending, confirmed,
 * executed.
 */
package com.jalratro.crosslink.logistics.moving.types;

public interface GmnProgress {
  public static final String ID_STRING = "GMN_PROG";

  public static final String PENDING = "PG";

  public static final String CONFIRMED = "CN";

  public static final String EXECUTED = "EX";
}
