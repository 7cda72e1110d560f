/*
 * Home-side contract for a material requisition. It joins the requisition's own operations with
 * the delivering-document and to-do contracts it extends, and adds five receiving-unit callbacks.
 * Each callback returns a boolean and takes a String holder named error.
 */
package com.jalratro.crosslink.material.selfsupply.homeintf;

import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialRequisition;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface MaterialRequisitionHome extends MaterialRequisition,
		DocDeliverable, SysTodoHome {
	public boolean receivingUnitChecked(Object drvKey,
			VariantHolder<String> error);

	public boolean receivingUnitUnchecked(Object drvKey,
			VariantHolder<String> error);

	/**
	 * Unlike the checked, unchecked and abolished callbacks, which take a single drvKey, this
	 * received pair names the document by orgKey and docKey.
	 */
	public boolean receivingUnitReceived(Object orgKey, Object docKey,
			VariantHolder<String> error);

	public boolean receivingUnitReverseReceived(Object orgKey, Object docKey,
			VariantHolder<String> error);

	public boolean receivingUnitAbolished(Object drvKey,
			VariantHolder<String> error);
}
