/*
 * Partner status type id plus its single-letter codes for active, inactive and deleted.
 */
package com.jalratro.crosslink.partner.document.types;

public abstract interface PartnerStatus
{
  public static final String ID_STRING = "PTNR_STATUS";
  public static final String ACTIVE = "A";
  public static final String INACTIVE = "I";
  public static final String DELETED = "D";
}
