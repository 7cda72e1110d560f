/*
 * Entity waiter contract with two candidate operations: one is marked for read transaction mode
 * and the other for commit mode.
 */
package com.jalratro.crosslink.purchase.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface Vender extends EntityWaiter {
    @TxMode(TxMode.READ)
    public boolean listCandidate(VariantHolder<Object> result, VariantHolder<String> message) throws
            RemoteException;

    /**
     * Takes only the vender id and a message holder, with no result holder.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirmCandidate(BigDecimal vender_Id, VariantHolder<String> message) throws
        RemoteException;
}
