/*
 * Declares only the DDT_TYPE identifier, with no code values of its own.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface InvoiceDeductType {
  public static final String ID_STRING = "DDT_TYPE";
}
