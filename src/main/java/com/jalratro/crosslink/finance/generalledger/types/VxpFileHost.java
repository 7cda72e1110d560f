package com.jalratro.crosslink.finance.generalledger.types;

/**
 * <p/>
 * Title: Voucher Export/Import Host
 * </p>
 */
public interface VxpFileHost {
  /**
   * ID String
   */
  public final static String ID_STRING = "VXP_FILE_HOST";

  /**
   * CLIENT
   * C-Client; A-Application Server
   */
  public final static String CLIENT    = "C";

  /**
   * APP_SERVER
   */
  public final static String APP_SERVER  = "A";
}
