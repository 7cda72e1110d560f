package com.jalratro.crosslink.finance.generalledger.types;

/**
 * <p/>
 * Title: Voucher Kind
 * </p>
 */
public interface VoucherKind {
  /**
   * ID String
   */
  public final static String ID_STRING = "VCH_KIND";

  /**
   * Receive
   */
  public final static String RECEIVE   = "RC";

  /**
   * Transfer
   */
  public final static String TRANSFER  = "TF";

  /**
   * Pay
   */
  public final static String PAY       = "PY";

  /**
   * Settle
   */
  public final static String SETTLE    = "ST";
}
