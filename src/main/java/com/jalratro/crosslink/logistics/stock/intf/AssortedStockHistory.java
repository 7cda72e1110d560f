/*
 * Declares two history queries on assorted stock, each tagged TxMode.READ, with rows returned
 * through rst and any text through message.
 */
package com.jalratro.crosslink.logistics.stock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.Date;

/**
 * Read-only history queries keyed by stock ID and a period date.
 */
public interface AssortedStockHistory {
	@TxMode(TxMode.READ)
	boolean list(String xStockID, Date cxPeriod, int itemCode, Object summary,
			VariantHolder<Object> rst, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Takes the same parameters in the same order as list; the two differ only by name.
	 */
	@TxMode(TxMode.READ)
	boolean listLocation(String xStockID, Date cxPeriod, int itemCode,
			Object summary, VariantHolder<Object> rst,
			VariantHolder<String> message) throws RemoteException;
}
