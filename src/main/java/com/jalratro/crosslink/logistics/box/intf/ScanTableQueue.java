/*
 * Declares two operations keyed by a BigDecimal queue id. A READ-annotated list returns an ordered
 * data set, and a COMMIT-annotated flush takes a businessId and returns a data version. Both
 * return a message and may throw RemoteException.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ScanTableQueue {
    @TxMode(TxMode.READ)
    boolean list(BigDecimal queueId, Object orderBy,
                  VariantHolder<Object> dataSet, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean flush(BigDecimal queueId, Object businessId,
                  VariantHolder<Object> dataVer,
                  VariantHolder<String> message)
            throws RemoteException;
}
