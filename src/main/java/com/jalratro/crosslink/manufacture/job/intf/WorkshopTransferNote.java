/*
 * Declares the same seven COMMIT operations as WorkshopJob, with identical signatures, for a
 * transfer note task. The two interfaces share no parent beyond EntityWaiter, so a change to one
 * is not carried to the other. Each operation returns a boolean, reports through VariantHolder
 * out-parameters for an update log and message text, and may throw RemoteException.
 */
package com.jalratro.crosslink.manufacture.job.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface WorkshopTransferNote extends EntityWaiter {
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object task, VariantHolder<Object> vhUpdateLog,
        VariantHolder<String> vhMessage) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean redo(Object task, VariantHolder<Object> vhUpdateLog,
        VariantHolder<String> vhMessage) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean check(Object task, VariantHolder<Object> vhUpdateLog,
        VariantHolder<String> vhMessage) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object task, VariantHolder<Object> vhUpdateLog,
        VariantHolder<String> vhMessage) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object task, VariantHolder<Object> vhUpdateLog,
        VariantHolder<String> vhMessage) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean resume(Object task, VariantHolder<Object> vhUpdateLog,
        VariantHolder<String> vhMessage) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object task, VariantHolder<Object> vhUpdateLog,
        VariantHolder<String> vhMessage) throws RemoteException;
}
