/*
 * Defines an identifier and the same four two-letter progress codes as the receipt/payment
 * progress type.
 */
package com.jalratro.crosslink.finance.cashbook.types;

public interface HtnProgress {

  String ID_STRING = "HTN_PROG";

  String PENDING = "PG";
  String CONFIRMED = "CN";
  String CHECKED = "CK";
  String POSTED = "PS";
}
