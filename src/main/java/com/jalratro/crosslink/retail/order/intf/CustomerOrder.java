/*
 * Declares the customer-order operations added on top of EntityWaiter. Each method returns a
 * boolean and reports back through a readableResult holder and a message holder. All are tagged
 * TxMode.COMMIT except listMiscFee, which is READ. Most take the order key alone. The misc-fee
 * pair works instead from a clue or from a misc-fee key, so flushing a fee needs that fee's key,
 * not the order key.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CustomerOrder extends EntityWaiter {

  @TxMode(TxMode.COMMIT)
  boolean confirm(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean redo(Object key, VariantHolder<Object> readableResult,
               VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean submit(Object key, VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean close(Object key, VariantHolder<Object> readableResult,
                VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean reuse(Object key, VariantHolder<Object> readableResult,
                VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean abolish(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean suspend(Object key,
                  VariantHolder<Object> readableResult,
                  VariantHolder<String> message
                  ) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean resume(Object key,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

  /**
   * enableAutoAdmeasure and disableAutoAdmeasure form an on and off pair keyed only by the order
   * key; neither takes an argument that carries a setting value.
   */
  @TxMode(TxMode.COMMIT)
  boolean enableAutoAdmeasure(Object key,
                              VariantHolder<Object> readableResult,
                              VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean disableAutoAdmeasure(Object key,
                               VariantHolder<Object> readableResult,
                               VariantHolder<String> message) throws RemoteException;

  /**
   * The only READ-mode method here. It takes a clue rather than a key, so it can be called without
   * first holding an order key.
   */
  @TxMode(TxMode.READ)
  boolean listMiscFee(Object clue,
                      VariantHolder<Object> readableResult,
                      VariantHolder<String> message) throws RemoteException;

  /**
   * Picks a misc fee by its own key, together with an untyped action argument, and runs in COMMIT
   * mode, unlike listMiscFee.
   */
  @TxMode(TxMode.COMMIT)
  boolean flushMiscFee(Object miscFeeKey, Object action,
                       VariantHolder<Object> readableResult,
                       VariantHolder<String> message) throws RemoteException;

}
