/*
 * Defines seven progress codes for Tdf events, with separate deliverer-checked and
 * receiver-checked states besides a combined checked one; PENDING and CLOSED share their strings
 * with the Ddf and Rdf sets.
 */
package com.jalratro.crosslink.logistics.monitor.types;

public interface TdfEventProgress {

  public static final String ID_STRING = "TDF_EVT_PROG";

  public static final String PENDING = "PG";
  public static final String JUDGED = "JD";
  public static final String DELIVERER_CHECKED = "DK";
  public static final String RECEIVER_CHECKED = "RK";
  public static final String CHECKED = "CK";
  public static final String PROCESSED = "PR";
  public static final String CLOSED = "CL";
}
