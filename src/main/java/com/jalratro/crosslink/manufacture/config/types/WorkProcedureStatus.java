/*
 * String codes for active, inactive and deleted, grouped under the identifier WPC_STATUS.
 */
package com.jalratro.crosslink.manufacture.config.types;

public abstract interface WorkProcedureStatus
{
  public static final String ID_STRING = "WPC_STATUS";
  public static final String ACTIVE = "A";
  public static final String INACTIVE = "I";
  public static final String DELETED = "D";
}
