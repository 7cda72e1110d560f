package com.jalratro.crosslink.retail.order.types;

/**
 * Progress codes for a CPO; PI and PS carry the same meaning as in the other progress sets.
 */
public interface CpoProgress {
  public static final String ID_STRING = "CPO_PROG";
  public static final String PENDING = "PG";
  public static final String CONFIRMED = "CN";
  public static final String EXECUTED = "EX";
  public static final String POSTING = "PI";
  public static final String POSTED = "PS";
}
