/*
 * Declares the remote calls for entering orders at a purchase fair, all keyed by the fair number
 * tfrNum. buildIntent and store are marked TxMode.COMMIT and fetch TxMode.READ. fetch and store
 * also take the intent number puiNum, and fetch narrows by prodCode.
 */
package com.jalratro.crosslink.purchase.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * Order entry at a purchase fair: builds the purchase intent of a fair, fetches one product class
 * for entry, and stores the entered lines (the reversal of the stored changes comes back in delta).
 */
public interface PurchaseFairOrder {

    @TxMode(TxMode.COMMIT)
    public boolean buildIntent(String tfrNum, HashMap<String, Object> mapIn,
            VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.READ)
    public boolean fetch(String tfrNum, String puiNum, String prodCode, VariantHolder<Object> result,
            VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;

    /**
     * delta is typed as a string-keyed map, unlike the Object results of the other methods.
     */
    @TxMode(TxMode.COMMIT)
    public boolean store(String tfrNum, String puiNum, Object data,
            VariantHolder<HashMap<String, Object>> delta, VariantHolder<String> message)
            throws RemoteException;
}
