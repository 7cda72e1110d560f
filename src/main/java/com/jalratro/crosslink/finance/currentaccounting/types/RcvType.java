/*
 * Declares only the RCV_TYPE identifier, with no code values of its own.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface RcvType {
  public static final String ID_STRING = "RCV_TYPE";
}
