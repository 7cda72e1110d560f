/*
 * Declares a read-only listing call whose results come back through the data holder and whose
 * errors come back through errMsg.
 */
package com.jalratro.crosslink.logistics.stocktake.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface StockBalanceSheet {
    /**
     * Runs under TxMode.READ rather than COMMIT; mode is a plain int selector.
     */
    @TxMode(TxMode.READ)
    boolean list(int mode, Object key, Object filter, Object params, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
