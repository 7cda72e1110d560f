/*
 * Declares ID_STRING and one-letter codes for debit, credit or two-way account balances.
 */
package com.jalratro.crosslink.finance.config.types;

public interface BalanceDirection { //科目余额方向（借方余额/贷方余额/双向余额）
  public static final String ID_STRING = "BAL_DIR";

  public static final String DEBIT = "D";

  public static final String CREDIT = "C";

  public static final String BOTH = "B";
}
