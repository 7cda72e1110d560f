/*
 * Declares seven state operations on a workshop job task, alongside whatever EntityWaiter
 * contributes. Each takes the task plus VariantHolder out-parameters for an update log and message
 * text, returns a boolean and may throw RemoteException. Every one carries TxMode.COMMIT on its
 * own declaration, so a method added here without that annotation would not carry the mode.
 */
package com.jalratro.crosslink.manufacture.job.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface WorkshopJob extends EntityWaiter {
  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object task, VariantHolder<Object> vhUpdateLog,
                         VariantHolder<String> vhMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean redo(Object task, VariantHolder<Object> vhUpdateLog,
                      VariantHolder<String> vhMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean check(Object task, VariantHolder<Object> vhUpdateLog,
                       VariantHolder<String> vhMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean uncheck(Object task, VariantHolder<Object> vhUpdateLog,
                         VariantHolder<String> vhMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object task, VariantHolder<Object> vhUpdateLog,
                         VariantHolder<String> vhMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean resume(Object task, VariantHolder<Object> vhUpdateLog,
                        VariantHolder<String> vhMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean abolish(Object task, VariantHolder<Object> vhUpdateLog,
                         VariantHolder<String> vhMessage) throws RemoteException;
}
