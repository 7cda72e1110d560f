/*
 * Declares a single READ call that takes sf_id, a BigDecimal th_code, a fetch rule and an option,
 * with a row packet and a message returned through holders.
 */
package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SalesFairAssess {

	@TxMode(TxMode.READ)
	public boolean assess(String sf_id, BigDecimal th_code, Object fetchRule,
			Object option, VariantHolder<Object> rowPacket,
			VariantHolder<String> message) throws RemoteException;
}
