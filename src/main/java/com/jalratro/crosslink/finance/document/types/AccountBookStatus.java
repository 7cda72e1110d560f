/*
 * Holds single-letter code strings for account book states, alongside the identifier string
 * ID_STRING.
 */
package com.jalratro.crosslink.finance.document.types;

public interface AccountBookStatus {

  static final String ID_STRING = "AB_STATUS";

  static final String CLOSED = "C";

  static final String OPENING = "O";

  static final String ADJUSTING = "J";

  static final String NORMAL = "N";

  static final String LOCKED = "L";

  static final String COSTED = "D";

}
