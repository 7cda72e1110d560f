package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Remote contract for scan tables with structure, read, list and flush.
 */
public interface ScanTable {

  @TxMode(0)
  boolean getStructure(VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;

  @TxMode(0)
  boolean get(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> var,
              VariantHolder<String> msg) throws RemoteException;

  @TxMode(0)
  boolean list(BigDecimal pageSize, Object vas, VariantHolder<Object> var,
               VariantHolder<String> msg) throws RemoteException;

  /**
   * Unlike sibling flush methods, results here return in var rather than paras.
   */
  @TxMode(1)
  boolean flush(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> var,
                VariantHolder<String> msg) throws RemoteException;
}
