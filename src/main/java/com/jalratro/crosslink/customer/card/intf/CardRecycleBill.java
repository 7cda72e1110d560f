/*
 * Declares the remote operations on a card recycle bill, keyed by the bill key. All methods share
 * one signature shape: the key, a VariantHolder for the bill record and a VariantHolder for a text
 * message, with a boolean result, RemoteException and TxMode.COMMIT.
 */
package com.jalratro.crosslink.customer.card.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Matches CardRegisterBill and CardReclaimBill member for member, so code handling one bill type
 * can call the same operations on the others.
 */
public interface CardRecycleBill extends EntityWaiter {
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean check(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean uncheck(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean suspend(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean resume(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean abolish(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    /**
     * Executes a CardRecycleBill.
     *
     * @param key    bill key
     * @param record bill record.
     * @param message String message.
     * @return Boolean whether execute success.
     */
    @TxMode(TxMode.COMMIT)
    boolean execute(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;
}
