/*
 * Constants for UanProgress: an ID_STRING identifier and four two-letter codes named pending,
 * confirmed, checked and posted.
 */
package com.jalratro.crosslink.product.uid.types;

public interface UanProgress {

  public static final String ID_STRING = "UAN_PROG";

  public static final String PENDING = "PG";

  public static final String CONFIRMED = "CN";

  public static final String CHECKED = "CK";

  public static final String POSTED = "EX";
}
