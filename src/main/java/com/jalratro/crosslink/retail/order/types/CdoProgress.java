/*
 * Constant codes for the CDO_PROG progress states, each a two-letter string, plus ID_STRING naming
 * the code set; several codes, such as PG, CN, CK, PI and PS, recur under the same names in the
 * other progress interfaces.
 */
package com.jalratro.crosslink.retail.order.types;

public interface CdoProgress {
  public static final String ID_STRING = "CDO_PROG";
  public static final String PENDING = "PG";
  public static final String CONFIRMED = "CN";
  public static final String CHECKED = "CK";
  public static final String UNDERTAKEN = "UT";
  public static final String DELIVERING = "DG";
  public static final String HANDED_OVER = "HO";
  public static final String DELIVERED = "DD";
  public static final String SIGNED_OFF = "SO";
  public static final String LOST = "LS";
  public static final String TRANSIT_ARRIVED = "TA";
  public static final String PICKED_UP = "PK";
  public static final String POSTING = "PI";
  public static final String POSTED = "PS";
}
