/*
 * Declares operations that generate or remove an executive order and an intermediate order from a
 * given order number, all under TxMode.COMMIT.
 */
package com.jalratro.crosslink.partner.order.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public abstract interface PsOrderHome
{
  /**
   * Each generate method here is paired with a remove method keyed by the same orderNum.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean generateExecutiveOrder(String orderNum, VariantHolder<String> executiveOrderNum, VariantHolder<String> errorMessage);
  
  /**
   * Takes the source orderNum, not the executive number that generateExecutiveOrder returned.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean removeExecutiveOrder(String orderNum, VariantHolder<String> errorMessage);
  
  /**
   * Follows the executive pattern, and the new number comes back in intermediateOrderNum.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean generateIntermediateOrder(String orderNum, VariantHolder<String> intermediateOrderNum, VariantHolder<String> errorMessage);
  
  /**
   * Also keyed by the source orderNum.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean removeIntermediateOrder(String orderNum, VariantHolder<String> errorMessage);
}
