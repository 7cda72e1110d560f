/*
 * Declares pending listings for boxed stock, both TxMode.READ, with results in pendingDetail and
 * text in message.
 */
package com.jalratro.crosslink.logistics.stock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Same signatures as AssortedStockPending.
 */
public interface BoxedStockPending {
	/**
	 * Keyed by an int item code; listLocation takes an int location ID in the same position.
	 */
	@TxMode(TxMode.READ)
	boolean list(int itemCode, Object summary,
			VariantHolder<Object> pendingDetail, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listLocation(int xLocationId, Object summary,
			VariantHolder<Object> pendingDetail, VariantHolder<String> message)
			throws RemoteException;
}
