/*
 * Declares one report call that takes a parameter object and returns a boolean outcome.
 */
package com.jalratro.crosslink.finance.generalledger.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface GeneralLedgerReport {
	/**
	 * Runs in read mode; the result goes into the data holder and any message into retMsg.
	 */
	@TxMode(value = TxMode.READ)
	boolean report(Object reportParam, VariantHolder<Object> data, VariantHolder<String> retMsg) throws RemoteException;
}
