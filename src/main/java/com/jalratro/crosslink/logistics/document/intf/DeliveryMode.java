/*
 * Declares read-mode calls for the record structure, one record and a page of records, plus a
 * commit-mode flush. Every call returns a boolean and passes text back through msg.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface DeliveryMode {
  @TxMode(TxMode.READ)
  boolean getStructure(VariantHolder<Object> var,
                       VariantHolder<String> msg) throws RemoteException;

  /**
   * get returns its data through paras, the same holder name flush uses, rather than through var.
   */
  @TxMode(TxMode.READ)
  boolean get(BigDecimal lastUpdateTime, Object condition, VariantHolder<Object> paras,
              VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.READ)
  boolean list(BigDecimal pagePixel, Object condition, VariantHolder<Object> var,
               VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean flush(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> paras,
                VariantHolder<String> msg) throws RemoteException;
}
