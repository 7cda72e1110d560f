/*
 * Declares one READ call that takes sf_id and a fetch rule and hands back an analysisModel and a
 * message through holders.
 */
package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SalesFairAnalysis {

	@TxMode(TxMode.READ)
	public boolean analysis(String sf_id, Object fetchRule,
			VariantHolder<Object> analysisModel, VariantHolder<String> message)
			throws RemoteException;
}
