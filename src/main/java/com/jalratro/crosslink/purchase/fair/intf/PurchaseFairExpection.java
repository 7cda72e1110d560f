/*
 * Declares the remote calls for a fair's expected quantities, keyed by the fair number tfrNum: one
 * READ listing and two COMMIT writes.
 */
package com.jalratro.crosslink.purchase.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * The expected quantities of a purchase fair (by fair number): listed, saved and split.
 */
public interface PurchaseFairExpection {

    @TxMode(TxMode.READ)
    public boolean list(String tfrNum, Object filter, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean flush(String tfrNum, Object records, VariantHolder<Object> resultRecords,
            VariantHolder<String> message) throws RemoteException;

    /**
     * Unlike flush, split returns no records, so only its boolean and message tell the caller how
     * it went.
     */
    @TxMode(TxMode.COMMIT)
    public boolean split(String tfrNum, Object records, VariantHolder<String> message)
            throws RemoteException;
}
