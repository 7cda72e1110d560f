/*
 * Declares contract operations keyed by a contract number: one computes an expected reward into a
 * holder, and a generate and remove pair handles an executive contract.
 */
package com.jalratro.crosslink.partner.order.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public abstract interface PsContractHome
{
  /**
   * Carries no TxMode, unlike the generate and remove methods below it.
   */
  public abstract boolean generateExpectedReward(String contractNum, VariantHolder<BigDecimal> expectedReward, VariantHolder<String> errorMessage);
  
  /**
   * The new executive contract number comes back through executiveContractNum.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean generateExecutiveContract(String contractNum, VariantHolder<String> executiveContractNum, VariantHolder<String> errorMessage);
  
  /**
   * Takes the same contractNum passed to generateExecutiveContract, not the number that method
   * returned.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean removeExecutiveContract(String contractNum, VariantHolder<String> errorMessage);
}
