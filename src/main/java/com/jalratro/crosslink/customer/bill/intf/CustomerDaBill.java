/*
 * Declares one TxMode.READ operation keyed by a single dptmId plus criteria, returning success and
 * passing record sets and a message through holders.
 */
package com.jalratro.crosslink.customer.bill.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface CustomerDaBill {
    @TxMode(TxMode.READ)
    public boolean bill(BigDecimal dptmId, Object criteria, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException;
}
