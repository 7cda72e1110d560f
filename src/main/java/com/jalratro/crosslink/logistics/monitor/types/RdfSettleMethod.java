/*
 * Like DdfSettleMethod, carries only an identifier string and no method codes.
 */
package com.jalratro.crosslink.logistics.monitor.types;

public interface RdfSettleMethod
{
  public static final String ID_STRING = "RDF_STL_MTHD";
}
