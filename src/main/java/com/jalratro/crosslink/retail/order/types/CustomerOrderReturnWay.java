package com.jalratro.crosslink.retail.order.types;

/**
 * Return ways for a customer order: fetched, received, or submitted by the customer.
 */
public interface CustomerOrderReturnWay {
  public static final String ID_STRING = "CUO_RTN_WAY";
  public static final String FETCH = "F";
  public static final String RECEIVE = "R";
  public static final String SELF_SUBMIT = "S";
}
