/*
 * Declares read-mode calls for the record structure, one record and a page of records, plus a
 * commit-mode flush. Every call returns a boolean, fills var and reports text through msg.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ScanTable {

  @TxMode(TxMode.READ)
  boolean getStructure(VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.READ)
  boolean get(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> var,
              VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.READ)
  boolean list(BigDecimal pageSize, Object vas, VariantHolder<Object> var,
               VariantHolder<String> msg) throws RemoteException;

  /**
   * flush writes its output to var, not to a paras holder as the flush calls of several other
   * interfaces here do.
   */
  @TxMode(TxMode.COMMIT)
  boolean flush(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> var,
                VariantHolder<String> msg) throws RemoteException;
}
