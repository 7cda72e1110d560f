package com.jalratro.crosslink.retail.order.types;

/**
 * Progress codes for a CRO, the longest of the progress sets; shared codes such as PG, CN and PS
 * match the other sets.
 */
public interface CroProgress {
  public static final String ID_STRING = "CRO_PROG";
  public static final String PENDING = "PG";
  public static final String CONFIRMED = "CN";
  public static final String CHECKED = "CK";
  public static final String UNDERTAKEN = "UT";
  public static final String REGISTERED = "RR";
  public static final String ACCEPTED = "AC";
  public static final String RECEIVING = "RG";
  public static final String RECEIVED = "RD";
  public static final String SUBMITTED = "SB";
  public static final String POSTING = "PI";
  public static final String POSTED = "PS";
}
