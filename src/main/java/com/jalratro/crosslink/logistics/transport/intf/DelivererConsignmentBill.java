/*
 * Declares the remote calls that take one deliverer consignment bill, named by key, through its
 * steps. Each of the nine calls returns a boolean, fills result with data and message with text,
 * may throw RemoteException, and carries TxMode.COMMIT. Read-only listing of these bills is
 * offered separately by DelivererConsignmentQuery and DelivererConsignmentTrace under TxMode.READ.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote operations on a deliverer's consignment bill. Receiving takes the place of consigning
 * here.
 */
public interface DelivererConsignmentBill extends EntityWaiter {
    /**
     * Same signature as ConsignmentBill.confirm and CourierReceipt.confirm, so code that drives
     * several kinds of bill can pass key, result and message the same way.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean redo(Object key, VariantHolder<Object> result,
                        VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean check(Object key, VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException;

    /**
     * Counterpart of check.
     */
    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    /**
     * Receive needs only the key and returns data in result, unlike ConsignmentBillHome.arrive,
     * which also takes arrival details and returns only a message.
     */
    @TxMode(TxMode.COMMIT)
    public boolean receive(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    /**
     * Undoes receive.
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseReceive(Object key, VariantHolder<Object> result,
                                  VariantHolder<String> message) throws RemoteException;

    /**
     * Suspend, resume and abolish match the calls of the same names on ConsignmentBill and
     * CourierReceipt argument for argument.
     */
    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;

    /**
     * Counterpart of suspend.
     */
    @TxMode(TxMode.COMMIT)
    public boolean resume(Object key, VariantHolder<Object> result,
                          VariantHolder<String> message) throws RemoteException;

    /**
     * Abolish has no counterpart among these operations.
     */
    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object key, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException;
}
