/*
 * Declares the two remote calls behind the fair order list: a READ listing and a COMMIT save, both
 * keyed by the fair number.
 */
package com.jalratro.crosslink.purchase.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * The order list of a purchase fair: listed with the options (param) and the grouping (cond) the
 * screen chose, and its changed lines saved.
 */
public interface PurchaseFairOrderList {

    @TxMode(TxMode.READ)
    public boolean list(String tfrNum, Object param, Object cond, Object baseRow,
            VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

    /**
     * The saved changes come back in reversal, not in a result set.
     */
    @TxMode(TxMode.COMMIT)
    public boolean flush(String tfrNum, Object param, Object delta, VariantHolder<Object> reversal,
            VariantHolder<String> message) throws RemoteException;
}
