package com.jalratro.crosslink.retail.order.types;

/**
 * Progress codes for a CIV, sharing PG, CN, CK and PS with the other progress sets.
 */
public interface CivProgress {
  public static final String ID_STRING = "CIV_PROG";
  public static final String PENDING = "PG";
  public static final String CONFIRMED = "CN";
  public static final String CHECKED = "CK";
  public static final String POSTED = "PS";
}
