package com.jalratro.crosslink.material.selfsupply.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Same lifecycle as the requisition, plus completeReceive and restartReceive for the receiving
 * side.
 */
public interface MaterialReturnNote extends EntityWaiter, DocBidirectional {
	@TxMode(1)
	public boolean confirm(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(1)
	public boolean redo(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(1)
	public boolean check(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(1)
	public boolean uncheck(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(1)
	public boolean suspend(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(1)
	public boolean resume(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(1)
	public boolean abolish(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	/**
	 * Paired with restartReceive; both use the same TxMode as the other steps.
	 */
	@TxMode(1)
	public boolean completeReceive(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(1)
	public boolean restartReceive(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;
}
