/*
 * Extends EntityWaiter with two read-mode lookups, one by logical warehouse and one by balance
 * warehouse; each takes the id as a plain Object, fills var and reports text through msg.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface WarehouseCluster extends EntityWaiter {
    @TxMode(TxMode.READ)
    boolean getByLogicalWarehouse(Object id, VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;
    @TxMode(TxMode.READ)
    boolean getByBalanceWarehouse(Object id, VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;


}
