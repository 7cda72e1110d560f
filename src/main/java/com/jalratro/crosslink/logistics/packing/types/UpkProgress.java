/*
 * String constants for the UPK_PROG code type: pending, confirmed and executed progress values.
 */
package com.jalratro.crosslink.logistics.packing.types;

public interface UpkProgress {
  public static final String ID_STRING = "UPK_PROG";

  public static final String PENDING = "PG";

  public static final String CONFIRMED = "CN";

  public static final String EXECUTED = "EX";
}
