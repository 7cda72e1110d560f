/*
 * Declares a standalone contract, extending no entity interface, with a read-mode list by
 * condition and a commit-mode flush that takes key and delta data and hands back revised delta and
 * error text through holders.
 */
package com.jalratro.crosslink.product.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface UnitSat {

  @TxMode(TxMode.READ)
  public boolean list(Object condition, VariantHolder<Object> data,
      VariantHolder<String> error) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean flush(Object keyDataPlus, Object orignalDeltaDataPlus,
      VariantHolder<Object> revisedDeltaDataPlus, VariantHolder<String> error)
      throws RemoteException;
}
