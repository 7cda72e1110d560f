/*
 * Declares COMMIT-mode payment-order operations on top of EntityWaiter. Each picks its order by an
 * untyped key, returns a boolean and passes a message back through a holder.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface CustomerPaymentOrder extends EntityWaiter {

  @TxMode(TxMode.COMMIT)
  boolean confirm(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean redo(Object key, VariantHolder<Object> readableResult,
               VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean execute(Object key, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

  /**
   * The only method here that takes a String-keyed HashMap of params and has a second result
   * holder, paymentableResult, next to readableResult.
   */
  @TxMode(TxMode.COMMIT)
  boolean reverse(Object key, HashMap<String, Object> params,
                  VariantHolder<Object> readableResult,
                  VariantHolder<Object> paymentableResult,
                  VariantHolder<String> message) throws RemoteException;

}
