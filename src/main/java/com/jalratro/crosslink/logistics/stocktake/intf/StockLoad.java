/*
 * Declares one committing generate call taking a key and params, with only an error-message holder
 * for output.
 */
package com.jalratro.crosslink.logistics.stocktake.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface StockLoad {
    @TxMode(TxMode.COMMIT)
    boolean generate(Object key, Object params, VariantHolder<String> errMsg) throws RemoteException;
}
