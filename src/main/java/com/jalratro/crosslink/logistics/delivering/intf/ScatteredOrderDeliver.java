/*
 * Declares three READ-mode lookups (get, list and listByGdn) and three COMMIT-mode operations
 * (deliver, reverseDeliver and generate). Each returns a boolean with a String holder and may
 * throw RemoteException. Only reverseDeliver lacks an Object result holder.
 */
package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: ScatteredOrderDeliver
 * </p>
 */
public interface ScatteredOrderDeliver {
	/**
	 * get takes only a pk and returns its output through the result holder.
	 */
	@TxMode(TxMode.READ)
	public boolean get(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * list takes a gdnCode and a pk, while listByGdn additionally takes a gdnId and a docCode.
	 */
	@TxMode(TxMode.READ)
	public boolean list(
			java.lang.String gdnCode,
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * listByGdn takes gdnId, docCode and pk together and is READ-mode like get and list.
	 */
	@TxMode(TxMode.READ)
	public boolean listByGdn(
			java.math.BigDecimal gdnId,
			java.lang.String docCode,
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * deliver takes params, pk and a complex object and returns its output in the result holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean deliver(
			java.lang.Object params,
			java.lang.Object pk,
			java.lang.Object complex,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * reverseDeliver needs only the pk and has no result holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean reverseDeliver(
			java.lang.Object pk,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * generate takes a businessCode and an array of pks rather than a single one. It also takes
	 * the same untyped complex object that deliver receives.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(
			java.lang.String businessCode,
			java.lang.Object[] pks,
			java.lang.Object complex,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
