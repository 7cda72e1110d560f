/*
 * Shared constants; SYN_OPR_ID is a fixed BigDecimal built once from an int.
 */
package com.jalratro.crosslink.threecolor.ci.common.types;

import java.math.BigDecimal;

public abstract interface Constant
{
  public static final String ID_STRING = "CONSTANT";
  public static final BigDecimal SYN_OPR_ID = new BigDecimal(-999999);
}
