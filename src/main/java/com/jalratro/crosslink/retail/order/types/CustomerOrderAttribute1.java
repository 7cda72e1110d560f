package com.jalratro.crosslink.retail.order.types;

/**
 * Code-set name only; attribute values are not constants.
 */
public interface CustomerOrderAttribute1 {
  public static final String ID_STRING = "CUO_ATTR_1";
}
