/*
 * Pairs a READ-annotated list, filtered by vendor and criteria, with a COMMIT-annotated generate
 * that turns a map of task ids and box attributes into box numbers. Both return a message.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface BoxTask {
    @TxMode(TxMode.READ)
    boolean list(Object vendor, Object criteria, VariantHolder<Object> dataSet,
                  VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean generate(HashMap<String, Object> taskIds, Object boxAttr,
                   VariantHolder<Object> boxNos,
                   VariantHolder<String> message)
            throws RemoteException;
}
