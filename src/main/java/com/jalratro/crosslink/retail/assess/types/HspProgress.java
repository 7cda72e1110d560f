/*
 * String codes for the HSP progress states, plus an identifier for the set.
 */
package com.jalratro.crosslink.retail.assess.types;

public interface HspProgress {
  public final static String ID_STRING = "HSP_PROG";
  public final static String PENDING = "PG";
  public final static String CONFIRMED = "CN";
  public final static String CHECKED = "CK";
  public final static String ASSESSED = "AD";
}
