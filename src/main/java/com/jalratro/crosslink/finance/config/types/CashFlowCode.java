/*
 * Declares one constant, ID_STRING, for the cash flow code.
 */
package com.jalratro.crosslink.finance.config.types;

public interface CashFlowCode { //现金流量编号
  public static final String ID_STRING = "CF_CODE";
}
