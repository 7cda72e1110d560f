package com.jalratro.crosslink.retail.order.types;

/**
 * Only the code-set name is fixed here; the reason values themselves are not constants.
 */
public interface CdoRefuseReason {
  public static final String ID_STRING = "CDO_RFS_RSN";
}
