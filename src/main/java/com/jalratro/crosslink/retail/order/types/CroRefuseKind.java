package com.jalratro.crosslink.retail.order.types;

/**
 * Refuse kinds for a CRO, using the same P and O values as CdoRefuseKind.
 */
public interface CroRefuseKind {
  public static final String ID_STRING = "CRO_RFS_KIND";
  public static final String PRODUCT = "P";
  public static final String ORDER = "O";
}
