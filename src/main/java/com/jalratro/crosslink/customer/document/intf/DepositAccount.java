/*
 * Declares remote deposit-account operations: bind takes an account with a unit and customer id,
 * unbind takes only the account, both in COMMIT mode; listByCustomer runs in READ mode. Each
 * returns true on success, with failure text in message.
 */
package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Deposit account interface.
 */
public interface DepositAccount extends EntityWaiter {
    @TxMode(TxMode.COMMIT)
    boolean bind(Object depositAccountId, BigDecimal unitId,
		 BigDecimal customerId, VariantHolder<String> message)
	throws RemoteException;
    @TxMode(TxMode.COMMIT)
    boolean unbind(Object depositAccountId, VariantHolder<String> message)
	throws RemoteException;
    @TxMode(TxMode.READ)
    boolean listByCustomer(BigDecimal unitId, BigDecimal customerId, VariantHolder<Object> out, VariantHolder<String> message)
    throws RemoteException;
}
