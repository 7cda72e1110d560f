/*
 * Declares the remote calls that take one vehicle work card, named by key, through its steps. Each
 * of the nine calls returns a boolean, fills result with data and message with text, may throw
 * RemoteException, and carries TxMode.COMMIT. Confirm, redo, suspend, resume and abolish also
 * appear on the other bill interfaces in this package, so only depart, undepart, close and reuse
 * belong to work cards alone.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote operations on a vehicle work card. Depart/undepart and close/reuse take the place of the
 * check steps used by the other bills.
 */
public interface VehicleWorkCard extends EntityWaiter {
    /**
     * Takes the same arguments as confirm on the consignment and courier bills, so callers can
     * reuse one calling pattern.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean redo(Object key, VariantHolder<Object> result,
                        VariantHolder<String> message) throws RemoteException;

    /**
     * Depart needs only the key, with no carrier, date or other details passed in; whatever the
     * call reports comes back through result and message.
     */
    @TxMode(TxMode.COMMIT)
    public boolean depart(Object key, VariantHolder<Object> result,
                          VariantHolder<String> message) throws RemoteException;

    /**
     * Counterpart of depart.
     */
    @TxMode(TxMode.COMMIT)
    public boolean undepart(Object key, VariantHolder<Object> result,
                            VariantHolder<String> message) throws RemoteException;

    /**
     * Close and reuse take the same key and holders as every other step, so a caller switching
     * between them changes only the method name.
     */
    @TxMode(TxMode.COMMIT)
    public boolean close(Object key, VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException;

    /**
     * Counterpart of close.
     */
    @TxMode(TxMode.COMMIT)
    public boolean reuse(Object key, VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    /**
     * Counterpart of suspend.
     */
    @TxMode(TxMode.COMMIT)
    public boolean resume(Object key, VariantHolder<Object> result,
                          VariantHolder<String> message) throws RemoteException;

    /**
     * Abolish has no counterpart among these operations.
     */
    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;
}
