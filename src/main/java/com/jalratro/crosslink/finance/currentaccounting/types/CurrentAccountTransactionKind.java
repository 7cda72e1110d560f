package com.jalratro.crosslink.finance.currentaccounting.types;

/**
 * Transaction kind codes, paired as incoming and outgoing kinds.
 */
public interface CurrentAccountTransactionKind {
  /**
   * Key naming this code set; the values below are its two-letter codes.
   */
  public static final String ID_STRING = "CA_TX_KIND";
  
  public static final String RECEIVE = "RV";
  
  public static final String DELIVER = "DV";
  
  public static final String REMIT_IN = "RI";
  
  public static final String REMIT_OUT = "RO";
  
  public static final String SUBSIDY_INCOME = "SI";
  
  public static final String SUBSIDY_OUTGO = "SO";
  
  public static final String FEE_INCOME = "FI";
  
  public static final String FEE_OUTGO = "FO";
  
  public static final String OTHER_INCOME = "OI";
  
  public static final String OTHER_OUTGO = "OO";
}
