/*
 * Holds the identifier string PCR_LVL for a partner credit level type.
 */
package com.jalratro.crosslink.partner.document.types;

public abstract interface PartnerCreditLevel
{
  public static final String ID_STRING = "PCR_LVL";
}
