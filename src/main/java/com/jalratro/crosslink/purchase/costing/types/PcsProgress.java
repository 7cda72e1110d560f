/*
 * Holds the ID_STRING key plus pending, confirmed and checked progress codes as two-letter
 * strings.
 */
package com.jalratro.crosslink.purchase.costing.types;

public interface PcsProgress {
  final static String ID_STRING = "PCS_PROG";

  final static String PENDING = "PG",
      CONFIRMED = "CN",
      CHECKED = "CK";
}
