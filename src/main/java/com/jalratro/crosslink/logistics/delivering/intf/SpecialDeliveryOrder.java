/*
 * Declares the remote calls that move a special delivery order between states, on top of the
 * entity operations inherited from EntityWaiter. Each call is keyed by the order's primary key and
 * reports success as its boolean. Any returned data comes back through the result holder, failure
 * text comes back through errorMessage, and each call can throw RemoteException. The state calls
 * are listed as confirm and redo, check and uncheck, close and reuse, and suspend and resume, with
 * abolish standing alone.
 */
package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: SpecialDeliveryOrder
 * </p>
 */
public interface SpecialDeliveryOrder extends
		com.jalratro.econnect.plant.EntityWaiter {
	/**
	 * Every method here uses TxMode(1) and the same pk, result and errorMessage shape.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Declared right after confirm with the same arguments, so both are called with the same
	 * order's primary key.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean redo(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Paired with uncheck and takes the same arguments.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean check(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Counterpart of check, called with the same primary key.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean uncheck(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Paired with reuse.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean close(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Counterpart of close, keyed by the same primary key.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean reuse(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Paired with resume.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Counterpart of suspend, with the same arguments and TxMode.COMMIT.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean resume(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Same shape as the other state methods.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
