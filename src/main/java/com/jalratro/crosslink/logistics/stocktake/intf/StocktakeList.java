/*
 * Declares a reduced state contract for a stocktake list with confirm, redo, suspend, resume and
 * post. Each call takes a key, returns true on success and leaves a message in errMsg on failure.
 * All five are declared with TxMode.COMMIT.
 */
package com.jalratro.crosslink.logistics.stocktake.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Has no check, uncheck or abolish, matching StlProgress, which has only pending and confirmed.
 */
public interface StocktakeList extends EntityWaiter {
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    /**
     * Unlike Stocktake, this contract has no listing calls, so it offers no way to read stock
     * lines.
     */
    @TxMode(TxMode.COMMIT)
    boolean post(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
