/*
 * Two-letter direction codes; IN and OUT hold the same letters reversed.
 */
package com.jalratro.crosslink.threecolor.ci.common.types;

public abstract interface Direction
{
  public static final String ID_STRING = "DIRECTION";
  public static final String IN = "IC";
  public static final String OUT = "CI";
}
