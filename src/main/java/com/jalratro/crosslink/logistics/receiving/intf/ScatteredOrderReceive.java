/*
 * Scattered order receive contract with two READ listings and three COMMIT operations, generate,
 * split and shrink, all of which may throw RemoteException. One listing is selected by a kind
 * string and the other by a grnId and grnNo pair.
 */
package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ScatteredOrderReceive {

   @TxMode(TxMode.READ)
   boolean list(String kind, Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.READ)
   boolean listByGrn(BigDecimal grnId, String grnNo, Object params,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;

   /**
    * generate works on an array of keys at once under a single kind and params.
    */
   @TxMode(TxMode.COMMIT)
   boolean generate(String kind, Object[] keys, Object params,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;

   /**
    * split and shrink take only a key and report just success and an error.
    */
   @TxMode(TxMode.COMMIT)
   boolean split(Object key, VariantHolder<String> error)
         throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean shrink(Object key, VariantHolder<String> error)
         throws RemoteException;
}
