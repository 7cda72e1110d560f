package com.jalratro.crosslink.retail.order.types;

/**
 * Progress codes for a CUO; SB and SO reuse codes from the CRO and CDO sets.
 */
public interface CuoProgress {
  public static final String ID_STRING = "CUO_PROG";
  public static final String PENDING = "PG";
  public static final String CONFIRMED = "CN";
  public static final String SUBMITTED = "SB";
  public static final String ADMEASURING = "AG";
  public static final String ADMEASURED = "AD";
  public static final String FINISHED = "FN";
  public static final String SIGNED_OFF = "SO";
}
