/*
 * Unlike the Ddf and Rdf settle sets, declares three method codes: accept, adjust and manual.
 */
package com.jalratro.crosslink.logistics.monitor.types;

public interface TdfSettleMethod {

  public static final String ID_STRING = "TDF_STL_MTHD";
  public static final String ACCEPT = "AC";
  public static final String ADJUST = "AD";
  public static final String MANUAL = "MA";
}
