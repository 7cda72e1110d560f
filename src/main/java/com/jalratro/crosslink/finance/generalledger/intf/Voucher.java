/*
 * Adds state-changing voucher operations to EntityWaiter. Every one runs in commit mode, takes an
 * Object key, returns a boolean outcome and passes back a message through retMsg.
 */
package com.jalratro.crosslink.finance.generalledger.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface Voucher extends EntityWaiter {
	/**
	 * Every operation here also takes at least one dummy holder, so callers must supply one even
	 * when they ignore it.
	 */
	@TxMode(value = TxMode.COMMIT)
	boolean confirm(Object key, VariantHolder<Object> dummy, VariantHolder<String> retMsg) throws RemoteException;

	@TxMode(value = TxMode.COMMIT)
	boolean redo(Object key, VariantHolder<Object> dummy, VariantHolder<String> retMsg) throws RemoteException;

	@TxMode(value = TxMode.COMMIT)
	boolean check(Object key, VariantHolder<Object> dummy, VariantHolder<String> retMsg) throws RemoteException;

	/**
	 * The names come in pairs, such as check and uncheck or suspend and resume, but the interface
	 * enforces no order between the calls.
	 */
	@TxMode(value = TxMode.COMMIT)
	boolean uncheck(Object key, VariantHolder<Object> dummy, VariantHolder<String> retMsg) throws RemoteException;

	@TxMode(value = TxMode.COMMIT)
	boolean suspend(Object key, VariantHolder<Object> dummy, VariantHolder<String> retMsg) throws RemoteException;

	@TxMode(value = TxMode.COMMIT)
	boolean resume(Object key, VariantHolder<Object> dummy, VariantHolder<String> retMsg) throws RemoteException;

	@TxMode(value = TxMode.COMMIT)
	boolean abolish(Object key, VariantHolder<Object> dummy, VariantHolder<String> retMsg) throws RemoteException;

	@TxMode(value = TxMode.COMMIT)
	boolean post(Object key, VariantHolder<Object> dummy, VariantHolder<String> retMsg) throws RemoteException;

	/**
	 * reverse is the only operation taking a second dummy holder, so its parameter count differs
	 * from the others.
	 */
	@TxMode(value = TxMode.COMMIT)
	boolean reverse(Object key, VariantHolder<Object> dummy, VariantHolder<Object> dummy2, VariantHolder<String> retMsg)
			throws RemoteException;
}
