/*
 * Declares the packing task calls: list reads task rows into a holder under TxMode.READ, and
 * generate, under TxMode.COMMIT, turns a criteria map and task records into packing notes.
 */
package com.jalratro.crosslink.logistics.packing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PackingTask {
  @TxMode(TxMode.READ)
  public boolean list(Object key, Object criteria,
      VariantHolder<Object> holder, VariantHolder<String> result)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean generate(java.util.HashMap<String, Object> criteria,
      Object holder, VariantHolder<String> result)
      throws RemoteException;
}
