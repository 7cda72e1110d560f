/*
 * Declares nine key-addressed state actions and adds them to the entity and document contracts it
 * extends. Every action has the same shape. A key selects the target, and a data holder and a
 * message holder can carry values back beside the boolean result. Each action is marked
 * TxMode.COMMIT and may throw RemoteException.
 */
package com.jalratro.crosslink.sales.application.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SalesApplication extends EntityWaiter, DocBidirectional {
  /**
   * The actions come mostly in opposite pairs (check and uncheck, suspend and resume), so a caller
   * can undo a step through the matching method.
   */
  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object key, VariantHolder<Object> data,
      VariantHolder<String> returnMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean redo(Object key, VariantHolder<Object> data,
      VariantHolder<String> returnMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean check(Object key, VariantHolder<Object> data,
      VariantHolder<String> returnMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean uncheck(Object key, VariantHolder<Object> data,
      VariantHolder<String> returnMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object key, VariantHolder<Object> data,
      VariantHolder<String> returnMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean resume(Object key, VariantHolder<Object> data,
      VariantHolder<String> returnMessage) throws RemoteException;

  /**
   * abolish, close and reuse match vendeeAbolished, vendeeClosed and vendeeReused on the home
   * interface, which drop the data holder.
   */
  @TxMode(TxMode.COMMIT)
  public boolean abolish(Object key, VariantHolder<Object> data,
      VariantHolder<String> returnMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean close(Object key, VariantHolder<Object> data,
      VariantHolder<String> returnMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean reuse(Object key, VariantHolder<Object> data,
      VariantHolder<String> returnMessage) throws RemoteException;
}
