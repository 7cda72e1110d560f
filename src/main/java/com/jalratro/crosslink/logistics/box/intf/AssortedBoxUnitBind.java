/*
 * Declares a single COMMIT-annotated bind that takes a document id, a bind id, a stock load and a
 * businessId. It returns a data version plus a message through holders and may throw
 * RemoteException.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface AssortedBoxUnitBind {
    @TxMode(TxMode.COMMIT)
    boolean bind(BigDecimal abmDocId,
                  BigDecimal abmIpBindId, Object stockLoad, Object businessId,
                  VariantHolder<Object> dataVer, VariantHolder<String> message)
            throws RemoteException;
}
