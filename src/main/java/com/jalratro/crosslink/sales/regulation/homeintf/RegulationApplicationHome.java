/*
 * Extends the regulation application contract with four committing calls that mark a source or
 * destination unit as checked or unchecked. Each takes an opaque data object and reports through a
 * message holder.
 */
package com.jalratro.crosslink.sales.regulation.homeintf;

import com.jalratro.crosslink.sales.regulation.intf.RegulationApplication;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface RegulationApplicationHome extends RegulationApplication {

	/**
	 * Each call returns a success flag, and the message holder carries text back to the caller.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean sourceUnitChecked(Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean sourceUnitUnchecked(Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean destinationUnitChecked(Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean destinationUnitUnchecked(Object data, VariantHolder<String> message);

}
