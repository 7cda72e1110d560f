/*
 * Extends EntityWaiter with three COMMIT-marked operations: confirm, redo and post. All three
 * share one shape: an untyped items object goes in, and a boolean comes back. Because the boolean
 * is the only return value, error details and a message can only travel back through the two
 * holder arguments.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CashierDrBill extends EntityWaiter {
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object items, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean redo(Object items, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean post(Object items, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
}
