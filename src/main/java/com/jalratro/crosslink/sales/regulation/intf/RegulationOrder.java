/*
 * Declares the remote operations a client calls on a regulation order, extending EntityWaiter.
 * Every method takes an untyped condition plus result and message holders, returns a boolean
 * outcome and may throw RemoteException. All of them are annotated TxMode.COMMIT.
 * RegulationOrderHome extends this interface with to-do handling and per-unit callbacks.
 */
package com.jalratro.crosslink.sales.regulation.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote lifecycle operations on a regulation order, including transit and its reversal.
 */
public interface RegulationOrder extends EntityWaiter {

	/**
	 * confirm through uncheck appear in the same order and shape as in RegulationApplication.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean check(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * transit and reverseTransit form a pair; a reversal must restore what transit changed.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean transit(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean reverseTransit(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	/**
	 * suspend, resume and abolish match the RegulationApplication signatures. This interface
	 * declares no close, reuse or candidate operations.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
}
