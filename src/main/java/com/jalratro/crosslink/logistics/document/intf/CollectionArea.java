/*
 * Declares the remote operations on collection areas: read-mode calls that fetch the record
 * structure, one record, a page of records or the bins of one area, and commit-mode calls that
 * add, modify and remove. Every call returns a boolean and reports text through msg, while data
 * comes back through the var and para holders.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface CollectionArea {

  @TxMode(TxMode.READ)
  boolean getStructure(VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.READ)
  boolean get(BigDecimal lastUpdateTime, Object vas,
              VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.READ)
  boolean list(BigDecimal pageSize, Object form,
               VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;

  /**
   * Lists the bins of one collection area of the warehouse, filtered by form (the "bound" and
   * "filter" trees); results come back through var, which must hold a RecordSet.
   */
  @TxMode(TxMode.READ)
  boolean listBins(BigDecimal warehId, BigDecimal areaId, Object form,
                   VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;

  /**
   * add and modify share one signature, each taking a topKey besides vas and returning data
   * through both var and para.
   */
  @TxMode(TxMode.COMMIT)
  boolean add(BigDecimal lastUpdateTime, Object topKey, Object vas,
              VariantHolder<Object> var, VariantHolder<Object> para,
              VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean modify(BigDecimal lastUpdateTime, Object topKey, Object vas,
                 VariantHolder<Object> var, VariantHolder<Object> para,
                 VariantHolder<String> msg) throws RemoteException;

  /**
   * remove has no output holder besides msg, so only its boolean and message report the outcome.
   */
  @TxMode(TxMode.COMMIT)
  boolean remove(BigDecimal lastUpdateTime, Object vas,
                 VariantHolder<String> msg) throws RemoteException;
}
