/*
 * Declares box-up listing calls marked READ, each filling dataSet and message holders and
 * reporting success through its boolean.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Both calls are TxMode(0) and take loosely typed arguments.
 */
public interface BoxUp {
    /**
     * Tasks are selected by related document type and code.
     */
    @TxMode(TxMode.READ)
    boolean listTask(Object relDocType, Object relDocCode,
                     VariantHolder<Object> dataSet,
                     VariantHolder<String> message)
            throws RemoteException;

    /**
     * Packed boxes are filtered by criteria and sorted by orderBy.
     */
    @TxMode(TxMode.READ)
    boolean listPacked(Object criteria, Object orderBy,
                       VariantHolder<Object> dataSet,
                       VariantHolder<String> message)
            throws RemoteException;
}
