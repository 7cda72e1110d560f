package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Return-order lifecycle; nearly every operation has a reverse counterpart, so keep pairs in step.
 */
public interface CustomerReturnOrder extends EntityWaiter {

  @TxMode(1)
  boolean confirm(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean redo(Object key, VariantHolder<Object> readableResult,
               VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean check(Object key, VariantHolder<Object> readableResult,
                VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean uncheck(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean undertake(Object key, VariantHolder<Object> readableResult,
                        VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reverseUndertake(Object key, VariantHolder<Object> readableResult,
                               VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean refuse(Object key, Object reasonKey,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reverseRefuse(Object key, VariantHolder<Object> readableResult,
           VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean abolish(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean suspend(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean resume(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  /**
   * submit returns no readable result and declares no RemoteException, so callers depend on the
   * boolean and message.
   */
  @TxMode(1)
  boolean submit(Object key, Object overdueProcessKey,
                 Object overdueProcessPermissibility,
                 VariantHolder<String> message);

  /**
   * reverseSubmit also declares no RemoteException, unlike the other reverse operations.
   */
  @TxMode(1)
  boolean reverseSubmit(Object key,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message);

  /**
   * register and reverseRegister form a pair; change both together.
   */
  @TxMode(1)
  boolean register(Object key, VariantHolder<Object> readableResult,
                   VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reverseRegister(Object key, VariantHolder<Object> readableResult,
                   VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reject(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reverseReject(Object key, VariantHolder<Object> readableResult,
                        VariantHolder<String> message) throws RemoteException;

}
