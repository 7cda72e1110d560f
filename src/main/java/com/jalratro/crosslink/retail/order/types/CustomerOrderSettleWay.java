package com.jalratro.crosslink.retail.order.types;

/**
 * Settle ways for a customer order; the two-letter values are what gets stored.
 */
public interface CustomerOrderSettleWay {
  public static final String ID_STRING = "CUO_STL_WAY";
  public static final String DELIVER_AGAINST_PAYMENT = "DP";
  public static final String PAYMENT_AGAINST_ARRIVAL = "PA";
  public static final String PAYMENT_AGAINST_PERIOD = "PP";
}
