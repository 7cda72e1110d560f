package com.jalratro.crosslink.retail.order.types;

/**
 * Return kinds for a CRO: loss borne by the owner or by logistics.
 */
public interface CroReturnKind {
  public static final String ID_STRING = "CRO_RTN_KIND";
  public static final String OWNER_LOSS = "O";
  public static final String LOGISTICS_LOSS = "L";
}
