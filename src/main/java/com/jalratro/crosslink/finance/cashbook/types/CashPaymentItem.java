/*
 * Defines the identifier string used for cash payment items.
 */
package com.jalratro.crosslink.finance.cashbook.types;

public interface CashPaymentItem {
  String ID_STRING = "CS_PAY_ITEM";
}
