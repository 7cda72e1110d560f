package com.jalratro.crosslink.retail.order.types;

/**
 * Delivery ways for a customer order: delivered or picked up by the customer.
 */
public interface CustomerOrderDeliveryWay {
  public static final String ID_STRING = "CUO_DELIV_WAY";
  public static final String DELIVER = "D";
  public static final String SELF_PICKUP = "S";
}
