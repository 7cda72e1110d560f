/*
 * Adds two COMMIT-mode hooks to DocDeliverable. Both receive the record together with a separate
 * deliverRecord object, next to the inherited start, stop, deliver and reverse methods.
 */
package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component Interface for Interface: DocDeliverableEx
 * </p>
 */
public interface DocDeliverableEx extends DocDeliverable {
	/**
	 * postDeliver pairs with postReverseDeliver, which has the same parameter list.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean postDeliver(java.lang.Object record,
			java.lang.Object deliverRecord,
			VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean postReverseDeliver(java.lang.Object record,
			java.lang.Object deliverRecord,
			VariantHolder<String> errorMessage);
}
