/*
 * Code type PCK_PROG with pending, confirmed and executed progress codes; generate falls back to
 * pending.
 */
package com.jalratro.crosslink.logistics.packing.types;

public interface PckProgress {
  public static final String ID_STRING = "PCK_PROG";

  public static final String PENDING = "PG";

  public static final String CONFIRMED = "CN";

  public static final String EXECUTED = "EX";
}
