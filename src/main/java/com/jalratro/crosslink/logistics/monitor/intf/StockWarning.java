/*
 * Offers two read-mode queries with identical signatures: an int list type, a criteria string, a
 * free-form parameter object, and holders for the result and a message.
 */
package com.jalratro.crosslink.logistics.monitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface StockWarning {

    /**
     * Both queries may throw RemoteException and also return a boolean.
     */
    @TxMode(TxMode.READ)
    public boolean list(int listType,
                        String criteria,
                        Object para,
                        VariantHolder<Object> result,
                        VariantHolder<String> msg) throws RemoteException;

    /**
     * Takes the same parameters as list; in the shown code only the name tells them apart.
     */
    @TxMode(TxMode.READ)
    public boolean listLocation(int listType,
                        String criteria,
                        Object para,
                        VariantHolder<Object> result,
                        VariantHolder<String> msg) throws RemoteException;
}
