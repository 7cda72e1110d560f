/*
 * Declares remote operations on top of whatever EntityWaiter supplies. Each method takes one input
 * object and two VariantHolder out-parameters, result and message, and returns a boolean.
 * PurchaseRtRateFrame uses the same convention for a similar list call: it reads result after a
 * true return and treats false as failure, with the reason in message. Seven lifecycle operations
 * on a filter run under TxMode.COMMIT, followed by a candidate listing and a candidate
 * confirmation.
 */
package com.jalratro.crosslink.purchase.regulation.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RegulationIncomeApplication extends EntityWaiter {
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
	 * This is the only method here declared with TxMode.READ, and the only one whose input is
	 * named condition rather than filter.
	 */
	@TxMode(TxMode.READ)
	public boolean listCandidate(Object condition, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Returns to TxMode.COMMIT, with the same filter, result and message shape as the seven
	 * operations above.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirmCandidate(Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
}
