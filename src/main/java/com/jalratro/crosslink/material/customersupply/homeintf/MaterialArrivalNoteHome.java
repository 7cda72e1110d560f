/*
 * Declares the home contract for material arrival notes by joining the note operations with the
 * receivable-document and to-do contracts, then adding five delivery-unit methods marked
 * TxMode.COMMIT. Each returns a boolean and takes a note key and a string holder; the unchecked,
 * delivered and reverse-delivered methods also take a unit key.
 */
package com.jalratro.crosslink.material.customersupply.homeintf;

import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.crosslink.material.customersupply.intf.MaterialArrivalNote;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface MaterialArrivalNoteHome extends
		MaterialArrivalNote,
	DocReceivable,
        SysTodoHome {
	@TxMode(TxMode.COMMIT)
	boolean deliveryUnitChecked(Object key, VariantHolder<String> msg);

	@TxMode(TxMode.COMMIT)
	boolean deliveryUnitUnchecked(Object key, Object unitKey,
			VariantHolder<String> msg);

	@TxMode(TxMode.COMMIT)
	boolean deliveryUnitDelivered(Object key, Object unitKey,
			VariantHolder<String> msg);

	@TxMode(TxMode.COMMIT)
	boolean deliveryUnitReverseDelivered(Object key, Object unitKey,
			VariantHolder<String> msg);

	@TxMode(TxMode.COMMIT)
	boolean deliveryUnitAbolished(Object key, VariantHolder<String> msg);

}
