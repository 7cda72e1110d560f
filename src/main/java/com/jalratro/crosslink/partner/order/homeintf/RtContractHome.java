/*
 * Contract home with two COMMIT-mode calls that create or remove an executive contract for a given
 * contract number.
 */
package com.jalratro.crosslink.partner.order.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public abstract interface RtContractHome
{
  /**
   * The generated number is returned through executiveContractNum, and error text through
   * errorMessage.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean generateExecutiveContract(String contractNum, VariantHolder<String> executiveContractNum, VariantHolder<String> errorMessage);
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean removeExecutiveContract(String contractNum, VariantHolder<String> errorMessage);
}
