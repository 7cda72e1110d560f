/*
 * Holds the identifier string AUTH_MODE for an authorization mode type.
 */
package com.jalratro.crosslink.partner.document.types;

public abstract interface AuthorizationMode
{
  public static final String ID_STRING = "AUTH_MODE";
}
