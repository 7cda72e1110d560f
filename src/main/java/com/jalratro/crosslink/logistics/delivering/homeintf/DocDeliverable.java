/*
 * Declares four COMMIT-mode callbacks on an untyped record, each returning a boolean and writing
 * text into a String holder. DocDeliverableEx and ScatteredOrderDeliverable extend it, and
 * SpecialDeliveryOrderHome implements it alongside SpecialDeliveryOrder.
 */
package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for interface: DocDeliverable
 * </p>
 */
public interface DocDeliverable {
	/**
	 * startDeliver and stopDeliver take the record alone.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean startDeliver(java.lang.Object record,
			VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean stopDeliver(java.lang.Object record,
			VariantHolder<String> errorMessage);

	/**
	 * deliver and reverseDeliver take an extra untyped info object beyond the record.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean deliver(java.lang.Object record, java.lang.Object info,
			VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean reverseDeliver(java.lang.Object record,
			java.lang.Object info, VariantHolder<String> errorMessage);
}
