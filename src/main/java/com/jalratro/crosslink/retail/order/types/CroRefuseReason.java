package com.jalratro.crosslink.retail.order.types;

/**
 * Only the code-set name is fixed here; the reason values themselves are not constants.
 */
public interface CroRefuseReason {
  public static final String ID_STRING = "CRO_RFS_RSN";
}
