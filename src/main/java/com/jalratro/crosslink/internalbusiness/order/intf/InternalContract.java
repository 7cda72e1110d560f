/*
 * Declares the operations on a contract entity, all marked TxMode.COMMIT and all following one
 * shape. Each takes an untyped param, uses VariantHolder outputs for data and message, returns a
 * boolean and may throw RemoteException. It starts with the seven operations also found on
 * InternalIntent and InternalOrder. It then adds close and reuse, the purchase membership steps,
 * generatePuc and the receive completion steps.
 */
package com.jalratro.crosslink.internalbusiness.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface InternalContract
    extends EntityWaiter {

  /**
   * resultData is typed Object, so the caller must know what type the implementation stores in it.
   */
  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean redo(Object param, VariantHolder<Object> resultData,
                      VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean check(Object param, VariantHolder<Object> resultData,
                       VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean uncheck(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean resume(Object param, VariantHolder<Object> resultData,
                        VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean abolish(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * close and reuse here take a resultData holder, unlike the versions on InternalIntentHome,
   * which take only param and a message holder.
   */
  @TxMode(TxMode.COMMIT)
  public boolean close(Object param, VariantHolder<Object> resultData,
                       VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean reuse(Object param, VariantHolder<Object> resultData,
                       VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * joinPurchase, quitPurchase, finishPurchase and restartPurchase share one signature.
   */
  @TxMode(TxMode.COMMIT)
  public boolean joinPurchase(Object param, VariantHolder<Object> resultData,
                              VariantHolder<String> resultMessage) throws
      RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean quitPurchase(Object param, VariantHolder<Object> resultData,
                              VariantHolder<String> resultMessage) throws
      RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean finishPurchase(Object param, VariantHolder<Object> resultData,
                                VariantHolder<String> resultMessage) throws
      RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean restartPurchase(Object param, VariantHolder<Object> resultData,
                                 VariantHolder<String> resultMessage) throws
      RemoteException;

  /**
   * generatePuc is the one method here with a second input, pucParam, passed alongside param. Both
   * are untyped Objects, so the expected types are set by the implementation.
   */
  @TxMode(TxMode.COMMIT)
  public boolean generatePuc(Object param, Object pucParam,
                             VariantHolder<Object> resultData,
                             VariantHolder<String> resultMessage) throws
      RemoteException;

  /**
   * completeReceive and restartReceive also appear on InternalOrder with the same signatures.
   */
  @TxMode(TxMode.COMMIT)
  public boolean completeReceive(Object param, VariantHolder<Object> resultData,
                                 VariantHolder<String> resultMessage) throws
      RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean restartReceive(Object param, VariantHolder<Object> resultData,
                                VariantHolder<String> resultMessage) throws
      RemoteException;
}
