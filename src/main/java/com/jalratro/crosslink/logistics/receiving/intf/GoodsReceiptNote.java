/*
 * Remote contract for a goods receipt note workflow, built on EntityWaiter. Most operations are
 * TxMode.COMMIT actions that take a key and return results in an Object data holder and failures
 * in a String error holder; every method may throw RemoteException. Actions come in forward and
 * reverse pairs: takeOver/reverseTakeOver, receive/reverseReceive and store/reverseStore. The
 * take-over and store phases each also have start and stop calls, and only the start calls accept
 * a HashMap context. Three TxMode.READ methods validate the take-over and store phases and list by
 * fiscal unit.
 */
package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface GoodsReceiptNote extends EntityWaiter {

   /**
    * confirm, redo, abolish, suspend and resume share one signature: a key goes in, and data and
    * error holders come out.
    */
   @TxMode(TxMode.COMMIT)
   boolean confirm(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean redo(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean abolish(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean suspend(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean resume(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * startTakeOver is the only take-over call that receives a context map alongside the key.
    */
   @TxMode(TxMode.COMMIT)
   boolean startTakeOver(Object key, HashMap<String, Object> context,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean stopTakeOver(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean takeOver(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean reverseTakeOver(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean receive(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean reverseReceive(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * startStore mirrors startTakeOver for the store phase and is likewise the only store call with
    * a context map.
    */
   @TxMode(TxMode.COMMIT)
   boolean startStore(Object key, HashMap<String, Object> context,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean stopStore(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * putStore has the same signature as store, so the two cannot be told apart by their
    * parameters.
    */
   @TxMode(TxMode.COMMIT)
   boolean putStore(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean store(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean reverseStore(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * Besides data and error, validateTakeOver fills two Boolean holders, how and warnFlag, so a
    * caller gets more than the pass/fail boolean.
    */
   @TxMode(TxMode.READ)
   boolean validateTakeOver(Object key, VariantHolder<Boolean> how,
         VariantHolder<Boolean> warnFlag, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * Same outputs as validateTakeOver, applied to the store phase.
    */
   @TxMode(TxMode.READ)
   boolean validateStore(Object key, VariantHolder<Boolean> how,
         VariantHolder<Boolean> warnFlag, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * READ listing that returns its results through the data holder.
    */
   @TxMode(TxMode.READ)
   boolean listByFiscalUnit(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;
}
