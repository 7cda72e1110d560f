/*
 * Declares a READ list and a COMMIT flush, both keyed by objid and a fetch rule.
 */
package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SalesFairOrderList {

	/**
	 * list also takes extraInfo and baseRow and returns a row packet through a holder.
	 */
	@TxMode(TxMode.READ)
	public boolean list(String objid, Object fetchRule, Object extraInfo,
			Object baseRow, VariantHolder<Object> rowPacket,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Unlike list, flush receives rowPacket as an input and returns a reversal through a holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean flush(String objid, Object fetchRule,
			Object rowPacket, VariantHolder<Object> reversal,
			VariantHolder<String> message) throws RemoteException;
}
