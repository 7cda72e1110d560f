/*
 * Declares only the identifier string ID_STRING, with no code constants.
 */
package com.jalratro.crosslink.finance.document.types;

public interface CashAccountUsage {

  final static String ID_STRING = "HA_USG";

}
