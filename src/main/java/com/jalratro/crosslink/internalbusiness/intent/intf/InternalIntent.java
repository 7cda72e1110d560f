/*
 * Declares the state-changing operations on an intent entity, each marked TxMode.COMMIT. Every
 * method takes an untyped param and returns a boolean. Data and message come back through
 * VariantHolder arguments, and each method may throw RemoteException.
 */
package com.jalratro.crosslink.internalbusiness.intent.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * The seven operations here also appear, with the same signatures, on InternalOrder and
 * InternalContract.
 */
public interface InternalIntent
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
}
