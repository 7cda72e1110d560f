/*
 * Declares the remote state changes on a customer return order, every one annotated TxMode.COMMIT
 * and addressed by an entity key, with success reported through the boolean return and a message
 * holder. Most methods also fill a readable-result holder; submit does not. Two methods take extra
 * inputs: refuse takes a reason key, and submit takes two overdue-process arguments. Undo methods
 * take only the key, so they receive none of those extra inputs.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Return-order lifecycle; nearly every operation has a reverse counterpart, so keep pairs in step.
 */
public interface CustomerReturnOrder extends EntityWaiter {

  /**
   * redo takes only the same key as confirm, so anything needed to undo a confirm cannot come from
   * extra arguments.
   */
  @TxMode(TxMode.COMMIT)
  boolean confirm(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean redo(Object key, VariantHolder<Object> readableResult,
               VariantHolder<String> message) throws RemoteException;

  /**
   * check and uncheck form a key-only pair with identical signatures.
   */
  @TxMode(TxMode.COMMIT)
  boolean check(Object key, VariantHolder<Object> readableResult,
                VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean uncheck(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  /**
   * undertake is undone by reverseUndertake, and both take the key alone.
   */
  @TxMode(TxMode.COMMIT)
  boolean undertake(Object key, VariantHolder<Object> readableResult,
                        VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reverseUndertake(Object key, VariantHolder<Object> readableResult,
                               VariantHolder<String> message) throws RemoteException;

  /**
   * refuse is one of only two methods here with an input beyond the key; reverseRefuse cannot pass
   * the reason back.
   */
  @TxMode(TxMode.COMMIT)
  boolean refuse(Object key, Object reasonKey,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reverseRefuse(Object key, VariantHolder<Object> readableResult,
           VariantHolder<String> message) throws RemoteException;

  /**
   * abolish has no reverse method in this interface.
   */
  @TxMode(TxMode.COMMIT)
  boolean abolish(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  /**
   * suspend is reversed by resume rather than by a reverse-prefixed method.
   */
  @TxMode(TxMode.COMMIT)
  boolean suspend(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean resume(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  /**
   * submit returns no readable result and declares no RemoteException, so callers depend on the
   * boolean and message.
   */
  @TxMode(TxMode.COMMIT)
  boolean submit(Object key, Object overdueProcessKey,
                 Object overdueProcessPermissibility,
                 VariantHolder<String> message);

  /**
   * reverseSubmit also declares no RemoteException, unlike the other reverse operations.
   */
  @TxMode(TxMode.COMMIT)
  boolean reverseSubmit(Object key,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message);

  /**
   * register and reverseRegister form a pair; change both together.
   */
  @TxMode(TxMode.COMMIT)
  boolean register(Object key, VariantHolder<Object> readableResult,
                   VariantHolder<String> message) throws RemoteException;

  /**
   * reverseRegister declares RemoteException, unlike reverseSubmit above it.
   */
  @TxMode(TxMode.COMMIT)
  boolean reverseRegister(Object key, VariantHolder<Object> readableResult,
                   VariantHolder<String> message) throws RemoteException;

  /**
   * reject and reverseReject form another key-only pair with matching signatures.
   */
  @TxMode(TxMode.COMMIT)
  boolean reject(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reverseReject(Object key, VariantHolder<Object> readableResult,
                        VariantHolder<String> message) throws RemoteException;

}
