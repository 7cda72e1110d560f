/*
 * Declares state changes on a consignment bill on top of the entity contract it extends. All nine
 * operations share one signature: an entity key, a result holder for output, a message holder for
 * text and a boolean success flag. All nine are annotated with the COMMIT transaction mode and may
 * throw RemoteException.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ConsignmentBill extends EntityWaiter {
    /**
     * Confirm and redo share this signature, as do the check and uncheck, consign and unconsign,
     * and suspend and resume pairs below. A caller has to read the boolean as well as the holders
     * to learn the outcome.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean redo(Object key, VariantHolder<Object> result,
                        VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean check(Object key, VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean consign(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean unconsign(Object key, VariantHolder<Object> result,
                             VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean resume(Object key, VariantHolder<Object> result,
                          VariantHolder<String> message) throws RemoteException;

    /**
     * Abolish is the only operation here that has no paired counterpart.
     */
    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;
}
