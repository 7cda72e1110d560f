/*
 * Declares the listing call of an entity; under READ mode the server opens no transaction, so each
 * query of a listing commits on its own.
 */
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/**
 * An entity listed by a condition (a condition tree, a map or null for all) into the record set
 * the caller put in data.value.
 */
public interface EntityListable {
    @TxMode(TxMode.READ)
    boolean list(Object condition, VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;
}
