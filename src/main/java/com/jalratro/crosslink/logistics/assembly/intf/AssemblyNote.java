/*
 * Declares eight operations on assembly notes, and each one is marked TxMode.COMMIT. Every method
 * takes an untyped subtask parameter and a records holder typed Object, writes a message into a
 * String VariantHolder, returns a boolean and may throw RemoteException. Because of this, callers
 * treat all eight the same way: they check the boolean, read output for the message and cast
 * whatever records holds.
 */
package com.jalratro.crosslink.logistics.assembly.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 装配。
 */
public interface AssemblyNote extends EntityWaiter {
    /**
     * The annotation sits on each method and not on the interface, so any new operation needs its
     * own TxMode mark.
     */
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object subtParam, VariantHolder<Object> records,
            VariantHolder<String> output) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object subtParam, VariantHolder<Object> records, VariantHolder<String> output)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean check(Object subtParam, VariantHolder<Object> records, VariantHolder<String> output)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean uncheck(Object subtParam, VariantHolder<Object> records,
            VariantHolder<String> output) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean suspend(Object subtParam, VariantHolder<Object> records,
            VariantHolder<String> output) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean resume(Object subtParam, VariantHolder<Object> records, VariantHolder<String> output)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean abolish(Object subtParam, VariantHolder<Object> records,
            VariantHolder<String> output) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean execute(Object subtParam, VariantHolder<Object> records,
            VariantHolder<String> output) throws RemoteException;
}
