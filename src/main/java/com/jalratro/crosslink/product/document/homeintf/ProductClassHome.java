/*
 * Extends ProductClass with read-mode lookups that convert a product class id to its code and a
 * code back to its id.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface ProductClassHome extends ProductClass {
  @TxMode(TxMode.READ)
  String getCode(BigDecimal prodClsId) throws Exception;

  @TxMode(TxMode.READ)
  BigDecimal getId(String prodClsCode) throws Exception;
}
