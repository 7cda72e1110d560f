/*
 * Extends EntityWaiter with one read-only call, listCurrency, which takes free-form criteria and
 * hands back records and an error text through holders, with a boolean result.
 */
package com.jalratro.crosslink.retail.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PaymentMode extends EntityWaiter {
    @TxMode(TxMode.READ)
    public boolean listCurrency(Object criteria,
        VariantHolder<Object> records, VariantHolder<String> error)
        throws RemoteException;
}
