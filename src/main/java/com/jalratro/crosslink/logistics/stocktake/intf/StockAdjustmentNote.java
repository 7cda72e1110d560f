/*
 * Declares the lifecycle actions on a stock adjustment note, each run as its own committing
 * transaction. All eight actions share one shape: they take the note key and return a boolean,
 * with data and errMsg holders through which results and messages come back. Because the
 * signatures match, a caller can dispatch any of them the same way, choosing the action by name
 * alone.
 */
package com.jalratro.crosslink.logistics.stocktake.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface StockAdjustmentNote extends EntityWaiter {
    /**
     * Each action below commits on its own, so two actions called in a row are not undone
     * together.
     */
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean check(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean uncheck(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean abolish(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean post(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
