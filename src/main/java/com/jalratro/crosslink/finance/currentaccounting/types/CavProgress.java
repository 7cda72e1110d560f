/*
 * Two-letter progress codes under CAV_PROG: pending, confirmed, checked, posted and closed.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface CavProgress {
  public static final String ID_STRING = "CAV_PROG";

  public static final String PENDING = "PG";

  public static final String CONFIRMED = "CN";

  public static final String CHECKED = "CK";

  public static final String POSTED = "PS";

  public static final String CLOSED = "CL";
}
