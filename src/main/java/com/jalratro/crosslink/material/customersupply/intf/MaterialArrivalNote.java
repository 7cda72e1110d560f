/*
 * Declares the operations on a material arrival note as an entity waiter and bidirectional
 * document. All nine methods share one shape: a note key, an object holder for data and a string
 * holder for a message, returning a boolean, possibly throwing RemoteException, and marked
 * TxMode.COMMIT. They come as confirm and redo, check and uncheck, suspend and resume, abolish,
 * and the receive pair.
 */
package com.jalratro.crosslink.material.customersupply.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public abstract interface MaterialArrivalNote extends EntityWaiter, DocBidirectional {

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

	/**
	 * completeReceive and restartReceive are the two members this interface has beyond the
	 * give-back note's set, which otherwise matches it method for method.
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean completeReceive(Object key,
			VariantHolder<Object> data, VariantHolder<String> msg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public abstract boolean restartReceive(Object key,
			VariantHolder<Object> data, VariantHolder<String> msg)
			throws RemoteException;
}
