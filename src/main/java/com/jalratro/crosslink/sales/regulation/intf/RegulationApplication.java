/*
 * Declares the remote operations a client calls on a regulation application, extending
 * EntityWaiter. Every method takes an untyped condition plus result and message holders, returns a
 * boolean outcome and may throw RemoteException. Callers create the holders before the call, as
 * SalesRtRateFrame.listEntity does for its own list call. RegulationApplicationHome extends this
 * interface with the source and destination unit callbacks.
 */
package com.jalratro.crosslink.sales.regulation.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote lifecycle operations on a regulation application; each returns false and sets message on
 * refusal.
 */
public interface RegulationApplication extends EntityWaiter {

	/**
	 * Operations marked TxMode(1) change data in a transaction; listCandidate is TxMode(0) because
	 * it only reads.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	/**
	 * confirm, redo, check and uncheck have the same names and signatures as in RegulationOrder.
	 * The two interfaces are still unrelated types, so a stub of one cannot be used as the other.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean redo(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean check(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean close(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	/**
	 * reuse and the candidate operations below have no counterpart in RegulationOrder.
	 * RegulationOrder in turn has transit operations that this interface lacks.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean reuse(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	/**
	 * Candidates listed here are the input that confirmCandidate acts on.
	 */
	@TxMode(TxMode.READ)
	public boolean listCandidate(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean confirmCandidate(Object condition, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

}
