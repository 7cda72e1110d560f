/*
 * Declares the operations on an immediate deposit bill, an EntityWaiter, using the same condition,
 * record and message shape as BatchDepositBill. It drops check, suspend and their inverses, and
 * adds reverse.
 */
package com.jalratro.crosslink.customer.deposit.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 
 * 批即时领域对象
 *
 */
public interface DepositBill extends EntityWaiter {

	@TxMode(TxMode.COMMIT)
	boolean confirm(Object condition, VariantHolder<Object> record, 
			VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean redo(Object condition, VariantHolder<Object> record, 
			VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean abolish(Object condition, VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean execute(Object condition, VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * This is the only method here with a second result holder: besides the record, it returns a
	 * reverse transaction subtype.
	 */
	@TxMode(TxMode.COMMIT)
	boolean reverse(Object condition, 
			VariantHolder<Object> record,
			VariantHolder<Object> reverseTxSubType, 
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * This is the one read-mode call, and its results land in lowerList.
	 */
	@TxMode(TxMode.READ)
	boolean listLower(String lowerType, Object condition, 
			VariantHolder<Object> lowerList, VariantHolder<String> message) throws RemoteException;
}
