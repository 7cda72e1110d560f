/*
 * Declares the remote operations on a customer invoice, each called with an entity key and
 * reporting through its boolean return plus two VariantHolder out-parameters, one for a readable
 * result and one for a message. All nine methods are annotated TxMode.COMMIT and declare
 * RemoteException. None takes anything beyond the key and the two holders.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Invoice lifecycle: confirm/redo, check/uncheck, post/unpost, plus abolish and suspend/resume.
 */
public interface CustomerInvoice extends EntityWaiter {

  /**
   * confirm is undone by redo, which takes only the same key, so redo has nothing but that key to
   * go on.
   */
  @TxMode(TxMode.COMMIT)
  boolean confirm(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean redo(Object key, VariantHolder<Object> readableResult,
               VariantHolder<String> message) throws RemoteException;

  /**
   * check and uncheck form another key-only pair with identical signatures.
   */
  @TxMode(TxMode.COMMIT)
  boolean check(Object key, VariantHolder<Object> readableResult,
                VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean uncheck(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  /**
   * post and unpost form a pair, so a change to one's effects needs the matching change in the
   * other.
   */
  @TxMode(TxMode.COMMIT)
  boolean post(Object key, VariantHolder<Object> readableResult,
                    VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean unpost(Object key, VariantHolder<Object> readableResult,
                     VariantHolder<String> message) throws RemoteException;

  /**
   * abolish has no undo in this interface, unlike the paired operations around it.
   */
  @TxMode(TxMode.COMMIT)
  boolean abolish(Object key,
                  VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  /**
   * suspend is reversed by resume rather than by a reverse-prefixed method.
   */
  @TxMode(TxMode.COMMIT)
  boolean suspend(Object key,
                  VariantHolder<Object> readableResult,
                  VariantHolder<String> message
                  ) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean resume(Object key,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;

}
