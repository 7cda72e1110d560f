/*
 * Extends Product with read-mode lookups that convert a product id to its code and a code back to
 * its id.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface ProductHome extends Product {
  @TxMode(TxMode.READ)
  String getCode(BigDecimal prodId) throws Exception;

  @TxMode(TxMode.READ)
  BigDecimal getId(String prodCode) throws Exception;}
