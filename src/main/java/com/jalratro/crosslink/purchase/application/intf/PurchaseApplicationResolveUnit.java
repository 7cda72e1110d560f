/*
 * Declares a single PUA generation operation that may throw RemoteException.
 */
package com.jalratro.crosslink.purchase.application.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface PurchaseApplicationResolveUnit {
    /**
     * Takes dvn, the vids array, a vfrom and vto pair and userID, then returns a boolean and
     * passes a string back through ret.
     */
    @TxMode(TxMode.COMMIT)
    public boolean generatePua(BigDecimal dvn, String[] vids, Object vfrom,
                               Object vto, Object userID, VariantHolder<String> ret)
            throws RemoteException;
}
