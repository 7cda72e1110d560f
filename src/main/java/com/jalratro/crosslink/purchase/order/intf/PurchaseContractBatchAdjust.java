/*
 * Declares batch adjustment as a read-only source listing and a committing execution. Each returns
 * success as a boolean and places messages in msgHdl.
 */
package com.jalratro.crosslink.purchase.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PurchaseContractBatchAdjust {
    /**
     * The listed rows come back through result.
     */
    @TxMode(TxMode.READ)
    boolean listSource(Object param, Object newData, VariantHolder<Object>
            result, VariantHolder<String> msgHdl) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean execute(Object param, Object data, VariantHolder<String> msgHdl)
            throws RemoteException;
}
