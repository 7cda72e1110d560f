/*
 * Defines the identifier string used for cash receive items.
 */
package com.jalratro.crosslink.finance.cashbook.types;

public interface CashReceiveItem {
  String ID_STRING = "CS_RCV_ITEM";
}
