/*
 * Declares eight state-changing operations for product UID adjustment notes on top of what
 * EntityWaiter provides. Every operation has the same shape: an untyped input, a result holder, an
 * error holder and a boolean outcome. Each is marked TxMode.COMMIT and declares RemoteException.
 */
package com.jalratro.crosslink.product.uid.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ProductUIDAdjustmentNote extends EntityWaiter {

  /**
   * The boolean return and the two holders carry the outcome, so callers read aResultHolder and
   * aErrorHolder after the call; an implementation may also signal failure by throwing
   * RemoteException.
   */
  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object aInput, VariantHolder<Object> aResultHolder, VariantHolder<String> aErrorHolder)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean redo(Object aInput, VariantHolder<Object> aResultHolder, VariantHolder<String> aErrorHolder)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean check(Object aInput, VariantHolder<Object> aResultHolder, VariantHolder<String> aErrorHolder)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean uncheck(Object aInput, VariantHolder<Object> aResultHolder, VariantHolder<String> aErrorHolder)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object aInput, VariantHolder<Object> aResultHolder, VariantHolder<String> aErrorHolder)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean resume(Object aInput, VariantHolder<Object> aResultHolder, VariantHolder<String> aErrorHolder)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean abolish(Object aInput, VariantHolder<Object> aResultHolder, VariantHolder<String> aErrorHolder)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean execute(Object aInput, VariantHolder<Object> aResultHolder, VariantHolder<String> aErrorHolder)
      throws RemoteException;
}
