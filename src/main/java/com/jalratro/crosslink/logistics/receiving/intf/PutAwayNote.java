/*
 * Declares the operations on a put-away note: six steps that each act on the note named by key,
 * plus two lookups by goods receipt note. Every step takes key with data and error holders,
 * returns a boolean and may throw RemoteException. PutAwayNoteHome extends this interface with its
 * by-receipt calls.
 */
package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Put-away note workflow; execute and reverseExecute pair up, as do suspend and resume.
 */
public interface PutAwayNote extends EntityWaiter {

   /**
    * confirm and redo take identical arguments. The interface fixes no order between them, so any
    * sequencing rule lives in the implementing class.
    */
   @TxMode(TxMode.COMMIT)
   boolean confirm(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean redo(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean execute(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean reverseExecute(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean suspend(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean resume(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * listByGrn and sumUpByGrn both select notes by the receipt's grnId and grnNo and run under
    * TxMode 1.
    */
   @TxMode(TxMode.COMMIT)
   boolean listByGrn(BigDecimal grnId, String grnNo,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;

   /**
    * sumUpByGrn has the same signature as listByGrn, so the grnId and grnNo pair used to list a
    * receipt's notes also sums them.
    */
   @TxMode(TxMode.COMMIT)
   boolean sumUpByGrn(BigDecimal grnId, String grnNo,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;
}
