/*
 * Callback contract: one method receives an array of delta record sets for product class parts and
 * may throw.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;

public interface ProductClassDataHandle {
  public void handle(DeltaRecordSet[] rcaProductClassParts) throws Exception;
}
