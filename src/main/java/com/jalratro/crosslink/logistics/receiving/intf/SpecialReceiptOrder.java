/*
 * Declares the steps of a special receipt order's workflow, each acting on the order named by key.
 * All nine share one shape: key plus data and error holders go in, a boolean comes out, and
 * RemoteException is possible. Each is annotated TxMode.COMMIT. Unlike PutAwayNote and
 * ReceivingReport, it declares no lookup by grnId and grnNo.
 */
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

   @TxMode(TxMode.COMMIT)
   boolean confirm(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean redo(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * check and uncheck follow confirm only in declaration order. The interface does not enforce
    * that sequence.
    */
   @TxMode(TxMode.COMMIT)
   boolean check(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean uncheck(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * close and reuse take the same arguments, so the key used to close an order is the one passed
    * to reuse it.
    */
   @TxMode(TxMode.COMMIT)
   boolean close(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean reuse(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean suspend(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean resume(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean abolish(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;
}
