package com.jalratro.crosslink.customer.card.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Card maintain bill. Unlike the other card bills, it declares no check, uncheck, suspend or
 * resume here.
 */
public interface CardMaintainBill extends EntityWaiter {
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    /**
     * abolish and execute follow the same pattern: the updated record comes back in record, and
     * message holds the reason on failure.
     */
    @TxMode(TxMode.COMMIT)
    boolean abolish(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

    /**
     * Executes a CardMaintainBill.
     *
     * @param key    bill key
     * @param record bill record.
     * @param message String message.
     * @return Boolean whether execute success.
     */
    @TxMode(TxMode.COMMIT)
    boolean execute(Object key, VariantHolder<Object> record, VariantHolder<String> message) throws RemoteException;

}
