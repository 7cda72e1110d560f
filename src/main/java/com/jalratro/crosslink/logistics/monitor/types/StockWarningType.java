/*
 * Lists warning type codes for an upper limit, a lower limit, or both, under the STK_WARN_TYPE
 * identifier.
 */
package com.jalratro.crosslink.logistics.monitor.types;

public interface StockWarningType {

  public static final String ID_STRING = "STK_WARN_TYPE";
  public static final String UPPER_LIMIT = "UP";
  public static final String LOWER_LIMIT = "LO";
  public static final String UPPER_AND_LOWNER_LIMIT = "UL";
}
