/*
 * Extends DocDeliverable with a takeAway and reverseTakeAway pair. Both are COMMIT-mode and
 * receive the record together with a second untyped complex object.
 */
package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for interface: ScatteredOrderDeliverable
 * </p>
 */
public interface ScatteredOrderDeliverable extends DocDeliverable {
	@TxMode(TxMode.COMMIT)
	public boolean takeAway(java.lang.Object record, java.lang.Object complex,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	/**
	 * reverseTakeAway has the same parameters as takeAway, so a caller can hand the same record
	 * and complex to both.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean reverseTakeAway(java.lang.Object record,
			java.lang.Object complex,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);
}
