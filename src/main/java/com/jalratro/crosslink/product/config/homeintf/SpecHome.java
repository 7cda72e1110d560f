/*
 * Extends Spec with a read-mode lookup of a code string by BigDecimal id, the same shape as
 * ColorHome.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.Spec;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface SpecHome extends Spec {

  @TxMode(TxMode.READ)
  public String getCode(BigDecimal id) throws Exception;
}
