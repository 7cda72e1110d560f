/*
 * Two-letter codes under CA_VAL_FORM for a current-account value form: balance, pending, accredit
 * and freeze.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface CurrentAccountValueForm {
  public static final String ID_STRING = "CA_VAL_FORM";
  
  public static final String BALANCE = "BL";
  
  public static final String PENDING = "PG";
  
  public static final String ACCREDIT = "AC";
  
  public static final String FREEZE = "FZ";
}
