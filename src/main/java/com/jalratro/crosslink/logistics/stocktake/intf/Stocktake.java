/*
 * Declares the remote contract for a stocktake. State calls move a stocktake, named by key,
 * through confirm, check, suspend, abolish and post, and read-only listing calls return stock
 * lines into data. Every call reports success as a boolean, puts any message in errMsg and may
 * throw RemoteException. StocktakeHome extends this interface and adds fillIn.
 */
package com.jalratro.crosslink.logistics.stocktake.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Adds precheck before check; the listing calls use TxMode 0 while every state call uses TxMode 1.
 */
public interface Stocktake extends EntityWaiter {
    /**
     * confirm and redo take identical arguments, and the interface sets no order between them.
     */
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    /**
     * Declared separately from check, so callers can run it ahead of checking the stocktake.
     */
    @TxMode(TxMode.COMMIT)
    boolean precheck(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    /**
     * check and uncheck mirror the pair on StockAdjustmentNote, and precheck above is the only
     * state call here without a counterpart there.
     */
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

    /**
     * Posting has no reverse on this contract, unlike PendingStockAdjustmentNote, which offers
     * unpost.
     */
    @TxMode(TxMode.COMMIT)
    boolean post(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    /**
     * Listing calls change nothing, and their results come back only through data, with errMsg set
     * when the call returns false.
     */
    @TxMode(TxMode.READ)
    boolean listStock(Object key, Object params, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    /**
     * Overload that takes an extra filter between params and data; the other form has none.
     */
    @TxMode(TxMode.READ)
    boolean listStock(Object key, Object params, Object filter, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    /**
     * listAssortedStock and listBoxedStock share the shape of the first listStock form and have no
     * overload that takes a filter.
     */
    @TxMode(TxMode.READ)
    boolean listAssortedStock(Object key, Object params, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    @TxMode(TxMode.READ)
    boolean listBoxedStock(Object key, Object params, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
