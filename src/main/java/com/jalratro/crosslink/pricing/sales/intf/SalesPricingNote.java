/*
 * Remote contract moving a pricing note, identified by its key, through workflow steps, each in a
 * committing transaction, alongside the entity operations it inherits. The clone waiter calls
 * confirm, then check, then execute on a freshly added note and stops at the first that returns
 * false, whose message then carries the reason.
 */
package com.jalratro.crosslink.pricing.sales.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SalesPricingNote extends EntityWaiter {

    /**
     * Each step takes the key set by add; the clone waiter passes null for result.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object noteKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean redo(Object noteKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean check(Object noteKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object noteKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object noteKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean resume(Object noteKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object noteKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean execute(Object noteKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

}
