/*
 * Extends the current account initialization contract with stop and finish, each annotated
 * TxMode.COMMIT, returning a boolean and passing error text back through a holder.
 */
package com.jalratro.crosslink.finance.initialization.homeintf;

import com.jalratro.crosslink.finance.initialization.intf.CurrentAccountInitialize;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface CurrentAccountInitializeHome  extends CurrentAccountInitialize{
  @TxMode(TxMode.COMMIT)
  public boolean stop(VariantHolder<String> errorHolder);
  @TxMode(TxMode.COMMIT)
  public boolean finish(VariantHolder<String> errorHolder);
}
