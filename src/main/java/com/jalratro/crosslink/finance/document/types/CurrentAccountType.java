/*
 * Declares only the identifier string ID_STRING, with no code constants.
 */
package com.jalratro.crosslink.finance.document.types;

public interface CurrentAccountType {

  final static String ID_STRING = "CA_TYPE";

}
