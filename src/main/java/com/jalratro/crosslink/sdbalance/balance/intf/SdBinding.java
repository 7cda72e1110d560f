/*
 * Declares a binding contract that can list entities and pairs bind with unbind, both in commit
 * mode.
 */
package com.jalratro.crosslink.sdbalance.balance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SdBinding extends EntityListable {
  
  @TxMode(TxMode.COMMIT)
  public boolean bind(final Object sdBindingEntity, VariantHolder<String> message) throws RemoteException;

  /**
   * Takes the same kind of binding entity and message holder as bind and also returns a boolean.
   */
  @TxMode(TxMode.COMMIT)
  public boolean unbind(final Object sdBindingEntity, VariantHolder<String> message) throws RemoteException;
}
