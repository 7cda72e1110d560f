/*
 * Constants for the conflicted response: an ID_STRING identifier plus accept and error codes.
 */
package com.jalratro.crosslink.product.uid.types;

public interface ProductUIDConflictedResponse {

  public static final String ID_STRING = "PROD_UID_CNFL_RESP";

  public static final String ACCEPT = "A";

  public static final String ERROR = "E";
}
