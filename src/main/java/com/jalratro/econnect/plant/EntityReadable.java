/*
 * Combines keyed reads and listing with a structure call, all in READ mode, so a client can learn
 * the columns before any row exists.
 */
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/**
 * An entity that can be read by key and listed, and that reports its empty column layout.
 */
public interface EntityReadable extends EntityMonoReadable, EntityListable {
    @TxMode(TxMode.READ)
    boolean getStructure(VariantHolder<Object> object, VariantHolder<String> message) throws RemoteException;
}
