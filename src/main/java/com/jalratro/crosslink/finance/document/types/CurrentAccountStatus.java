/*
 * Holds single-letter state codes for current accounts, alongside ID_STRING.
 */
package com.jalratro.crosslink.finance.document.types;

public interface CurrentAccountStatus {

  final static String ID_STRING = "CA_STATUS";

  final static String ACTIVE = "A";

  final static String INACTIVE = "I";

  final static String DELETED = "D";

}
