/*
 * Constants for the product UID validation mode: an ID_STRING identifier plus validation,
 * non-validation and auto-registration codes.
 */
package com.jalratro.crosslink.product.uid.types;

public interface ProductUIDValidationMode {

  public static final String ID_STRING = "PROD_UID_VALD_MODE";

  public static final String VALIDATATION = "V";

  public static final String NONVALIDATION = "N";

  public static final String AUTO_REGISTRATION = "A";
}
