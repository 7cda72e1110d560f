/*
 * Declares a paired register and deregister of a memo account for a document, which is passed as
 * an untyped object together with unit and document ids.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public abstract interface DocMemoAccountable
{
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean registerMemoAccount(Object doc, BigDecimal unitId, BigDecimal docId, VariantHolder<String> errorMessage);
  
  /**
   * Both methods are marked TxMode COMMIT and share one parameter list.
   */
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean deregisterMemoAccount(Object doc, BigDecimal unitId, BigDecimal docId, VariantHolder<String> errorMessage);
}
