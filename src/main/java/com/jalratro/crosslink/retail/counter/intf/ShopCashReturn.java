/*
 * Offers a single COMMIT-marked generate call keyed by an untyped object. It reports success as a
 * boolean together with a message holder.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopCashReturn {
    @TxMode(TxMode.COMMIT)
    public boolean generate(Object key, VariantHolder<String> retMessage) throws RemoteException;
}
