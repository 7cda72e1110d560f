/*
 * Declares one cooperate operation in commit mode that takes a pair entity and a message holder.
 */
package com.jalratro.crosslink.sdbalance.balance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SdCooperating {
  @TxMode(TxMode.COMMIT)
  public boolean cooperate(final Object pairMyEntity, VariantHolder<String> message) throws RemoteException;
}
