/*
 * Declares the remote calls for receiving mode records: three read-transaction reads and one
 * committing write. Every method returns a boolean and hands back text through msg, while data
 * comes back through var or paras.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Remote contract for receiving modes, matching DeliveryMode method for method.
 */
public interface ReceivingMode {

  /**
   * Takes no key or filter and returns the record layout in var.
   */
  @TxMode(TxMode.READ)
  boolean getStructure(VariantHolder<Object> var,
                       VariantHolder<String> msg) throws RemoteException;

  /**
   * Reads one record matched by condition and returns it in paras rather than var.
   */
  @TxMode(TxMode.READ)
  boolean get(BigDecimal lastUpdateTime, Object condition, VariantHolder<Object> paras,
              VariantHolder<String> msg) throws RemoteException;

  /**
   * Lists records filtered by condition, paged by pagePixel, with results in var.
   */
  @TxMode(TxMode.READ)
  boolean list(BigDecimal pagePixel, Object condition, VariantHolder<Object> var,
               VariantHolder<String> msg) throws RemoteException;

  /**
   * Write transaction mode; lastUpdateTime goes with the submitted vas.
   */
  @TxMode(TxMode.COMMIT)
  boolean flush(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> paras,
                VariantHolder<String> msg) throws RemoteException;
}
