/*
 * Contract for checking a warehouse code against a warehouse id.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import java.math.BigDecimal;

public interface WarehouseValidator {
  public void validate(BigDecimal warehId, String code_attribute, String warehCode) throws Exception;
}
