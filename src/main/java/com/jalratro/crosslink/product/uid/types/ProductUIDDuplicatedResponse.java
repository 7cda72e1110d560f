/*
 * Constants for the duplicated response: an ID_STRING identifier plus ignore and error codes.
 */
package com.jalratro.crosslink.product.uid.types;

public interface ProductUIDDuplicatedResponse {

  public static final String ID_STRING = "PROD_UID_DUPL_RESP";

  public static final String IGNORE = "I";

  public static final String ERROR = "E";
}
