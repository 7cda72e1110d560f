/*
 * Extends Color with one read-mode method that looks up a code string for a BigDecimal id.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.Color;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface ColorHome extends Color {

  @TxMode(TxMode.READ)
  public String getCode(BigDecimal id) throws Exception;
}
