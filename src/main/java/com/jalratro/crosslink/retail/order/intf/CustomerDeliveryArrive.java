/*
 * Declares one READ-mode lookup that takes a clue and returns a boolean, passing a result and a
 * message back through holders.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CustomerDeliveryArrive  {
    @TxMode(TxMode.READ)
    boolean listByClue(Object clue, VariantHolder<Object> readableResult,
                       VariantHolder<String> message) throws RemoteException;
}
