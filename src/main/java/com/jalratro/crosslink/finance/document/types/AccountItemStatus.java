/*
 * Holds single-letter state codes for account items, alongside ID_STRING.
 */
package com.jalratro.crosslink.finance.document.types;

public interface AccountItemStatus {

  final static String ID_STRING = "AC_ITEM_STATUS";

  final static String ACTIVE = "A";

  final static String INACTIVE = "I";

  final static String DELETED = "D";

}
