/*
 * Adds agent and transport-company unit codes to the inherited base UnitType codes.
 */
package com.jalratro.crosslink.threecolor.ci.common.types;

public abstract interface UnitType
  extends com.jalratro.crosslink.types.UnitType
{
  public static final String AGENT = "AG";
  public static final String TRANSPORT_COMPANY = "TC";
}
