/*
 * Code type MV_DIR with one-letter values for outward and inward moves.
 */
package com.jalratro.crosslink.logistics.moving.types;

public interface MovingDirection {
  public static final String ID_STRING = "MV_DIR";

  public static final String OUT = "O";

  public static final String IN = "I";
}
