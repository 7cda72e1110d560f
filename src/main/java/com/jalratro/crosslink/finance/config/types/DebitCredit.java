/*
 * Declares ID_STRING and one-letter codes for the debit and credit sides.
 */
package com.jalratro.crosslink.finance.config.types;

public interface DebitCredit { //借贷方向
  public static final String ID_STRING = "DC";

  public static final String DEBIT = "D";

  public static final String CREDIT = "C";
}
