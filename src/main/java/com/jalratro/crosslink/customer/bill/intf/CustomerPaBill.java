/*
 * Declares one TxMode.READ operation keyed by customer id and customer owner id plus criteria,
 * with results and message passed through holders.
 */
package com.jalratro.crosslink.customer.bill.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface CustomerPaBill {
    @TxMode(TxMode.READ)
    public boolean bill(BigDecimal custId, BigDecimal custOwnerId, Object criteria, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException;
}
