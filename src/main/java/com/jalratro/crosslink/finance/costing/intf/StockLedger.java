/*
 * Read-only listing of ledger rows by a filter object and options, with the rows returned through
 * the list holder.
 */
package com.jalratro.crosslink.finance.costing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public abstract interface StockLedger {

	@TxMode(TxMode.READ)
	public boolean list(Object filter, Object options,
			VariantHolder<Object> list, VariantHolder<String> message)
			throws RemoteException;

}
