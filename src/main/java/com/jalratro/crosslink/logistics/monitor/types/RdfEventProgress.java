/*
 * Uses the same three codes, PG, CN and CL, as DdfEventProgress, distinguished only by its
 * identifier.
 */
package com.jalratro.crosslink.logistics.monitor.types;

public interface RdfEventProgress
{
  public static final String ID_STRING = "RDF_EVT_PROG";

  public static final String PENDING = "PG";
  public static final String CONFIRMED = "CN";
  public static final String CLOSED = "CL";
}
