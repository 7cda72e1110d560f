/*
 * Declares one report call that takes a sheet parameter beside the report parameter.
 */
package com.jalratro.crosslink.finance.generalledger.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SubLedgerSheet {
	/**
	 * Runs in read mode, filling the data holder with the result and retMsg with any message.
	 */
	@TxMode(value = TxMode.READ)
	boolean report(Object sheetParam, Object reportParam, VariantHolder<Object> data, VariantHolder<String> retMsg)
			throws RemoteException;
}
