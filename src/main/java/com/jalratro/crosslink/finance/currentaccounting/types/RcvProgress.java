/*
 * Progress codes under RCV_PROG: pending, confirmed, checked and posted, with no closed code
 * unlike CAV_PROG.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface RcvProgress {
  public static final String ID_STRING = "RCV_PROG";

  public static final String PENDING = "PG";

  public static final String CONFIRMED = "CN";

  public static final String CHECKED = "CK";

  public static final String POSTED = "PS";
}
