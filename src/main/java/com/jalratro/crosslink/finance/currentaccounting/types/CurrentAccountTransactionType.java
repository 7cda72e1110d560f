/*
 * Declares only the CA_TX_TYPE identifier, with no code values of its own.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface CurrentAccountTransactionType {
  public static final String ID_STRING = "CA_TX_TYPE";
}
