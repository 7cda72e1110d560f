/*
 * Acceptance contract for scattered orders with two parallel sets of calls: a plain set (get,
 * listByClue, accept, reverseAccept) and a source set (getBySource, listSourceByClue,
 * acceptBySource). Lookups are TxMode.READ, accept calls are TxMode.COMMIT, and every method may
 * throw RemoteException.
 */
package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ScatteredOrderAccept {

   @TxMode(TxMode.READ)
   boolean get(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.READ)
   boolean listByClue(Object clue, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean accept(Object key, Object params, Object options,
         VariantHolder<String> error) throws RemoteException;

   /**
    * reverseAccept takes only a key; no params or options are passed in.
    */
   @TxMode(TxMode.COMMIT)
   boolean reverseAccept(Object key, VariantHolder<String> error)
         throws RemoteException;

   @TxMode(TxMode.READ)
   boolean getBySource(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.READ)
   boolean listSourceByClue(Object clue, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * Unlike accept, acceptBySource also returns results through a data holder, and the source set
    * has no reverse call.
    */
   @TxMode(TxMode.COMMIT)
   boolean acceptBySource(Object key, Object params, Object options,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;
}
