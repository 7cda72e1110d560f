/*
 * Declares one READ-annotated list that looks up rows for a box number in a given order and
 * returns them with a message.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface BoxStatusQuery {
    @TxMode(TxMode.READ)
    boolean list(String boxNo, Object orderBy, VariantHolder<Object> rs,
                  VariantHolder<String> message)
            throws RemoteException;
}
