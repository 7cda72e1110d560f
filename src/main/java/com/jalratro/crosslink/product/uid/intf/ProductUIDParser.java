/*
 * Declares a single TxMode.READ call that parses text into a String array and may throw.
 */
package com.jalratro.crosslink.product.uid.intf;

import com.jalratro.econnect.plant.TxMode;

public interface ProductUIDParser {

  @TxMode(TxMode.READ)
  public String[] parse(String aText) throws Exception;
}
