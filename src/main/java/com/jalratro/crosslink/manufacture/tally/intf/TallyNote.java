/*
 * Declares the remote operations that move a tally note between states: confirming, reopening and
 * reconfirming, checking and unchecking, suspending and resuming, and abolishing. Every method
 * takes an untyped value and signals success through its boolean return. Output and error text go
 * back through the two VariantHolder arguments. All seven are tagged TxMode.COMMIT, unlike the
 * READ mode on the report query, and each may throw RemoteException.
 */
package com.jalratro.crosslink.manufacture.tally.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * This is the interface for <code>TallyNote</code> entity.
 * 
 */
public interface TallyNote extends EntityWaiter {
	/**
	 * Confirm has no description of its own but follows the same shape: value in, output through
	 * result, error text through errMsg.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object value, VariantHolder<Object> result,
			VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Reopen the TLN, and confirm it again.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean redo(Object value, VariantHolder<Object> result, VariantHolder<String> errMsg)
			throws RemoteException;

	/**
	 * Check the TLN.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean check(Object value, VariantHolder<Object> result, VariantHolder<String> errMsg)
			throws RemoteException;

	/**
	 * Uncheck the TLN.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object value, VariantHolder<Object> result,
			VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Suspend the TLN.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object value, VariantHolder<Object> result,
			VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Resume the TLN.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean resume(Object value, VariantHolder<Object> result,
			VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Abolish the TLN.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object value, VariantHolder<Object> result,
			VariantHolder<String> errMsg) throws RemoteException;
}
