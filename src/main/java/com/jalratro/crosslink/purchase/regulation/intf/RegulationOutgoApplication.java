/*
 * Declares the remote calls on this application. Seven COMMIT calls change state, one READ call
 * lists candidates, and one COMMIT call confirms chosen candidates. Each call returns a boolean
 * and passes data back only through its VariantHolder arguments, and a RemoteException stands for
 * a failed remote call.
 */
package com.jalratro.crosslink.purchase.regulation.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Same action set as the income application interface, including the TxMode 0 candidate listing.
 */
public interface RegulationOutgoApplication extends EntityWaiter {
	/**
	 * Confirm with redo, check with uncheck and suspend with resume are opposite pairs. Abolish
	 * has no opposite here.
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

	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
	/**
	 * TxMode 0, so listing candidates does not change state, unlike every other call here.
	 */
	@TxMode(TxMode.READ)
	public boolean listCandidate(Object condition, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Takes a filter like the state changes, while listCandidate takes a condition. Both fill the
	 * same result and message holders.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirmCandidate(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
}
