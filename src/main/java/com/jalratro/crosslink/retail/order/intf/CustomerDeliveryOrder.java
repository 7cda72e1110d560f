package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Each state change is paired with a reverse operation; keep each pair in step when adding a
 * transition.
 */
public interface CustomerDeliveryOrder extends EntityWaiter {

  /**
   * TxMode(1) is used on every state-changing method here; results come back through the holders
   * and the boolean return.
   */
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

  /**
   * Refuse takes a reason key that reverseRefuse does not need, so the undo has no reason argument
   * to mirror.
   */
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
   * Unlike its neighbours, pickUp returns no readable result and declares no RemoteException, so
   * callers must rely on the boolean and the message.
   */
  @TxMode(1)
  boolean pickUp(Object key, Object overdueProcessKey,
                 Object overdueProcessPermissibility,
                 VariantHolder<String> message);

  /**
   * reversePickUp also declares no RemoteException, unlike the other reverse operations in this
   * interface.
   */
  @TxMode(1)
  boolean reversePickUp(Object key,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message);

  @TxMode(1)
  boolean arrive(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reverseArrive(Object key, VariantHolder<Object> readableResult,
                        VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reject(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reverseReject(Object key, VariantHolder<Object> readableResult,
                        VariantHolder<String> message) throws RemoteException;

  /**
   * Lose carries a reason key like refuse; reverseLose takes only the key.
   */
  @TxMode(1)
  boolean lose(Object key, Object reasonKey,
               VariantHolder<Object> readableResult,
               VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reverseLose(Object key, VariantHolder<Object> readableResult,
           VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean signOff(Object key, VariantHolder<Object> readableResult,
                   VariantHolder<String> message) throws RemoteException;

  @TxMode(1)
  boolean reverseSignOff(Object key, VariantHolder<Object> readableResult,
                            VariantHolder<String> message) throws RemoteException;

}
