/*
 * Holds the GCB_PROG progress codes: ID_STRING names the field, and the other constants are its
 * two-letter state values.
 */
package com.jalratro.crosslink.retail.coupon.types;

/**
 * Stores values for GCB_PROG
 */
public interface GcbProgress {

  public static final String ID_STRING = "GCB_PROG"; //0

  public static final String PENDING = "PG"; //1

  public static final String CONFIRMED = "CN"; //2

  public static final String EXECUTED = "EX"; //3
  public static final String POSTING = "PI"; //4
  public static final String POSTED = "PS"; //5

}
