/*
 * Declares single-row editing; each method runs as its own COMMIT transaction, and its outputs
 * come back through the VariantHolder arguments, which the client stubs fill from the server's
 * reply.
 */
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/**
 * An entity added, modified and removed one at a time. add and modify take the key and the
 * changed data and give back the stored key and the stored data.
 */
public interface EntityMonoEditable {
    @TxMode(TxMode.COMMIT)
    boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData, VariantHolder<String> message) throws RemoteException;

    /**
     * remove takes only the key and returns no data; the boolean and message are its whole
     * outcome.
     */
    @TxMode(TxMode.COMMIT)
    boolean remove(Object key, VariantHolder<String> message) throws RemoteException;
}
