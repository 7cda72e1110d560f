/*
 * Holds single-letter codes for the cash and bank types.
 */
package com.jalratro.crosslink.finance.document.types;

public interface CashAccountType {

  final static String ID_STRING = "HA_TYPE";

  final static String CASH = "C";
  final static String BANK = "B";
}
