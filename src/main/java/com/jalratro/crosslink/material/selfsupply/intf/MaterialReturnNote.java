/*
 * Declares the client-side steps for a material return note as remote calls. Each of the nine
 * steps takes an orgKey value, a docKey holder and an error holder, returns a boolean, and may
 * throw RemoteException. All nine are marked TxMode.COMMIT.
 */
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
	/**
	 * The first seven steps match the requisition interface's signatures exactly, so one caller
	 * path can drive both document kinds.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean check(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	/**
	 * Under the requisition contract's convention, a false result carries its reason in error
	 * rather than in an exception.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	/**
	 * Paired with restartReceive; both use the same TxMode as the other steps.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean completeReceive(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;

	/**
	 * Same three arguments as completeReceive, so callers can switch between the pair without
	 * changing how they build the holders.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean restartReceive(Object orgKey, VariantHolder<Object> docKey,
			VariantHolder<String> error) throws RemoteException;
}
