/*
 * Declares one commit-mode calculate call taking an order ID and a map of named parameters, with
 * message text in a holder; reading and flushing come from extended interfaces.
 */
package com.jalratro.crosslink.sales.returnable.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

public interface SalesRtqQuota extends EntityReadable, EntityFlushable {
	@TxMode(TxMode.COMMIT)
	public boolean calculate(BigDecimal orderId, HashMap<String, Object> parameters, VariantHolder<String> message) throws RemoteException;
}
