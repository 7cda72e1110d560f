/*
 * Declares nine pay list operations that all share one calling convention: an untyped context goes
 * in, the outcome is written into the result holder, and any failure text is written into the
 * errorMessage holder. Each method returns true on success and false on failure, and each carries
 * the TxMode.COMMIT marker. By name, most come in reverse pairs (confirm and redo, check and
 * uncheck, suspend and resume, post and unpost), while abolish stands alone. No order between the
 * calls is enforced at this level.
 */
package com.jalratro.crosslink.humanresource.salary.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PayList extends com.jalratro.econnect.plant.EntityWaiter {
  @TxMode(TxMode.COMMIT)
  boolean confirm(Object context,
                  VariantHolder<Object> result,
                  VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean redo(Object context,
               VariantHolder<Object> result,
               VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean check(Object context,
                VariantHolder<Object> result,
                VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean uncheck(Object context,
                  VariantHolder<Object> result,
                  VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean suspend(Object context,
                  VariantHolder<Object> result,
                  VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean resume(Object context,
                 VariantHolder<Object> result,
                 VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean abolish(Object context,
                  VariantHolder<Object> result,
                  VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean post(Object context,
               VariantHolder<Object> result,
               VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean unpost(Object context,
                 VariantHolder<Object> result,
                 VariantHolder<String> errorMessage) throws RemoteException;
}
