/*
 * Declares three remote operations (confirm, redo and submit), all marked TxMode.COMMIT and keyed
 * by oKey. Like CustomerRepairApplication, each reports through a boolean plus data and message
 * holders.
 */
package com.jalratro.crosslink.retail.repair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface FaultReportNote extends EntityWaiter {

	@TxMode(TxMode.COMMIT)
	boolean confirm(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean redo(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean submit(Object oKey, VariantHolder<Object> oData, VariantHolder<String> oMsg)
			throws RemoteException;
}
