/*
 * Declares a single listing of consignment traces for one deliverer under the READ transaction
 * mode.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ConsignmentTrace {
    /**
     * The deliverer is a BigDecimal identifier, while condition and options stay untyped Objects.
     * The listing comes back through the result holder and the boolean flags success.
     */
    @TxMode(TxMode.READ)
    public boolean list(BigDecimal deliverer, Object condition,
                        Object options, VariantHolder<Object> result,
                        VariantHolder<String> message) throws RemoteException;
}
