/*
 * Declares one list call for purchase and sale cycle queries, marked as read-only and able to fail
 * with RemoteException.
 */
package com.jalratro.crosslink.analysis.complex.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PurchaseSaleCycle {

    /**
     * Unlike its sibling calls, this one takes no category; data and messages can come back
     * through the two holders.
     */
    @TxMode(TxMode.READ)
    public boolean list(
        Object userId,
        Object parameterId,
        Object parameterValues,
        VariantHolder<Object> dataPacket,
        VariantHolder<String> messages
    ) throws RemoteException;

}
