/*
 * Progress codes under PYO_PROG: pending, confirmed, checked and posted, with no closed code
 * unlike CAV_PROG.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface PyoProgress {
  public static final String ID_STRING = "PYO_PROG";

  public static final String PENDING = "PG";

  public static final String CONFIRMED = "CN";

  public static final String CHECKED = "CK";

  public static final String POSTED = "PS";
}
