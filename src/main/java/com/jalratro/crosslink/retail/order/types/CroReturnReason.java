package com.jalratro.crosslink.retail.order.types;

/**
 * Only the code-set name is fixed here; the reason values themselves are not constants.
 */
public interface CroReturnReason {
  public static final String ID_STRING = "CRO_RTN_RSN";
}
