/*
 * Declares only the DDT_MTHD identifier, with no code values of its own.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface InvoiceDeductMethod {
  public static final String ID_STRING = "DDT_MTHD";
}
