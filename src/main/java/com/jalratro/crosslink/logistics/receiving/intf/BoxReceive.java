/*
 * Box receiving contract with two methods, both of which may throw RemoteException. validate is
 * TxMode.READ, is selected by a kind string and returns results through a data holder; generate is
 * TxMode.COMMIT.
 */
package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface BoxReceive {

   @TxMode(TxMode.READ)
   boolean validate(String kind, Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean generate(Object key, Object params, VariantHolder<String> error)
         throws RemoteException;
}
