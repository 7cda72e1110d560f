/*
 * Holds the pending, confirmed and closed progress codes for Ddf events under the DDF_EVT_PROG
 * identifier.
 */
package com.jalratro.crosslink.logistics.monitor.types;

public interface DdfEventProgress {

  public static final String ID_STRING = "DDF_EVT_PROG";

  public static final String PENDING = "PG";
  public static final String CONFIRMED = "CN";
  public static final String CLOSED = "CL";
}
