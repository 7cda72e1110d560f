/*
 * Codes under INV_RCVR_TYPE for an invoice receiver: a vendee or a commissioned shop.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface InvoiceReceiverType {
  public static final String ID_STRING = "INV_RCVR_TYPE";
  
  public static final String VENDEE = "VE";
  
  public static final String COMMISSIONED_SHOP = "SH";
}
