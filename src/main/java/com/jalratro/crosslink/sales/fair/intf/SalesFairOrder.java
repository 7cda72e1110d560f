/*
 * Declares buildIntent under READ, built from transfer and rule modes and a criteria map. It also
 * declares fetch and store under COMMIT, both keyed by a key, collectData and a criteria string.
 */
package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface SalesFairOrder {

	/**
	 * criteria is a HashMap here, while fetch and store take it as a String.
	 */
	@TxMode(TxMode.READ)
	public boolean buildIntent(String transferMode, String ruleMode,
			HashMap<String, Object> criteria,
			VariantHolder<Object> outRowPacket,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * fetch returns two results, rowPacket and extraData, through separate holders.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean fetch(String key, String collectData, String criteria,
			String option, VariantHolder<Object> rowPacket,
			VariantHolder<Object> extraData, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * store takes rowPacket as a plain input and passes back a reversal map through its holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean store(String key, String collectData, String criteria,
			Object rowPacket, VariantHolder<HashMap<String, Object>> reversal,
			VariantHolder<String> message) throws RemoteException;
}
