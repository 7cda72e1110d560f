/*
 * Declares one TxMode.READ operation that takes customer and owner ids plus criteria, returns
 * success, and passes record sets and a message through holders.
 */
package com.jalratro.crosslink.customer.bill.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface CustomerCsLog {
    @TxMode(TxMode.READ)
    public boolean list(BigDecimal custId, BigDecimal custOwnerId, Object criteria, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException;
}
