/*
 * Holds the string codes for progress stages, plus an identifier string for the code set. Each
 * stage code is a two-character string.
 */
package com.jalratro.crosslink.internalbusiness.intent.types;

public interface IbiProgress {

  public final static String ID_STRING = "IBI_PROG";

  public final static String PENDING = "PG";

  public final static String CONFIRMED = "CN";

  public final static String CHECKED = "CK";

  public final static String DELIVERING = "DG";

  public final static String DELIVERED = "DD";

  public final static String RECEIVING = "RG";

  public final static String RECEIVED = "RD";

  public final static String CLOSED = "CL";
}
