/*
 * Code values for a retail transfer direction, grouped under ID_STRING.
 */
package com.jalratro.crosslink.retail.settle.types;

public interface RetailTransferDirection {


  public final static String ID_STRING = "RT_TF_DIR";

  public final static String UP = "U";

  public final static String DOWN = "D";

  public final static String TRANSFER = "T";
  
}
