package com.jalratro.crosslink.retail.order.types;

/**
 * Code-set name only; return order attribute values are not constants.
 */
public interface CustomerReturnOrderAttribute1 {
  public static final String ID_STRING = "CRO_ATTR_1";
}
