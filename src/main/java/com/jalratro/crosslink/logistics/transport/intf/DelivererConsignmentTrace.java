/*
 * Declares a listing of consignment traces for one deliverer under the READ mode, with the same
 * signature as the consignment trace listing.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface DelivererConsignmentTrace {
    /**
     * The deliverer is passed as a BigDecimal identifier and the records come back through the
     * result holder.
     */
    @TxMode(TxMode.READ)
    public boolean list(BigDecimal deliverer, Object condition,
                        Object options, VariantHolder<Object> result,
                        VariantHolder<String> message) throws RemoteException;
}
