/*
 * Defines only the identifier string; no settle method codes are declared here.
 */
package com.jalratro.crosslink.logistics.monitor.types;

public interface DdfSettleMethod {

  public static final String ID_STRING = "DDF_STL_MTHD";
}
