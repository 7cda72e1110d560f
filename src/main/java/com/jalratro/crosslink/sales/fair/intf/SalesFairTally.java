/*
 * Declares a list call under READ and a flush call under COMMIT, both keyed by objid and a fetch
 * rule, with the row packet and message returned through holders.
 */
package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SalesFairTally {

	@TxMode(TxMode.READ)
	public boolean list(String objid, Object fetchRule,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * flush takes the same parameters as list, so the two calls differ only in name and TxMode.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean flush(String objid, Object fetchRule,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;
}
