/*
 * Declares the remote workflow on a retail pricing note: every operation takes the note key, runs
 * under COMMIT, and hands back a result holder plus an errToken message, while EntityWaiter
 * supplies the entity basics.
 */
package com.jalratro.crosslink.pricing.retail.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Workflow operations on a retail pricing note, each taking the note key.
 */
public interface RetailPricingNote extends EntityWaiter {

    /**
     * The clone path calls confirm, then check, then execute, in that order, to reach each
     * TpnProgress state.
     */
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    /**
     * The clone code passes null as the result at this step, so a caller is not forced to read the
     * result.
     */
    @TxMode(TxMode.COMMIT)
    boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

    /**
     * Unlike RetailPriceJob.execute, which takes only a key and errToken, this execute also hands
     * back a result holder.
     */
    @TxMode(TxMode.COMMIT)
    boolean execute(Object key, VariantHolder<Object> result, VariantHolder<String> errToken) throws RemoteException;

}
