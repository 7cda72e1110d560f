/*
 * Receive plan contract on top of EntityWaiter and EntityListable. It has a TxMode.COMMIT generate
 * that works from a key and params, and a TxMode.READ listRequirement that also takes options;
 * both return through data and error holders.
 */
package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ReceivePlan extends EntityWaiter, EntityListable {

   @TxMode(TxMode.COMMIT)
   boolean generate(Object key, Object params, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.READ)
   boolean listRequirement(Object key, Object params, Object options,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;
}
