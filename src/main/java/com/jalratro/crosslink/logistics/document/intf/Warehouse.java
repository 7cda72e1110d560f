/*
 * Extends EntityWaiter with five commit-mode switches, each taking vas, a boolean enable flag and
 * msg, plus isEmpty, which has the same shape but carries no TxMode annotation.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface Warehouse extends EntityWaiter {

  /**
   * None of these switches has an output holder, so the boolean result and msg are all a caller
   * gets back.
   */
  @TxMode(TxMode.COMMIT)
  boolean enableStock(Object vas, boolean enable, VariantHolder<String> msg) throws
      RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean enableUID(Object vas, boolean enable, VariantHolder<String> msg) throws
      RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean enableAssortedStock(Object vas, boolean enable, VariantHolder<String> msg) throws
      RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean enableBoxedStock(Object vas, boolean enable, VariantHolder<String> msg) throws
      RemoteException;
  @TxMode(TxMode.COMMIT)
  boolean enableLocation(Object vas, boolean enable, VariantHolder<String> msg) throws
      RemoteException;

  /**
   * 是否有库存
   * @param vas Object
   * @param enable boolean
   * @param msg VariantHolder<String>
   * @return boolean
   * @throws RemoteException
   */
  boolean isEmpty(Object vas, boolean enable, VariantHolder<String> msg) throws
      RemoteException;
}
