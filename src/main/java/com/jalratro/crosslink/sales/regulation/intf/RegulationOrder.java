package com.jalratro.crosslink.sales.regulation.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote lifecycle operations on a regulation order, including transit and its reversal.
 */
public interface RegulationOrder extends EntityWaiter {

	@TxMode(1)
	public boolean confirm(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean redo(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean check(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean uncheck(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * transit and reverseTransit form a pair; a reversal must restore what transit changed.
	 */
	@TxMode(1)
	public boolean transit(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean reverseTransit(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean suspend(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean resume(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean abolish(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
}
