/*
 * Single-letter action codes; ID_STRING has the same name as the DOC_ACTION column that
 * IntfUntranWaiter filters tasks on.
 */
package com.jalratro.crosslink.threecolor.ci.common.types;

public abstract interface Action
{
  public static final String ID_STRING = "DOC_ACTION";
  public static final String ABOLISH = "A";
  public static final String CHECK = "C";
  public static final String DELIVER = "D";
  public static final String RECEIVE = "R";
  public static final String REVERSE = "V";
  public static final String EXECUTE = "E";
}
