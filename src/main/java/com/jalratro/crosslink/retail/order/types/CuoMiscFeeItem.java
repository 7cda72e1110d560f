package com.jalratro.crosslink.retail.order.types;

/**
 * Only the code-set name of the misc fee items is fixed here, with no item values.
 */
public interface CuoMiscFeeItem {
  public static final String ID_STRING = "CUO_MISC_FEE_ITEM";
}
