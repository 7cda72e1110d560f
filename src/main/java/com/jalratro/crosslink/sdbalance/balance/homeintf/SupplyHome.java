/*
 * Extends Supply with register and deregister calls in commit mode, keyed by a unified available
 * amount, a supply type and a code.
 */
package com.jalratro.crosslink.sdbalance.balance.homeintf;

import com.jalratro.crosslink.sdbalance.balance.intf.Supply;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface SupplyHome extends Supply {

  @TxMode(TxMode.COMMIT)
  public boolean register(BigDecimal availableAmountUnified, String supplyType, String code, Object supply, VariantHolder<String> message);

  /**
   * Names the entry by amount, type and code only, with no supply object, unlike register.
   */
  @TxMode(TxMode.COMMIT)
  public boolean deregister(BigDecimal availableAmountUnified, String supplyType, String code, VariantHolder<String> message);
}
