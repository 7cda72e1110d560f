/*
 * Declares packing note operations on top of those inherited from EntityWaiter, which is where the
 * getStructure and add calls used by PackingTaskWaiter come from. Each of the six declared
 * operations takes an entity key, an object holder and a string result holder. Each returns a
 * boolean, may throw RemoteException and is tagged TxMode.COMMIT.
 */
package com.jalratro.crosslink.logistics.packing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PackingNote extends EntityWaiter {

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

  @TxMode(TxMode.COMMIT)
  boolean abolish(java.lang.Object key,
      VariantHolder<java.lang.Object> holder, VariantHolder<String> result)
      throws RemoteException;


  @TxMode(TxMode.COMMIT)
  public boolean execute(Object key,
      VariantHolder<Object> holder, VariantHolder<String> result)
      throws RemoteException;
}
