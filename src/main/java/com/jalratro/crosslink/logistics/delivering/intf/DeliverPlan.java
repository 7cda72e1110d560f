/*
 * Extends both EntityWaiter and EntityListable with a COMMIT-mode generate and a READ-mode
 * listRequirement. Each returns its output through an Object holder and may throw RemoteException.
 */
package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: DeliverPlan
 * </p>
 */
public interface DeliverPlan extends
		com.jalratro.econnect.plant.EntityWaiter,
		com.jalratro.econnect.plant.EntityListable {
	/**
	 * generate receives a record and a keys object, both untyped.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(
			java.lang.Object record,
			java.lang.Object keys,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * listRequirement takes pk, info and plan objects as inputs and is the only READ-mode method
	 * in this interface.
	 */
	@TxMode(TxMode.READ)
	public boolean listRequirement(
			java.lang.Object pk,
			java.lang.Object info,
			java.lang.Object plan,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
