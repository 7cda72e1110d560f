/*
 * Declares one constant, ID_STRING, for the payment method.
 */
package com.jalratro.crosslink.finance.config.types;

public interface PaymentMethod { //收付方式
  public static final String ID_STRING = "PAY_MTHD";
}
