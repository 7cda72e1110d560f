/*
 * Holds the identifier string MAN_MODE for a manage mode type.
 */
package com.jalratro.crosslink.partner.document.types;

public abstract interface ManageMode
{
  public static final String ID_STRING = "MAN_MODE";
}
