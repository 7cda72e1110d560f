/*
 * String constants for the GMA_PROG code type and its four two-letter progress values, pending
 * through closed.
 */
package com.jalratro.crosslink.logistics.moving.types;

public interface GmaProgress {
  public static final String ID_STRING = "GMA_PROG";

  public static final String PENDING = "PG";

  public static final String CONFIRMED = "CN";

  public static final String CHECKED = "CK";

  public static final String CLOSED = "CL";
}
