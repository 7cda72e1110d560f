/*
 * Remote operations that move a manufacture order between states. Each takes the order key, a
 * holder for context data and a holder for an error message, and returns a boolean. The shown
 * caller treats false as failure and reads the message from the error holder. The tally frame also
 * calls a get method that this interface inherits from its supertype.
 */
package com.jalratro.crosslink.manufacture.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ManufactureOrder extends EntityWaiter {
	/**
	 * Every operation here carries the same COMMIT transaction mode.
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
	boolean close(Object key, VariantHolder<Object> context,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean reuse(Object key, VariantHolder<Object> context,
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
