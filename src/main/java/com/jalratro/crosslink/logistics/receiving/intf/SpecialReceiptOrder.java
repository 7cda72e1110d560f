package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Special receipt order workflow with paired steps: confirm and redo, check and uncheck, close and
 * reuse, suspend and resume; abolish has no counterpart here.
 */
public interface SpecialReceiptOrder extends EntityWaiter {

   @TxMode(1)
   boolean confirm(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(1)
   boolean redo(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(1)
   boolean check(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(1)
   boolean uncheck(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(1)
   boolean close(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(1)
   boolean reuse(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(1)
   boolean suspend(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(1)
   boolean resume(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(1)
   boolean abolish(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;
}
