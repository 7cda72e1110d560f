/*
 * Two-letter progress codes under ID_STRING "PROGRESS". Delivery and receipt each have an
 * in-progress code and a finished code (DG/DD, RG/RD), while every other stage has a single code.
 */
package com.jalratro.crosslink.threecolor.ci.common.types;

public abstract interface Progress
{
  public static final String ID_STRING = "PROGRESS";
  public static final String PENDING = "PG";
  public static final String CONFIRMED = "CN";
  public static final String CHECKED = "CK";
  public static final String DELIVERING = "DG";
  public static final String DELIVERED = "DD";
  public static final String RECEIVING = "RG";
  public static final String RECEIVED = "RD";
  public static final String CLOSED = "CL";
  public static final String EXECUTED = "EX";
}
