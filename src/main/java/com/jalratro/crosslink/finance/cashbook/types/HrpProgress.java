/*
 * Defines an identifier and four two-letter progress codes: pending, confirmed, checked, posted.
 */
package com.jalratro.crosslink.finance.cashbook.types;

public interface HrpProgress {
  String ID_STRING = "HRP_PROG";

  String PENDING = "PG";
  String CONFIRMED = "CN";
  String CHECKED = "CK";
  String POSTED = "PS";
}
