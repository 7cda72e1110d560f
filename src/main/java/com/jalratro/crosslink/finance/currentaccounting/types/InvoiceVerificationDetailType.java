/*
 * Verification detail codes under IVV_DTL_TYPE. The four values NN, SB, PD and PC match
 * INV_DTL_TYPE letter for letter.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface InvoiceVerificationDetailType {
  public static final String ID_STRING = "IVV_DTL_TYPE";
  
  public static final String NONE = "NN";

  public static final String STOCK_BILL = "SB";

  public static final String PERIOD = "PD";
  
  public static final String PRODUCT_CLASS = "PC";
}
