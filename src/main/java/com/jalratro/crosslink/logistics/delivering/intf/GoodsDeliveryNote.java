/*
 * Extends EntityWaiter with thirteen operations on a delivery note addressed by pk. The eleven
 * COMMIT-mode methods form named groups: confirm, redo and abolish; suspend and resume; a
 * startFetch, stopFetch, fetch and reverseFetch set; and deliver with reverseDeliver. The other
 * two, validateFetch and listByFiscalUnit, are READ-mode. Every method returns a boolean, passes
 * text back in a String holder and may throw RemoteException.
 */
package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: GoodsDeliveryNote
 * </p>
 */
public interface GoodsDeliveryNote extends
		com.jalratro.econnect.plant.EntityWaiter {
	/**
	 * confirm, redo and abolish all share this pk, result holder and message holder signature.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * abolish has the same signature as confirm and redo.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * suspend and resume take only the pk and the two holders.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * startFetch is the only method here that takes a flags map, keyed by String.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean startFetch(
			java.lang.Object pk,
			java.util.HashMap<String, Object> flags,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * stopFetch, fetch and reverseFetch take only the pk, with no flags.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean stopFetch(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean fetch(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean reverseFetch(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * deliver and reverseDeliver are keyed by pk and return output through the result holder. This
	 * differs from the record-based deliver in DocDeliverable.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean deliver(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean reverseDeliver(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * validateFetch hands back two Boolean holders, fetchable and fetched, alongside the Object
	 * result holder, so one call returns several separate answers.
	 */
	@TxMode(TxMode.READ)
	public boolean validateFetch(
			java.lang.Object pk,
			VariantHolder<java.lang.Boolean> fetchable,
			VariantHolder<java.lang.Boolean> fetched,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * listByFiscalUnit is READ-mode and returns its output through the result holder.
	 */
	@TxMode(TxMode.READ)
	public boolean listByFiscalUnit(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
