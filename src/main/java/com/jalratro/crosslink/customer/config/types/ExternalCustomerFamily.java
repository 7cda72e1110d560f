/*
 * ExternalCustomerFamily holds only an identifier string constant and declares no methods.
 */
package com.jalratro.crosslink.customer.config.types;

public interface ExternalCustomerFamily {

  public static final String ID_STRING = "EX_CUST_FAM";
}
