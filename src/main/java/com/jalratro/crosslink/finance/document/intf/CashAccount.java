/*
 * Cash account contract that adds two read-mode list queries to the inherited EntityWaiter
 * operations. Results come back through VariantHolder out-parameters, alongside a message holder.
 */
package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * <p>
 * Title: CashAccount
 * </p>
 */
public interface CashAccount extends EntityWaiter {

	/**
	 * Limits the listing to one unit id, with key passed along with it.
	 */
	@TxMode(TxMode.READ)
	boolean listByUnit(BigDecimal unitId, Object key,
		VariantHolder<Object> result, VariantHolder<String> message)
		throws RemoteException;

	/**
	 * xEntity selects the kind of entity to list, and param is passed through.
	 */
	@TxMode(TxMode.READ)
	boolean listLower(String xEntity, Object param,
		VariantHolder<Object> result, VariantHolder<String> message)
		throws RemoteException;
}
