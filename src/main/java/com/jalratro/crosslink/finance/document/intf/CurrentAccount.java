/*
 * Current account contract that adds six read-mode queries to the inherited EntityWaiter
 * operations: five list variants and a single getByUnit lookup. Each query returns a boolean and
 * fills an Object result holder plus a message holder.
 */
package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * <p>
 * Title: CurrentAccount
 * </p>
 */
public interface CurrentAccount extends EntityWaiter {
	
	/**
	 * listAccredit, listFrozen and listGroup share one signature: key goes in and the listing
	 * comes back in result.
	 */
	@TxMode(TxMode.READ)
	boolean listAccredit(Object key,
			VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException;
	
	@TxMode(TxMode.READ)
	boolean listFrozen(Object key,
			VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException;
	
	@TxMode(TxMode.READ)
	boolean listGroup(Object key,
			VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException;
	
	/**
	 * The only query taking three selectors together (unit id, group id and account type), whereas
	 * listByUnit takes a unit id and a key.
	 */
	@TxMode(TxMode.READ)
	boolean getByUnit(BigDecimal unitId, BigDecimal groupId, String accountType,
					  VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * Same signature as CashAccount.listByUnit.
	 */
	@TxMode(TxMode.READ)
	boolean listByUnit(BigDecimal unitId, Object key,
		VariantHolder<Object> result, VariantHolder<String> message)
		throws RemoteException;

	/**
	 * Same signature as CashAccount.listLower; xEntity selects what is listed.
	 */
	@TxMode(TxMode.READ)
	boolean listLower(String xEntity,
					  Object param, VariantHolder<Object> result,
					  VariantHolder<String> message) throws RemoteException;
}
