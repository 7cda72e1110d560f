/*
 * Extends DemandBxi with register and deregister calls in commit mode, keyed by a unified
 * requested amount, a demand type and a code.
 */
package com.jalratro.crosslink.sdbalance.balance.homeintf;

import com.jalratro.crosslink.sdbalance.balance.intf.DemandBxi;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface DemandBxiHome extends DemandBxi {

  @TxMode(TxMode.COMMIT)
  public boolean register(BigDecimal requestedAmountUnified, String demandType, String code, Object demand, VariantHolder<String> message);

  /**
   * Names the entry by amount, type and code only, with no demand object, unlike register.
   */
  @TxMode(TxMode.COMMIT)
  public boolean deregister(BigDecimal requestedAmountUnified, String demandType, String code, VariantHolder<String> message);
}
