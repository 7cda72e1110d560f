/*
 * Holds single-letter state codes for cash accounts, alongside ID_STRING.
 */
package com.jalratro.crosslink.finance.document.types;

public interface CashAccountStatus {

  final static String ID_STRING = "HA_STATUS";

  final static String ACTIVE = "A";
  final static String INACTIVE = "I";
  final static String DELETED = "D";

}
