/*
 * Provides one READ-marked list call that takes an untyped requisition and retained bounds. It
 * hands records and a message back through holders.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopTellerReport {
    @TxMode(TxMode.READ)
    public boolean list(Object requisition, Object retainedBounds,
            VariantHolder<Object> records,
            VariantHolder<String> retMessage) throws RemoteException;
}
