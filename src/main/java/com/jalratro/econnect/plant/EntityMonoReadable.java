/*
 * Declares the keyed read of an entity under READ mode; it fills a container the caller supplies
 * instead of returning a new one, so the caller chooses the record set's shape.
 */
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/**
 * An entity read by key. get loads the entity into object.value (the record set, or the array
 * of record sets, the caller put there) and returns false with the reason in message when the
 * key is unknown.
 */
public interface EntityMonoReadable {
    @TxMode(TxMode.READ)
    boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message) throws RemoteException;
}
