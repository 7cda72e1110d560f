/*
 * Declares the delivery-order operations added on top of EntityWaiter. Every method is tagged
 * TxMode.COMMIT, picks its order by an untyped key and returns a boolean. Output goes back through
 * VariantHolder parameters: every method has a message holder, and all but pickUp also have a
 * readableResult holder. Most forward operations have a counterpart named with a reverse prefix or
 * an opposite verb, such as check and uncheck or suspend and resume, and each reverse method takes
 * only the key plus the holders.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CustomerDeliveryOrder extends EntityWaiter {

  @TxMode(TxMode.COMMIT)
  boolean confirm(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean redo(Object key, VariantHolder<Object> readableResult,
               VariantHolder<String> message) throws RemoteException;

  /**
   * Pairs with uncheck below; both take only the key and the two holders.
   */
  @TxMode(TxMode.COMMIT)
  boolean check(Object key, VariantHolder<Object> readableResult,
                VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean uncheck(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean undertake(Object key, VariantHolder<Object> readableResult,
                        VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reverseUndertake(Object key, VariantHolder<Object> readableResult,
                               VariantHolder<String> message) throws RemoteException;

  /**
   * Takes a reasonKey besides the order key; reverseRefuse takes none, so undoing a refusal passes
   * no reason.
   */
  @TxMode(TxMode.COMMIT)
  boolean refuse(Object key, Object reasonKey,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reverseRefuse(Object key, VariantHolder<Object> readableResult,
           VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean abolish(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean suspend(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean resume(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  /**
   * Takes two overdue arguments besides the key. Unlike every other method in this interface, it
   * has no readableResult holder and no throws clause, so only the boolean and the message report
   * the outcome.
   */
  @TxMode(TxMode.COMMIT)
  boolean pickUp(Object key, Object overdueProcessKey,
                 Object overdueProcessPermissibility,
                 VariantHolder<String> message);

  /**
   * Undoes with the key alone, without the overdue arguments that pickUp takes, and it also
   * declares no throws clause.
   */
  @TxMode(TxMode.COMMIT)
  boolean reversePickUp(Object key,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message);

  @TxMode(TxMode.COMMIT)
  boolean arrive(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reverseArrive(Object key, VariantHolder<Object> readableResult,
                        VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reject(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reverseReject(Object key, VariantHolder<Object> readableResult,
                        VariantHolder<String> message) throws RemoteException;

  /**
   * Like refuse, takes a reasonKey next to the key; reverseLose drops it.
   */
  @TxMode(TxMode.COMMIT)
  boolean lose(Object key, Object reasonKey,
               VariantHolder<Object> readableResult,
               VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reverseLose(Object key, VariantHolder<Object> readableResult,
           VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean signOff(Object key, VariantHolder<Object> readableResult,
                   VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reverseSignOff(Object key, VariantHolder<Object> readableResult,
                            VariantHolder<String> message) throws RemoteException;

}
