/*
 * Declares the purchase intent's lifecycle operations on top of EntityWaiter and DocBidirectional.
 * Every method is annotated TxMode.COMMIT, takes an Object key plus VariantHolder slots for data
 * and message, returns a boolean and may throw RemoteException. Several operations come in pairs:
 * confirm with redo, check with uncheck, and suspend with resume.
 */
package com.jalratro.crosslink.purchase.intent.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public abstract interface PurchaseIntent
  extends EntityWaiter, DocBidirectional
{
  @TxMode(TxMode.COMMIT)
  public abstract boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
    throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
    throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean check(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
    throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean uncheck(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
    throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
    throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
    throws RemoteException;
  
  /**
   * Unlike the paired operations, abolish has no counterpart method in this interface.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean abolish(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
    throws RemoteException;
  
  /**
   * generateSli is the only method here that takes an extra params argument, placed between the
   * key and the holders.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean generateSli(Object key, Object params, VariantHolder<Object> data, VariantHolder<String> msg)
    throws RemoteException;
}
