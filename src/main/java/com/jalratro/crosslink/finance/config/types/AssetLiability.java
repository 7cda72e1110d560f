/*
 * Declares ID_STRING and one-letter codes that tell assets apart from liabilities.
 */
package com.jalratro.crosslink.finance.config.types;

public interface AssetLiability { //资产负债类型（资产/负债）
  public static final String ID_STRING = "ASST_LBLT";

  public static final String ASSET = "A";

  public static final String LIABILITY = "L";
}
