/*
 * Adds stop and finish to the cash account initialization contract, both annotated for commit
 * mode, each returning a boolean and passing error text back through a holder.
 */
package com.jalratro.crosslink.finance.initialization.homeintf;

import com.jalratro.crosslink.finance.initialization.intf.CashAccountInitialize;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface CashAccountInitializeHome extends CashAccountInitialize{
  @TxMode(TxMode.COMMIT)
  public boolean stop(VariantHolder<String> errorHolder);
  @TxMode(TxMode.COMMIT)
  public boolean finish(VariantHolder<String> errorHolder);
}
