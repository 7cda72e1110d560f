/*
 * Declares three commit-mode operations on market feedback notes: submit, confirm and redo. Each
 * takes an input object and an in/out holder, and returns false with a message in out.
 */
package com.jalratro.crosslink.retail.information.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface MarketFeedbackNote extends EntityWaiter {

    /**
     * All three methods share one signature, so callers can treat them alike and read the failure
     * text from out.
     */
    @TxMode(TxMode.COMMIT)
    public boolean submit(Object in, VariantHolder<Object> inOut,
            VariantHolder<String> out) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object in, VariantHolder<Object> inOut,
            VariantHolder<String> out) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean redo(Object in, VariantHolder<Object> inOut,
            VariantHolder<String> out) throws RemoteException;

}
