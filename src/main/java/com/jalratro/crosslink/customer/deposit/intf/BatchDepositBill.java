/*
 * Declares the operations on a batch, non-immediate deposit bill, which is an EntityWaiter. Every
 * method takes a condition identifying the bill, returns a boolean outcome and passes results back
 * through VariantHolder arguments, a record and a message for the state changes. All of them are
 * marked TxMode.COMMIT except listLower, which is marked READ.
 */
package com.jalratro.crosslink.customer.deposit.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 
 * 批处理非即时交易领域对象
 *
 */
public interface BatchDepositBill extends EntityWaiter {

	@TxMode(TxMode.COMMIT)
	boolean confirm(Object condition, VariantHolder<Object> record, 
			VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean redo(Object condition, VariantHolder<Object> record, 
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * Compared with DepositBill, this type adds the paired check/uncheck and suspend/resume
	 * operations and has no reverse.
	 */
	@TxMode(TxMode.COMMIT)
	boolean check(Object condition, VariantHolder<Object> record, 
			VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean uncheck(Object condition, VariantHolder<Object> record, 
			VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean suspend(Object condition, VariantHolder<Object> record, 
			VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean resume(Object condition, VariantHolder<Object> record, 
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean abolish(Object condition, VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean execute(Object condition, VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * The lowerType string travels alongside the condition, and matching entries come back in
	 * lowerList rather than in a record holder.
	 */
	@TxMode(TxMode.READ)
	boolean listLower(String lowerType, Object condition, 
			VariantHolder<Object> lowerList, VariantHolder<String> message) throws RemoteException;
}
