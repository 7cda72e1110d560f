package com.jalratro.crosslink.finance.generalledger.types;

/**
 * <p/>
 * Title: Voucher Progress
 * </p>
 */
public interface VchProgress {
  /**
   * ID String
   */
  public final static String ID_STRING = "VCH_PROG";

  /**
   * PENDING
   */
  public final static String PENDING   = "PG";

  /**
   * CONFIRMED
   */
  public final static String CONFIRMED   = "CN";

  /**
   * CHECKED
   */
  public final static String CHECKED   = "CK";

  /**
   * POSTED
   */
  public final static String POSTED    = "PS";
}
