/*
 * Single-letter codes under SBV_FORM: P for multi-product and A for multi-account.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface SbvForm {
  public static final String ID_STRING = "SBV_FORM";

  public static final String MULTI_PRODUCT = "P";

  public static final String MULTI_ACCOUNT = "A";
}
