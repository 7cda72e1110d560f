/*
 * Holds one identifier string for the code set and four two-letter progress codes.
 */
package com.jalratro.crosslink.humanresource.salary.types;

public interface PylProgress {
  String ID_STRING = "PYL_PROG";

  String PENDING = "PG";

  String CONFIRMED = "CN";

  String CHECKED = "CK";

  String EXECUTED = "PS";
}
