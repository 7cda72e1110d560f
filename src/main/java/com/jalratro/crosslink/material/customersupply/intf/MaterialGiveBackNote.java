/*
 * Declares the operations on a material give-back note as an entity waiter and bidirectional
 * document, with the same seven lifecycle methods as the arrival note but without its receive
 * pair. Each takes a note key, an object holder for data and a string holder for a message,
 * returns a boolean, may throw RemoteException and is marked TxMode.COMMIT. They come as confirm
 * and redo, check and uncheck, suspend and resume, plus abolish.
 */
package com.jalratro.crosslink.material.customersupply.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public abstract interface MaterialGiveBackNote extends EntityWaiter, DocBidirectional {

	@TxMode(TxMode.COMMIT)
	public abstract boolean confirm(Object key, VariantHolder<Object> data,
			VariantHolder<String> msg) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public abstract boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public abstract boolean check(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public abstract boolean uncheck(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public abstract boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
			throws RemoteException ;

	@TxMode(TxMode.COMMIT)
	public abstract boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public abstract boolean abolish(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
			throws RemoteException;
}
