/*
 * Declares the remote contract for transfer notes: nine state-changing operations marked COMMIT
 * and one lookup marked READ, all using the same holder-based result convention. Callers test the
 * boolean, read messageHolder when it is false, and must still handle RemoteException, which every
 * method declares. Extending EntityWaiter adds that interface's members to every implementation.
 */
package com.jalratro.crosslink.logistics.transfer.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote operations on transfer notes, each returning false with the reason put in messageHolder
 * rather than throwing.
 */
public interface TransferNote extends EntityWaiter {
    /**
     * Write operations run with TxMode 1; listRelated alone uses TxMode 0. Each takes the owning
     * unit and passes records through recordSetHolder.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object unitId, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    /**
     * Same parameter shape as confirm, so a caller can send any of these COMMIT operations through
     * one code path that varies only the method called.
     */
    @TxMode(TxMode.COMMIT)
    public boolean redo(Object unitId, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean check(Object unitId, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object unitId, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object unitId, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean resume(Object unitId, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object unitId, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean completeReceive(Object unitId, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean restartReceive(Object unitId, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;

    /**
     * The only method without a unitId: it takes a relation string and a filter instead. It is
     * also the only one marked READ rather than COMMIT.
     */
    @TxMode(TxMode.READ)
    public boolean listRelated(String relation, Object filter, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException;
}
