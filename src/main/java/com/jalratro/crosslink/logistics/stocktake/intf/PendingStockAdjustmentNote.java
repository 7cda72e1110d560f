/*
 * Declares the remote contract for changing the state of a pending stock adjustment note. Each
 * call names the note by key and returns true on success. It may fill data with output, and on
 * failure it leaves a message in errMsg. Every method is declared with TxMode.COMMIT and may throw
 * RemoteException.
 */
package com.jalratro.crosslink.logistics.stocktake.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Same state calls as StockAdjustmentNote plus unpost, so a posted pending note can be reversed
 * here.
 */
public interface PendingStockAdjustmentNote extends EntityWaiter {
    /**
     * confirm and redo share one signature, and the interface fixes no order between them, so any
     * required sequence is up to the implementation.
     */
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean check(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean uncheck(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    /**
     * suspend and resume form a pair, but nothing in this contract stops resume from being called
     * on a note that was never suspended.
     */
    @TxMode(TxMode.COMMIT)
    boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean abolish(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean post(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    /**
     * Reverses post; it exists here but has no counterpart on StockAdjustmentNote.
     */
    @TxMode(TxMode.COMMIT)
    boolean unpost(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
