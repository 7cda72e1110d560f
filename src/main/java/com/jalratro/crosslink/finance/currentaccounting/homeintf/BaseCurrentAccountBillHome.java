/*
 * Declares a standalone bill operation that extends no other interface and takes a bill type and
 * untyped parameters.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public abstract interface BaseCurrentAccountBillHome
{
  /**
   * Marked TxMode READ; it has both a result holder and an errorMessage holder alongside the
   * boolean.
   */
  @TxMode(value=TxMode.READ)
  public abstract boolean bill(BigDecimal unitId, BigDecimal partnerId, String billType, Object parameters, VariantHolder<Object> result, VariantHolder<String> errorMessage);
}
