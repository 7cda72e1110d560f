/*
 * Declares one READ-mode listing call scoped by a customer string, scopes and a condition,
 * returning a boolean with a result and a message in holders.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PublishedStock {

    @TxMode(TxMode.READ)
    boolean list(String customer, Object scopes, Object condition,
                 VariantHolder<Object> readableResult,
                 VariantHolder<String> message) throws RemoteException;
}
