/*
 * Declares the remote operations a client can run on a rework order, and extends EntityWaiter.
 * Every method takes the order key, a context holder and an error holder, returns a boolean
 * success flag, and is marked to run under the COMMIT transaction mode. Callers follow the same
 * pattern shown in TallyReportFrame: read error only after a false return.
 */
package com.jalratro.crosslink.manufacture.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote operations on a rework order, with the same contract as ManufactureOrder but without
 * close or reuse.
 */
public interface ManufactureReworkOrder extends EntityWaiter {
	/**
	 * Any extra result comes back through the context holder, as with ManufactureOrder.confirm.
	 */
	@TxMode(TxMode.COMMIT)
	boolean confirm(Object key, VariantHolder<Object> context,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean redo(Object key, VariantHolder<Object> context,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean check(Object key, VariantHolder<Object> context,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean uncheck(Object key, VariantHolder<Object> context,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean suspend(Object key, VariantHolder<Object> context,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean resume(Object key, VariantHolder<Object> context,
			VariantHolder<String> error) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean abolish(Object key, VariantHolder<Object> context,
			VariantHolder<String> error) throws RemoteException;
}
