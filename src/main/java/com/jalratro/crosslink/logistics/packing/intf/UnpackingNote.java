/*
 * Declares the state actions for an unpacking note on top of the EntityWaiter operations; each
 * takes a note key, an object holder and a string result holder, returns a boolean, and is marked
 * TxMode.COMMIT.
 */
package com.jalratro.crosslink.logistics.packing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Same action set as PackingNote, used for unpacking notes.
 */
public interface UnpackingNote extends EntityWaiter {
  /**
   * confirm is marked COMMIT, so it is declared as a writing call rather than the READ mode used
   * for task listing.
   */
  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object key,
      VariantHolder<Object> holder, VariantHolder<String> result)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean redo(Object key,
      VariantHolder<Object> holder, VariantHolder<String> result)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object key,
      VariantHolder<Object> holder, VariantHolder<String> result)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean resume(Object key,
      VariantHolder<Object> holder, VariantHolder<String> result)
      throws RemoteException;

  /**
   * The abstract modifier is redundant on an interface method.
   */
  @TxMode(TxMode.COMMIT)
  abstract public boolean abolish(Object key,
      VariantHolder<Object> holder, VariantHolder<String> result)
      throws RemoteException;

  /**
   * execute has the same signature as the other actions, so a caller can invoke any of them with
   * the same three arguments.
   */
  @TxMode(TxMode.COMMIT)
  public boolean execute(Object key,
      VariantHolder<Object> holder, VariantHolder<String> result)
      throws RemoteException;
}
