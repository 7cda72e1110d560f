/*
 * Declares eight workflow actions on a supply quota note, several paired as forward and reverse
 * steps such as check and uncheck or suspend and resume. All of them share one shape: a key in, a
 * next key and message text handed back through holders, and a boolean success flag. Each may
 * throw RemoteException and is marked with the COMMIT transaction mode.
 */
package com.jalratro.crosslink.sales.supplyquota.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SupplyQuotaNote extends EntityWaiter {
	/**
	 * The key here is typed as Object, unlike the BigDecimal keys of the quota home, and nextKey
	 * is an output holder rather than an input.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object key, VariantHolder<Object> nextKey,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(Object key, VariantHolder<Object> nextKey,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean check(Object key, VariantHolder<Object> nextKey,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object key, VariantHolder<Object> nextKey,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object key, VariantHolder<Object> nextKey,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object key, VariantHolder<Object> nextKey,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object key, VariantHolder<Object> nextKey,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean execute(Object key, VariantHolder<Object> nextKey,
			VariantHolder<String> message) throws RemoteException;
}
