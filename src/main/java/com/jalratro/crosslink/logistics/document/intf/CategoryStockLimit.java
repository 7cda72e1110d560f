/*
 * Declares a read-mode list and a commit-mode flush with the same parameter shape: a String page,
 * a form object, an output holder para and a message holder msg.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CategoryStockLimit {
  @TxMode(TxMode.READ)
  boolean list(String page, Object form, VariantHolder<Object> para,
               VariantHolder<String> msg) throws RemoteException;
  @TxMode(TxMode.COMMIT)
  boolean flush(String page, Object form, VariantHolder<Object> para,VariantHolder<String> msg)
      throws RemoteException;
}
