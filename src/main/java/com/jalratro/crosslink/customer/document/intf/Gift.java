/*
 * Declares two READ-mode gift queries, both scoped by unit and customer id; validate also takes a
 * gift id. Results go through out, failure text through message, and success through the boolean
 * return.
 */
package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Gift interface.
 */
public interface Gift extends EntityWaiter {
	@TxMode(TxMode.READ)
	boolean validate(BigDecimal unitId, BigDecimal customerId, BigDecimal giftId,
			VariantHolder<Object> out, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listValid(BigDecimal unitId, BigDecimal customerId, 
			VariantHolder<Object> out, VariantHolder<String> message) throws RemoteException;
}
