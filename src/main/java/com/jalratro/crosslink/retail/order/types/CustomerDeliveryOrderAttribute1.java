package com.jalratro.crosslink.retail.order.types;

/**
 * Code-set name only; attribute values are not constants.
 */
public interface CustomerDeliveryOrderAttribute1 {
  public static final String ID_STRING = "CDO_ATTR_1";
}
