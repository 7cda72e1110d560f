/*
 * Home-side contract for a material return note. It mirrors the requisition home, but extends the
 * receiving-document contract and adds delivery-unit callbacks in place of receiving-unit ones.
 * Each callback returns a boolean with a String error holder.
 */
package com.jalratro.crosslink.material.selfsupply.homeintf;

import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialReturnNote;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface MaterialReturnNoteHome extends MaterialReturnNote,
		DocReceivable, SysTodoHome {
	public boolean deliveryUnitChecked(Object drvKey,
			VariantHolder<String> error);

	public boolean deliveryUnitUnchecked(Object drvKey,
			VariantHolder<String> error);

	/**
	 * As on the requisition side, only the delivered and reverse-delivered pair use orgKey and
	 * docKey, while the others use drvKey.
	 */
	public boolean deliveryUnitDelivered(Object orgKey, Object docKey,
			VariantHolder<String> error);

	public boolean deliveryUnitReverseDelivered(Object orgKey, Object docKey,
			VariantHolder<String> error);

	public boolean deliveryUnitAbolished(Object drvKey,
			VariantHolder<String> error);
}
