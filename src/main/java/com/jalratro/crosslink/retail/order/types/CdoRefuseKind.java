package com.jalratro.crosslink.retail.order.types;

/**
 * Refuse kinds for a CDO: the refusal covers one product or the whole order.
 */
public interface CdoRefuseKind {
  public static final String ID_STRING = "CDO_RFS_KIND";
  public static final String PRODUCT = "P";
  public static final String ORDER = "O";
}
