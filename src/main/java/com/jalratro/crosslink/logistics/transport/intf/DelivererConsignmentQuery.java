/*
 * Declares listing deliverer consignments by condition and options under the READ mode. Unlike the
 * trace listings, it takes no deliverer argument, and its output comes back in the result holder.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface DelivererConsignmentQuery {
    @TxMode(TxMode.READ)
    public boolean list(Object condition, Object options,
                        VariantHolder<Object> result, VariantHolder<String> message)
        throws RemoteException;
}
