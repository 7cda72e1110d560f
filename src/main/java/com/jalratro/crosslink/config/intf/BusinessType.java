/*
 * Read-only remote business-type contract. BusinessTypeHelper calls list, treats false as failure
 * and reads the reason from exMessage.
 */
package com.jalratro.crosslink.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface BusinessType {
  @TxMode(TxMode.READ)
  boolean list(VariantHolder<Object> records, VariantHolder<String> exMessage)
      throws RemoteException;

  /**
   * Filters by document type on the server, whereas the helper filters the cached list itself.
   */
  @TxMode(TxMode.READ)
  boolean listByDocType(String docType, VariantHolder<Object> records,
                        VariantHolder<String> exMessage)
      throws RemoteException;
}
