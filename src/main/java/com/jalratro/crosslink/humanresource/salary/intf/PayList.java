package com.jalratro.crosslink.humanresource.salary.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PayList extends com.jalratro.econnect.plant.EntityWaiter {
  @TxMode(1)
  boolean confirm(Object context,
                  VariantHolder<Object> result,
                  VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(1)
  boolean redo(Object context,
               VariantHolder<Object> result,
               VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(1)
  boolean check(Object context,
                VariantHolder<Object> result,
                VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(1)
  boolean uncheck(Object context,
                  VariantHolder<Object> result,
                  VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(1)
  boolean suspend(Object context,
                  VariantHolder<Object> result,
                  VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(1)
  boolean resume(Object context,
                 VariantHolder<Object> result,
                 VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(1)
  boolean abolish(Object context,
                  VariantHolder<Object> result,
                  VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(1)
  boolean post(Object context,
               VariantHolder<Object> result,
               VariantHolder<String> errorMessage) throws RemoteException;

  @TxMode(1)
  boolean unpost(Object context,
                 VariantHolder<Object> result,
                 VariantHolder<String> errorMessage) throws RemoteException;
}
