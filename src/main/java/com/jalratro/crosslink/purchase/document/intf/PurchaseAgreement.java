/*
 * Extends EntityWaiter with one method that takes a vendee id plus result and message holders,
 * returns a boolean and may throw RemoteException.
 */
package com.jalratro.crosslink.purchase.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface PurchaseAgreement extends EntityWaiter {
    public boolean getByVendee(BigDecimal vendee_Id,
                               VariantHolder<Object> result, VariantHolder<String> message) throws
            RemoteException;
}
