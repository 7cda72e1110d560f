/*
 * Declares the calls that a client makes on this note through a remote stub. All nine are marked
 * TxMode.COMMIT and take the same three arguments: a filter object, a result holder that the
 * callee fills, and a message holder for the failure text. A RemoteException stands for a failed
 * remote call, which is apart from a false return.
 */
package com.jalratro.crosslink.purchase.regulation.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Same action set as the IQ note interface: close and reuse, no candidate calls; failures come
 * back as false with message set.
 */
public interface RegulationOqNote extends
		EntityWaiter {
	/**
	 * Confirm and redo open the paired calls. The result holder carries data back and the boolean
	 * carries success.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean check(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Reuse is the opposite of close, so a change to what close accepts should be matched in
	 * reuse.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean close(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean reuse(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;		
	
}
