/*
 * Progress codes stored in the PROGRESS column of ESP; the report compares against ASSESSED to
 * choose its query.
 */
package com.jalratro.crosslink.sales.assess.types;

public interface EspProgress {
  public static final String ID_STRING = "ESP_PROG";

  public static final String PENDING = "PG";
  public static final String CONFIRMED = "CN";
  public static final String CHECKED = "CK";
  public static final String ASSESSED = "AD";
}
