/*
 * String codes for the SSP progress states, plus an identifier for the set.
 */
package com.jalratro.crosslink.retail.assess.types;

public interface SspProgress {
  public final static String ID_STRING = "SSP_PROG";

  public final static String PENDING = "PG";
  public final static String CONFIRMED = "CN";
  public final static String CHECKED = "CK";
  public final static String ASSESSED = "AD";
}
