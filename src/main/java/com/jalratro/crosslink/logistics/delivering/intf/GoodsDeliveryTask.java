/*
 * Extends EntityMonoReadable and EntityListable with two COMMIT-mode generate overloads. One takes
 * a single code, id and unitCode, and the other takes arrays of each; both share a params map and
 * an Object result holder.
 */
package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: GoodsDeliveryTask
 * </p>
 */
public interface GoodsDeliveryTask extends
		com.jalratro.econnect.plant.EntityMonoReadable,
		com.jalratro.econnect.plant.EntityListable {
	/**
	 * This overload takes one code, id and unitCode and returns output through the Object holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(
			java.lang.String code,
			java.math.BigDecimal id,
			java.lang.String unitCode,
			java.util.HashMap<String, java.lang.Object> params,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * The array overload takes arrays of codes, ids and unitCodes in place of single values, with
	 * one shared params map for the whole call.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(
			java.lang.String[] codes,
			java.math.BigDecimal[] ids,
			java.lang.String[] unitCodes,
			java.util.HashMap<String, java.lang.Object> params,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
