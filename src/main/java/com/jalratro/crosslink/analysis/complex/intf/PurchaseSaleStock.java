/*
 * Declares one list call for purchase, sale and stock queries, marked as read-only and able to
 * fail with RemoteException.
 */
package com.jalratro.crosslink.analysis.complex.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PurchaseSaleStock {

    /**
     * An integer category and untyped user and parameter objects go in, while a data packet and
     * messages can come back through the two holders.
     */
    @TxMode(TxMode.READ)
    public boolean list(
        int category,
        Object userId,
        Object parameterId,
        Object parameterValues,
        VariantHolder<Object> dataPacket,
        VariantHolder<String> messages
    ) throws RemoteException;

}
